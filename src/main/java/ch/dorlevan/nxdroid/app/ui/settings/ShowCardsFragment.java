/*
 * Builds one settings section that lists the card types of a single category, plus optional
 * highlight choices. onCreateView hides the parent container, registers the fragment as the wall
 * delegate and asks for that category's card types. The answer arrives in onCardTypesByCategory,
 * which posts to the main-thread handler and fills two lists of checkboxes. The helper listeners
 * in this package read the fragment's wallApi, context and highlightCheckboxes, so those fields
 * stay package-visible. Create the fragment through newInstance so that category is set before
 * onCreateView sends the request.
 */
package ch.dorlevan.nxdroid.app.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.settings.settingWidget.SettingOptionCheckbox;
import ch.dorlevan.nxdroid.app.ui.settings.settingWidget.SettingOptionSeekbar;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightSettings;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightType;
import ch.dorlevan.nxdroid.icons.ResourceUtils;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.util.UsageStatsPermissions;
import ch.dorlevan.nxdroid.wall.IWall;
import ch.dorlevan.nxdroid.wall.IWallCardDelegate;
import ch.dorlevan.nxdroid.wall.logic.CardCategory;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.CardTypeItem;

import java.util.ArrayList;
import java.util.List;

public final class ShowCardsFragment extends Fragment implements IWallCardDelegate {

    /**
     * Holds the parent view group passed to onCreateView, not this fragment's own root; it stays
     * hidden until at least one card type arrives.
     */
    private View container;
    private Handler handler;
    private LinearLayout cardsList;
    private LinearLayout favouritesList;
    /**
     * Made visible when a Survey card type is listed, if this field has been set.
     */
    LinearLayout surveyPanel;
    private TextView favouritesTitle;
    private CardCategory category;

    /**
     * Rebuilt on each card-type answer; HighlightOptionListener unchecks all of them when one is
     * chosen.
     */
    List<SettingOptionCheckbox> highlightCheckboxes = new ArrayList<SettingOptionCheckbox>();

    /**
     * Taken from the shared NxDroid instance when the fragment is constructed;
     * NoConnectivityTimeListener reads its settings through this field.
     */
    final IWall wallApi = NxDroid.sharedInstance().getWallAPI();

    public static ShowCardsFragment newInstance(CardCategory category) {
        ShowCardsFragment fragment = new ShowCardsFragment();
        fragment.category = category;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.settings_show_cards_fragment, container, false);

        // Created here on the main thread, so runnables posted from the delegate callback touch
        // the views on that thread.
        handler = new Handler();

        this.container = container;
        this.container.setVisibility(View.GONE);

        cardsList = (LinearLayout) rootView.findViewById(R.id.list_view_cards);

        favouritesList = (LinearLayout) rootView.findViewById(R.id.list_view_favourites);
        favouritesList.setVisibility(View.GONE);
        favouritesTitle = (TextView) rootView.findViewById(R.id.favourites);
        favouritesTitle.setVisibility(View.GONE);

        wallApi.setCardDelegate(this);
        // The reply comes back to this fragment through onCardTypesByCategory; the other delegate
        // callbacks below are left empty.
        wallApi.requestCardTypesByCategory(category, this);

        return rootView;
    }

    @Override
    public void onAllCardsDisabledStatus(boolean status) {
    }

    @Override
    public void onCards(List<CardItem> cards) {
    }

    @Override
    public void onNewCardItem(int count) {
    }

    @Override
    public void onCardTypes(List<CardTypeItem> cardTypes) {
    }

    @Override
    public void onCardTypesByCategory(final List<CardTypeItem> cardTypes) {
        // Drops the answer when the fragment is not attached, because getString and getContext
        // need an attached fragment.
        if (isAdded()) {
            handler.post(new Runnable() {
                public void run() {

                    Context context = container.getContext();
                    // Highlights are built only when the usage-stats setting is not required, or
                    // is both available and granted; && binds tighter than ||, so the second pair
                    // forms one condition.
                    if (!UsageStatsPermissions.isUsageStatsSettingRequired(context) ||
                            UsageStatsPermissions.isUsageStatsSettingAvailable(context) && UsageStatsPermissions.isUsageStatsSettingGranted(context)) {
                        // Both clears keep a repeated answer from duplicating the highlight rows.
                        highlightCheckboxes.clear();
                        favouritesList.removeAllViews();

                        List<HighlightType> types = HighlightSettings.typesForCategory(category);
                        if (!types.isEmpty()) {
                            for (HighlightType type : types) {
                                SettingOptionCheckbox checkbox = null;
                                // Types whose title resource is -1 get no checkbox.
                                if (HighlightSettings.getTitleRes(type) != -1) {
                                    checkbox = new SettingOptionCheckbox(getContext());
                                    String title = getString(HighlightSettings.getTitleRes(type));
                                    checkbox.setSettingTitle(title);
                                    checkbox.bindHandler(new HighlightOptionListener(ShowCardsFragment.this, type));
                                    highlightCheckboxes.add(checkbox);
                                }
                                if (checkbox != null) {
                                    favouritesList.addView(checkbox);
                                }
                            }

                            favouritesTitle.setVisibility(View.VISIBLE);
                            favouritesList.setVisibility(View.VISIBLE);
                        }
                    }

                    // With an empty list the container stays hidden, even if highlight rows were
                    // filled above.
                    if (cardTypes.size() > 0) {
                        container.setVisibility(View.VISIBLE);

                        cardsList.removeAllViews();
                        for (CardTypeItem item : cardTypes) {

                            SettingOptionCheckbox checkbox = new SettingOptionCheckbox(getContext());

                            final String description = item.getDescription();

                            // The description is passed to ResourceUtils.getStringByName as a
                            // string-resource name to get the shown title.
                            checkbox.setSettingTitle(ResourceUtils.getStringByName(getContext(), description ));

                            checkbox.bindHandler(new CardTypeEnableListener(ShowCardsFragment.this, item));

                            switch (item.getCardType()) {
                                case NoConnectivity:
                                    SettingOptionSeekbar noConnectivitySeekbar = new SettingOptionSeekbar(getContext());
                                    noConnectivitySeekbar.setSettingTitle(getString(R.string.no_connectivity_setting_slider));

                                    // %% escapes the percent sign, so with a minutes word of "min"
                                    // the format becomes "%d min", which the seekbar fills with
                                    // the value.
                                    noConnectivitySeekbar.setSettingSeekBarFormat(String.format("%%d %s", getString(R.string.minutes)));
                                    // The range arguments 5, 120 and 5 are in minutes;
                                    // NoConnectivityTimeListener converts the chosen value to
                                    // milliseconds.
                                    noConnectivitySeekbar.setRange(5, 120, 5);

                                    final SettingOptionSeekbar.ValueProvider noConnectivityTimeListener = new NoConnectivityTimeListener(ShowCardsFragment.this);

                                    noConnectivitySeekbar.setValueProvider(noConnectivityTimeListener);
                                    checkbox.addSecondRow(noConnectivitySeekbar);
                                    break;
                                case Survey:
                                    if (surveyPanel != null) {
                                        surveyPanel.setVisibility(View.VISIBLE);
                                    }
                                    // The survey row gets a second bindHandler call, with
                                    // SurveyCardToggleListener, after CardTypeEnableListener was
                                    // bound above.
                                    checkbox.bindHandler(new SurveyCardToggleListener(ShowCardsFragment.this, item));
                                    break;
                                default:
                                    break;
                            }
                            cardsList.addView(checkbox);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCard(CardItem card) {
    }

    @Override
    public void onRemovedCard(int cardId, boolean recalculateAnalysis) {
    }

    @Override
    public void onRestoredCard(int cardId, boolean recalculateAnalysis) {
    }

    @Override
    public void onEraseCard(int cardId) {
    }
}
