/*
 * Shows the wall: a RecyclerView of cards fed by a CardAdapter, with an optional highlight item
 * pinned at index 0. onActivityCreated must run before the other callbacks, because it builds the
 * handler, the adapter, the views and the two broadcast receivers; onDestroy unregisters those
 * receivers. In onResume the fragment fetches the wall API, registers itself as card delegate and
 * requests cards. The API's callbacks (onCards, onCard, onCardTypes and others) re-post their work
 * onto the handler before touching the adapter or views. Dismissing or re-categorising a card
 * shows an undo snackbar. The pending type-change state kept in cardStates and awaitingCardTypes
 * lives only until that snackbar is dismissed or undone.
 */
package ch.dorlevan.nxdroid.app.wall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.AppSettings;
import ch.dorlevan.nxdroid.app.ui.settings.CardNotificationSettings;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightBase;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightItem;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightType;
import ch.dorlevan.nxdroid.app.wall.highlights.appusageaccess.UsageStatsAccessView;
import ch.dorlevan.nxdroid.app.wall.highlights.dataconsumed.DataConsumedView;
import ch.dorlevan.nxdroid.app.wall.swipe.SwipeCallback;
import ch.dorlevan.nxdroid.app.wall.swipe.SwipeDismissHelper;
import ch.dorlevan.nxdroid.icons.EventTracker;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.ui.SurveyCollectorActivity;
import ch.dorlevan.nxdroid.lib.util.UsageStatsPermissions;
import ch.dorlevan.nxdroid.wall.IWall;
import ch.dorlevan.nxdroid.wall.IWallCardDelegate;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.CardTypeItem;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves three roles: the refresh listener for the swipe-to-refresh layout, the WallCardCallback
 * the adapter reports swipes and selections to, and the IWallCardDelegate the wall API answers to.
 */
public class WallFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, WallCardCallback, IWallCardDelegate {
    private Handler handler;

    private RecyclerView recyclerView;
    private CardAdapter adapter;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Static, so code outside this fragment can read it. It is true while the list is being
     * dragged or flung and false once it is idle. It is replaced with a new instance each time
     * onActivityCreated runs.
     */
    public static AtomicBoolean scrolling;

    private View emptyWallpaperView;

    private Toolbar toolbar;
    private ProgressBar loadingPanel;

    /**
     * Obtained in onResume and possibly null. Callbacks such as onCardRemoved and onNewCardItem
     * use it without a null check, so they rely on onResume having found an API.
     */
    private IWall wallApi;

    private SurveyResultReceiver surveyResultReceiver;
    private UsageStatsReceiver usageStatsReceiver;

    /**
     * Handles the result broadcast from the survey collector. On success it selects the surveyed
     * card; on failure it shows a snackbar whose text depends on the SurveyMonkey error code.
     */
    private final class SurveyResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts addressed to another package. Both survey actions are registered
            // on the context, so this check restricts handling to intents aimed at this app.
            if(intent == null || !intent.getPackage().equals(context.getPackageName()))
                return;

            String action = intent.getAction();
            // Returns -1 when the extra is missing. That value is then passed to findIndexById
            // like any other id.
            final int cardId = intent.getIntExtra("cardId", -1);

            // Waits 500 ms and then selects the card on the handler's thread. The timer cancels
            // itself inside its task, so its background thread ends after this single run instead
            // of lingering.
            if(action.equals("ch.dorlevan.nxdroid.app.SURVEY_SUCCESS")) {
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.selectItemAt(adapter.findIndexById(cardId));
                            }
                        });
                    }
                };

                timer.schedule(task, 500L);
            }
            else if(intent.hasExtra("surveyError")) {
                final com.surveymonkey.surveymonkeyandroidsdk.utils.SMError surveyError = (com.surveymonkey.surveymonkeyandroidsdk.utils.SMError)intent.getSerializableExtra("surveyError");
                final String surveyHash = intent.getStringExtra("surveyHash");
                final View parent = getView();

                if(parent != null) {
                    // Bad connection, internal server error and closed collector are treated as
                    // transient. They get a retry action that relaunches the collector with the
                    // same card id and survey hash.
                    if(surveyError.errorCode == com.surveymonkey.surveymonkeyandroidsdk.utils.SMError.ErrorType.ERROR_CODE_BAD_CONNECTION.errorCode ||
                            surveyError.errorCode == com.surveymonkey.surveymonkeyandroidsdk.utils.SMError.ErrorType.ERROR_CODE_INTERNAL_SERVER_ERROR.errorCode ||
                            surveyError.errorCode == com.surveymonkey.surveymonkeyandroidsdk.utils.SMError.ErrorType.ERROR_CODE_COLLECTOR_CLOSED.errorCode) {
                        Snackbar.make(parent, R.string.survey_connection_error, Snackbar.LENGTH_LONG)
                                .setActionTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.wall_undo))
                                .setAction(R.string.survey_connection_error_button, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // retry: open the survey collector again
                                        Intent surveyCollector = new Intent(v.getContext(), SurveyCollectorActivity.class);
                                        surveyCollector.putExtra("cardId", cardId);
                                        surveyCollector.putExtra("surveyHash", surveyHash);

                                        v.getContext().startActivity(surveyCollector);
                                    }
                                })
                                .show();
                    }
                    else if(surveyError.errorCode != com.surveymonkey.surveymonkeyandroidsdk.utils.SMError.ErrorType.ERROR_CODE_TOKEN.errorCode &&
                            surveyError.errorCode != com.surveymonkey.surveymonkeyandroidsdk.utils.SMError.ErrorType.ERROR_CODE_RESPONSE_PARSE_FAILED.errorCode &&
                            surveyError.errorCode != com.surveymonkey.surveymonkeyandroidsdk.utils.SMError.ErrorType.ERROR_CODE_COLLECTOR_CLOSED.errorCode &&
                            surveyError.errorCode != com.surveymonkey.surveymonkeyandroidsdk.utils.SMError.ErrorType.ERROR_CODE_SURVEY_DELETED.errorCode &&
                            surveyError.errorCode != com.surveymonkey.surveymonkeyandroidsdk.utils.SMError.ErrorType.ERROR_CODE_NONEXISTENT_LINK.errorCode)
                        Snackbar.make(parent, R.string.survey_other_error, Snackbar.LENGTH_LONG).show();
                    else
                        Snackbar.make(parent, R.string.survey_error, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to the usage-stats broadcast for this app's own package. If usage access is not
     * granted, it persists the AppUsageAccessWarning highlight and rebuilds the highlight row so
     * the warning appears at the top.
     */
    private final class UsageStatsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || !"NxService.NXDROID_USAGE_STATS".equals(intent.getAction()))
                return;

            Bundle extras = intent.getExtras();

            if(extras != null) {
                String packageName = extras.getString("PACKAGE_NAME");
                
                if(packageName != null && packageName.equals(context.getPackageName())) {
                    if(!UsageStatsPermissions.isUsageStatsSettingGranted(context)) {
                        // Persisted first because refreshHighlight reads the highlight type back
                        // from AppSettings rather than taking it as a parameter.
                        AppSettings.getInstance(ch.dorlevan.nxdroid.app.wall.WallFragment.this.getContext()).setHighlightType(HighlightType.AppUsageAccessWarning.value);
                        
                        refreshHighlight();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Passes false for attachToRoot, because the fragment manager attaches the returned view
        // itself.
        return inflater.inflate(R.layout.wall_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created on the thread that runs lifecycle callbacks, so every handler.post in this class
        // later runs on that same thread.
        handler = new Handler();
        scrolling = new AtomicBoolean(false);

        View view = getView();

        if (view != null) {
            // setup the card list
            adapter = new CardAdapter(this, getFragmentManager());
            recyclerView = (RecyclerView) view.findViewById(R.id.wall_recyclerView);

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // Any state other than idle (dragging or settling) counts as scrolling.
                    scrolling.set(newState != RecyclerView.SCROLL_STATE_IDLE);
                }
            });

            // The swipe callback is bound to the adapter, and the helper attaches it to the list
            // so swiped cards reach the adapter.
            SwipeCallback swipeCallback = new SwipeCallback(adapter);
            SwipeDismissHelper swipeHelper = new SwipeDismissHelper(swipeCallback);

            swipeHelper.attachToRecyclerView(recyclerView);

            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

            refreshLayout.setOnRefreshListener(this);

            // Looked up from the root view because the toolbar sits in the activity layout,
            // outside this fragment's own view tree.
            toolbar = (Toolbar) view.getRootView().findViewById(R.id.Toolbar);
            loadingPanel = (ProgressBar) view.findViewById(R.id.loadingPanel);

            emptyWallpaperView = view.findViewById(R.id.wallpaper);

            TextView configureSettings = (TextView)view.findViewById(R.id.configure_settings);

            configureSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ch.dorlevan.nxdroid.app.ui.settings.SettingsActivity.class);

                    startActivity(intent);
                }
            });

            // listen to the survey collector activity's result
            IntentFilter surveyIntentFilter = new IntentFilter();

            surveyIntentFilter.addAction("ch.dorlevan.nxdroid.app.SURVEY_SUCCESS");
            surveyIntentFilter.addAction("ch.dorlevan.nxdroid.app.SURVEY_FAILED");
            // Unregisters any receiver left from an earlier call before creating a new one.
            // Without this, re-running onActivityCreated would leave the old instance registered.
            if (surveyResultReceiver != null)
                getContext().unregisterReceiver(surveyResultReceiver);
            surveyResultReceiver = new SurveyResultReceiver();

            // Registered on the context for both the success and failed actions. The matching
            // unregister happens in onDestroy.
            getContext().registerReceiver(surveyResultReceiver, surveyIntentFilter);

            IntentFilter usageStatsFilter = new IntentFilter();

            usageStatsFilter.addAction("NxService.NXDROID_USAGE_STATS");
            if (usageStatsReceiver != null)
                getContext().unregisterReceiver(usageStatsReceiver);
            usageStatsReceiver = new UsageStatsReceiver();

            getContext().registerReceiver(usageStatsReceiver, usageStatsFilter);
        }
    }

    /**
     * Performs no new request to the wall API. It hides the spinner straight away and rebinds the
     * items the adapter already holds.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(false);

        adapter.notifyDataSetChanged();

        EventTracker.sendSimpleEvent("Cards", "Wall refresh");
    }

    /**
     * Switches between the list and the empty wallpaper based on the adapter's item count. A
     * highlight item counts, so the wall is only empty when neither highlight nor cards are
     * present.
     */
    private void updateEmptyState() {
        boolean isEmpty = (adapter.getItemCount() == 0);

        // Asks the API whether every card type is disabled. The answer arrives in
        // onAllCardsDisabledStatus, which chooses the wallpaper text and image.
        if(isEmpty && wallApi != null) {
            wallApi.requestAllCardsDisabledStatus(this);
        }

        emptyWallpaperView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        refreshLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();

        // Flags of 0 stop the toolbar from scrolling away while the wallpaper is shown; the
        // non-zero set restores scrolling behaviour for the list.
        toolbarParams.setScrollFlags(isEmpty ? 0 : 5);

        toolbar.setLayoutParams(toolbarParams);

        // Expands the app bar so the toolbar is visible. With scroll flags cleared, a collapsed
        // toolbar would otherwise stay off screen.
        if(isEmpty) {
            AppBarLayout appBar = (AppBarLayout)toolbar.getParent();

            appBar.setExpanded(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before the API is fetched, so the highlight row is in place before any cards arrive
        // through onCards.
        refreshHighlight();

        wallApi = NxDroid.sharedInstance().getWallAPI();

        if (wallApi != null) {
            wallApi.setCardDelegate(this);
            // Cards arrive later in onCards. Until then the loading panel replaces the wallpaper,
            // and onCards hides it again.
            wallApi.requestCards(this);

            emptyWallpaperView.setVisibility(View.GONE);
            loadingPanel.setVisibility(View.VISIBLE);
        }

        if (wallApi != null) {
            wallApi.requestAllCardsDisabledStatus(this);
        }
    }

    /**
     * Pairs with the two registrations in onActivityCreated.
     */
    @Override
    public void onDestroy() {
        getContext().unregisterReceiver(surveyResultReceiver);
        getContext().unregisterReceiver(usageStatsReceiver);

        super.onDestroy();
    }

    /**
     * Turns the stored highlight id into a view and keeps index 0 of the adapter in sync with the
     * hasHighlight flag. The None type yields no view. Any HighlightType other than None,
     * DataConsumed or AppUsageAccessWarning is reset to DataConsumed, persisted, and shown as
     * DataConsumed.
     */
    private void refreshHighlight() {
        int highlightId = AppSettings.getInstance(getContext()).getHighlightType();
        HighlightType highlightType = HighlightType.fromValue(highlightId);
        Context context = getContext();
        HighlightBase highlightView = null;
        
        switch (highlightType) {
            case None:
                break;
            case DataConsumed:
                highlightView = new DataConsumedView(context);
                break;
            case AppUsageAccessWarning:
                highlightView = new UsageStatsAccessView(context);
                break;
            default:
                AppSettings.getInstance(context).setHighlightType(HighlightType.DataConsumed.value);

                highlightView = new DataConsumedView(context);

                break;
        }

        if(highlightView != null) {
            HighlightItem item = new HighlightItem(highlightView);

            // the highlight always occupies the first position of the list
            synchronized (adapter.lock) {
                // Removes the old highlight first so there is only ever one highlight at index 0.
                // Otherwise each refresh would push another one on top.
                if (adapter.hasHighlight) {
                    adapter.cardItems.remove(0);
                }
                adapter.cardItems.add(0, item);
                adapter.hasHighlight = true;
                adapter.notifyDataSetChanged();
            }
        }
        else {
            synchronized (adapter.lock) {
                if (adapter.hasHighlight) {
                    adapter.cardItems.remove(0);
                    adapter.hasHighlight = false;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Handles a card swiped away. It tells the API to remove the card, then shows an undo
     * snackbar. The title depends on awaitingCardTypes: it reads as a type-disable message while a
     * type change from onCardTypeChanged is still pending, and as a plain dismissal otherwise.
     */
    @Override
    public void onCardRemoved(final CardItem card) {
        View v = getView();

        if (v != null && card != null) {
            wallApi.removeCard(card.getId(), WallFragment.this);
            EventTracker.sendEvent("Cards", "Dismissed", card.getType().toString());

            Snackbar sb = Snackbar.make(v, awaitingCardTypes ? R.string.snackbar_disable_title : R.string.snackbar_title, Snackbar.LENGTH_LONG);

            sb.setActionTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.wall_undo));

            // Clears the pending type-change state on every dismissal, whether by timeout, swipe
            // or action. The undo therefore only applies while this snackbar is shown.
            Snackbar.Callback snackbarCallback = new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);

                    // clears the temporary storage as it is not needed anymore
                    clearPendingCards();
                }
            };

            // replaces any previously set callback
            sb.setCallback(snackbarCallback);

            sb.setAction(R.string.snackbar_action, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // undo has been clicked. show item again
                    if(awaitingCardTypes) {
                        // Only a resolved state carries the server's enabled value from
                        // onCardTypes. An unresolved type leaves the settings as onCardTypeChanged
                        // set them.
                        CardState cardState = cardStates.get(card);

                        if(cardState.resolved) {
                            boolean enabled = cardState.enabled;
                            boolean initialState = cardState.initiallyEnabled;
                            CardType cardType = cardState.cardType;
                            Context context = getContext();

                            CardNotificationSettings.applyCardTypeToWall(enabled, cardType);
                            // Saves the type as enabled only if it was enabled before the change
                            // and the server reports it enabled. For example, initiallyEnabled
                            // true and enabled true saves true, while initiallyEnabled false and
                            // enabled true saves false.
                            CardNotificationSettings.saveCardTypeNotification(initialState & enabled, cardType, context);
                        }
                    }

                    clearPendingCards();

                    // addItem returns the new position. A negative value skips the scroll below.
                    int position = adapter.addItem(card);

                    // restore the card
                    wallApi.restoreCard(card.getId(), WallFragment.this);
                    updateEmptyState();

                    if(position >= 0)
                        recyclerView.scrollToPosition(position);

                    EventTracker.sendEvent("Cards", "Undo", card.getType().toString());
                }
            });

            sb.show();

            updateEmptyState();
        }
    }

    /**
     * Selection ends any pending type change before the card slides out.
     */
    @Override
    public void onCardSelected(CardItem card) {
        // discard pending category changes
        clearPendingCards();

        animateCardRemoval(card);
    }

    /**
     * Stores the card id passed in by callers, despite the field name. When the animation ends, it
     * removes the card with that id and recomputes the empty state.
     */
    private final class SlideOutAnimationListener implements Animation.AnimationListener {

        private int position = 0;

        public SlideOutAnimationListener(int position) {
            this.position = position;
        }
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            adapter.removeItemById(position);
            updateEmptyState();
        }

        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Handles moving a card to another type. It records whether the type was enabled beforehand,
     * marks a type change as pending and asks the API for the current card types, which are
     * answered in onCardTypes. It then disables the type in settings and slides the card out. The
     * undo in onCardRemoved uses the recorded state.
     */
    @Override
    public void onCardTypeChanged(CardItem card, CardType type) {
        boolean enabled = CardNotificationSettings.isCardTypeNotificationEnabled(type, getContext());

        awaitingCardTypes = true;

        cardStates.put(card, new CardState(type, enabled));

        wallApi.requestCardTypes(this);
        CardNotificationSettings.setCardTypeEnabled(false, type, getContext());

        animateCardRemoval(card);
    }

    /**
     * Slides out the card's row when it is bound to a view holder and removes it at the end of the
     * animation. When the row is off screen, it removes the card at once. The immediate path does
     * not recompute the empty state.
     */
    private void animateCardRemoval(CardItem card) {
        int id = card.getId();

        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(adapter.findIndexById(id));

        if(holder != null && holder.itemView != null) {
            Animation slide = AnimationUtils.loadAnimation(recyclerView.getContext(),
                    android.R.anim.slide_out_right);

            // The 500 ms slide uses fillAfter, so the row stays off screen until the listener
            // removes the item.
            slide.setDuration(500);
            slide.setFillAfter(true);
            WallFragment.SlideOutAnimationListener animationListener =
                    new WallFragment.SlideOutAnimationListener(id);

            slide.setAnimationListener(animationListener);

            holder.itemView.startAnimation(slide);
        }
        else
            adapter.removeItemById(id);
    }

    /**
     * Runs only while attached. On the handler thread it replaces every item except the highlight
     * with the new list. A null or empty list leaves the current items untouched, but still hides
     * the loading panel and recomputes the empty state.
     */
    public void onCards(final List<CardItem> cards) {
        if(!isAdded()) { return; }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && cards != null && cards.size() > 0) {
                    // replace the cards but keep the highlight at the top
                    synchronized (adapter.lock) {
                        HighlightItem highlight = null;

                        if (adapter.hasHighlight) {
                            // The cast holds because hasHighlight is set only when
                            // refreshHighlight put a HighlightItem at index 0.
                            highlight = (HighlightItem) adapter.cardItems.get(0);
                        }
                        adapter.cardItems.clear();
                        if (highlight != null) {
                            adapter.cardItems.add(0, highlight);
                        }
                        adapter.cardItems.addAll(cards);
                        adapter.notifyDataSetChanged();
                    }
                }
                if(adapter != null && adapter.getItemCount() == 0)
                    EventTracker.sendSimpleEvent("Cards", "Wall empty");

                loadingPanel.setVisibility(View.GONE);
                updateEmptyState();
            }
        });
    }

    /**
     * Pending state for one card whose type was changed. It holds the type, whether the type was
     * enabled before the change, and the server's enabled value once onCardTypes has resolved it.
     */
    private final class CardState {
        public boolean enabled;
        public boolean resolved;
        public CardType cardType;
        public boolean initiallyEnabled;

        public CardState(CardType cardType, boolean initiallyEnabled) {
            this.cardType = cardType;
            // Starts as enabled and unresolved until onCardTypes fills in the server's value.
            this.enabled = true;
            this.initiallyEnabled = initiallyEnabled;
            this.resolved = false;
        }
    }

    /**
     * Keyed by the card that triggered the type change, and emptied by clearPendingCards.
     */
    private final HashMap<CardItem, CardState> cardStates = new HashMap<CardItem, CardState>();
    /**
     * True from onCardTypeChanged until clearPendingCards runs on snackbar dismissal, undo or card
     * selection.
     */
    private boolean awaitingCardTypes;

    /**
     * On the handler thread, and only while a type change is pending, copies the enabled flag of
     * the first matching CardTypeItem into each unresolved state and marks it resolved. States
     * with no matching item stay unresolved, so an undo leaves their settings alone.
     */
    public void onCardTypes(final List<CardTypeItem> types) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(awaitingCardTypes) {
                    for(CardItem card : cardStates.keySet()) {
                        CardState state = cardStates.get(card);

                        if(!state.resolved) {
                            CardType type = state.cardType;
                            CardTypeItem matchingType = null;

                            for(CardTypeItem item : types) {
                                CardType itemType = item.getCardType();

                                if(itemType == type) {
                                    matchingType = item;
                                    break;
                                }
                            }

                            if(matchingType != null) {
                                state.enabled = matchingType.getEnabled();
                                state.resolved = true;
                            }
                        }
                    }
                }
            }
        });
    }

    public void onCardTypesByCategory(final List<CardTypeItem> categories) {

    }

    /**
     * Adds a single card on the handler thread unless the adapter already contains it. The card
     * goes directly below the highlight, or at the top when there is none. The "Created" event is
     * sent at once, before the posted insert runs.
     */
    @Override
    public void onCard(final CardItem card) {
        if(!isAdded()) { return; }
        if(adapter != null && card != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (adapter.lock) {
                        if (!adapter.cardItems.contains(card)) {
                            // insert right below the highlight, if there is one
                            int index = adapter.hasHighlight ? 1 : 0;

                            adapter.cardItems.add(index, card);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    updateEmptyState();
                }
            });

            EventTracker.sendEvent("Cards", "Created", card.getType().toString());
        }
    }

    /**
     * Fills the empty-state wallpaper on the handler thread. It shows the disabled title,
     * description and image when all card types are off, and the plain empty ones otherwise.
     */
    @Override
    public void onAllCardsDisabledStatus(final boolean allDisabled) {
        if(!isAdded()) { return;}
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView title = (TextView)emptyWallpaperView.findViewById(R.id.wallpaper_title);
                TextView description = (TextView)emptyWallpaperView.findViewById(R.id.wallpaper_description);
                ImageView character = (ImageView)emptyWallpaperView.findViewById(R.id.wallpaper_character);

                if(allDisabled) {
                    title.setText(getResources().getString(R.string.wallpaper_disabled_title));
                    description.setText(ch.dorlevan.nxdroid.icons.ResourceUtils.resolveResourceRefs(getContext(), getResources().getString(R.string.wallpaper_disabled_description_html)));
                    character.setImageResource(R.drawable.ig_wall_empty_disabled_360dp);
                    EventTracker.sendSimpleEvent("Cards", "All card types disabled");
                }
                else {
                    title.setText(getResources().getString(R.string.wallpaper_empty_title));
                    description.setText(ch.dorlevan.nxdroid.icons.ResourceUtils.resolveResourceRefs(getContext(), getResources().getString(R.string.wallpaper_empty_description_html)));
                    character.setImageResource(R.drawable.ig_wall_empty_360dp);
                }
            }
        });
    }

    /**
     * Reacts only to animated removals while attached; calls with animate false change nothing
     * here. A row that is not visible is removed silently and the empty state is recomputed.
     */
    @Override
    public void onRemovedCard(final int cardId, boolean animate) {
        if(!isAdded()) { return;}

        if(adapter != null && animate) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(adapter.findIndexById(cardId));

                    if (holder != null && holder.itemView != null) {
                        Animation slide = AnimationUtils.loadAnimation(recyclerView.getContext(),
                                android.R.anim.slide_out_right);

                        slide.setDuration(500);
                        slide.setFillAfter(true);
                        WallFragment.SlideOutAnimationListener animationListener =
                                new WallFragment.SlideOutAnimationListener(cardId);

                        slide.setAnimationListener(animationListener);

                        holder.itemView.startAnimation(slide);
                    } else {
                        adapter.removeItemSilently(cardId);
                        updateEmptyState();
                    }
                }
            });
        }
    }

    @Override
    public void onRestoredCard(final int cardId, boolean animate) {

    }

    /**
     * Removes the card without animation and recomputes the empty state. Unlike the other
     * callbacks, it does not check isAdded first.
     */
    @Override
    public void onEraseCard(final int cardId) {
        if(adapter != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.removeItemSilently(cardId);
                    updateEmptyState();
                }
            });
        }
    }

    /**
     * Fetches the new card by id. The card then arrives through onCard, which inserts it.
     */
    @Override
    public void onNewCardItem(int cardId) {
        if(!isAdded()) { return;}
        if(adapter != null) {
            wallApi.requestCard(cardId, this);
        }
    }

    /**
     * Ends the pending type change. After this, an undo in onCardRemoved re-adds the card but no
     * longer touches type settings.
     */
    public final void clearPendingCards() {
        awaitingCardTypes = false;
        cardStates.clear();
    }
}
