/*
 * Holds one wall card's views in a RecyclerView row and fills them from a CardItem through hooks
 * that subclasses override. The constructor stores the view, resources, fragment manager and
 * inflater, then calls bindViews to look up the child views; bind later stores the item and
 * callback and asks the hooks for title, description, date visibility, image, button text, enabled
 * state, bundle and options visibility. Button clicks either report the adapter position to the
 * callback or start an activity built from the bundle, and the options button opens an
 * OptionsDialog through the fragment manager. Swipe selection changes only the card's background
 * color.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.options.OptionsDialog;
import ch.dorlevan.nxdroid.app.wall.swipe.SwipeHolder;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.icons.ResourceUtils;
import ch.dorlevan.nxdroid.icons.TimeWindow;
import ch.dorlevan.nxdroid.wall.report.CardItem;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base class for wall cards.
 */
public abstract class WallCard extends RecyclerView.ViewHolder implements SwipeHolder {

    /**
     * Set by bind and read later by the options click listener, so the dialog uses whichever item
     * was bound last.
     */
    protected CardItem cardItem;
    /**
     * Receives selectItemAt from a bundle-less button click and is handed to the options dialog;
     * it is null until bind runs.
     */
    protected CardAdapter wallCallback;
    protected Resources resources;
    protected View vista;
    protected LayoutInflater inflater;
    protected TextView titleView;
    protected TextView descriptionView;
    protected TextView dateView;
    protected ImageView imageView;
    protected Button button;
    protected Button altButton;
    protected ImageButton moreButton;
    /**
     * May be null when built through PlainCard(View); bind then throws if isOptionsVisible returns
     * true.
     */
    FragmentManager fragmentManager;

    /**
     * Create a card around the given view.
     *
     * @param view the inflated layout for the card
     */
    public WallCard(View view, FragmentManager fm, LayoutInflater inflater) {
        super(view);
        this.vista = view;
        resources = view.getContext().getResources();
        fragmentManager = fm;
        this.inflater = inflater;
        // bindViews is overridable and runs here, before any subclass constructor body, so an
        // override sees subclass fields still at their defaults; subclasses look up their own
        // views after super returns, as WeeklyDataCard does.
        bindViews();

    }

    /**
     * Gets the view of this card.
     *
     * @return the view used to create this card
     */
    public final View getView() {
        return vista;
    }

    /**
     * Configures the references to the data views.
     */
    protected void bindViews() {
        // Any of these may be null when the layout lacks the id; the filling steps in bind skip a
        // null view.
        titleView = (TextView) vista.findViewById(R.id.card_title);
        descriptionView = (TextView) vista.findViewById(R.id.card_description);
        dateView = (TextView) vista.findViewById(R.id.card_date);

        imageView = (ImageView) vista.findViewById(R.id.card_image);

        button = (Button) vista.findViewById(R.id.card_button);

        altButton = (Button) vista.findViewById(R.id.card_alt_button);

        moreButton = (ImageButton) vista.findViewById(R.id.card_more_button);
    }

    /**
     * Binds data to the card.
     *
     * @param cardItem   the data to bind to the card
     * @param callback the callback used by the card's button and options dialog
     */
    public void bind(CardItem cardItem, CardAdapter callback) {
        this.cardItem = cardItem;
        this.wallCallback = callback;

        // Only when getDiagnosticLogs returns 0, the card view gets a JSON content description
        // holding its id, numeric type and timestamp, and the more button gets the fixed label
        // CardMoreButton.
        if (NxDroid.sharedInstance().getDiagnosticLogs() == 0){

            HashMap<String, String> resultadoEtiqueta = new HashMap<String, String>();
            resultadoEtiqueta.put("id", cardItem.getId().toString());
            resultadoEtiqueta.put("type", Integer.toString(cardItem.getType().getValue()));
            resultadoEtiqueta.put("timestamp", Long.toString(cardItem.getTimestamp()));
            final JSONObject mensaje = new JSONObject(resultadoEtiqueta);

            vista.setContentDescription(mensaje.toString());
            moreButton.setContentDescription("CardMoreButton");
        }

        if (titleView != null) {
            titleView.setText(getTitle());
        }
        if (descriptionView != null) {
            descriptionView.setText(getDescription());
        }
        if (dateView != null) {
            if (!isDateVisible()) {
                dateView.setVisibility(View.GONE);
            } else {
                TimeWindow timeWindow = new TimeWindow(this.cardItem.getTimestamp());
                Date now = new Date();
                // A timestamp equal to now counts as past, which selects the "ago" strings.
                boolean past = now.getTime() >= timeWindow.date.getTime();
                long span = Math.abs(now.getTime() - timeWindow.date.getTime());
                String relativeTime;
                // Whole units are truncated by integer division. Under 1 second shows "now". Under
                // a week uses the platform relative string at second resolution. Under
                // monthMillis, 10 days shows 1 week. At or over halfYearMillis, the capped count
                // halfYearMillis / monthMillis is shown. Anything else shows whole months.
                if (span < DateUtils.SECOND_IN_MILLIS) {
                    relativeTime = resources.getString(R.string.now);
                } else if (span < DateUtils.WEEK_IN_MILLIS) {
                    relativeTime = DateUtils.getRelativeTimeSpanString(timeWindow.date.getTime(), now.getTime(),
                            DateUtils.SECOND_IN_MILLIS).toString();
                } else if (span < timeWindow.monthMillis) {
                    // Truncated count; the int cast only selects the plural form, while the long
                    // is the value String.format prints.
                    long weeks = span / DateUtils.WEEK_IN_MILLIS;
                    int pluralRes = past ? R.plurals.num_weeks_ago : R.plurals.in_num_weeks;
                    relativeTime = String.format(resources.getQuantityString(pluralRes, (int) weeks), weeks);
                } else if (span >= timeWindow.halfYearMillis) {
                    // Older than the maximum span: show the capped number of months
                    relativeTime = resources.getString(past ? R.string.max_months_ago : R.string.in_max_months,
                            timeWindow.halfYearMillis / timeWindow.monthMillis);
                } else {
                    // Reached only when span is at least monthMillis and below halfYearMillis, so
                    // the count is truncated whole months within that range.
                    long months = span / timeWindow.monthMillis;
                    int pluralRes = past ? R.plurals.num_months_ago : R.plurals.in_num_months;
                    relativeTime = String.format(resources.getQuantityString(pluralRes, (int) months), months);
                }
                // Every branch is lowercased with the default locale, including the platform's
                // relative string.
                dateView.setText(relativeTime.toLowerCase());
            }
        }
        if (imageView != null) {
            imageView.setImageResource(getImageRes());
        }
        if (button != null) {
            // The three hooks are read on each bind, so a subclass may return values that depend
            // on the current cardItem.
            CharSequence buttonText = getButtonText();
            Boolean buttonEnabled = isButtonEnabled();
            Bundle bundle = getButtonBundle();
            setupButton(button, buttonText, buttonEnabled, bundle);
        }
        if (altButton != null) {
            // The alternate button gets no text and a false enabled flag, so setupButton always
            // hides it and clears its listener.
            setupButton(altButton, null, false, null);
        }
        if (moreButton != null) {
            if (!isOptionsVisible()) {
                moreButton.setVisibility(View.GONE);
                // Clearing the listener stops a holder previously bound with options shown from
                // still opening the dialog.
                moreButton.setOnClickListener(null);
            } else {
                // The options dialog needs the item id, the item type and a fragment manager. A
                // card made without one throws here unless isOptionsVisible returns false.
                if (cardItem == null) {
                    throw new IllegalArgumentException(
                            "WallHolder: No Card Item provided to configure the " + "option dialog.");
                }
                if (fragmentManager == null) {
                    throw new IllegalArgumentException(
                            "WallHolder: No fragment manager " + "provided to handle the option dialog. (id: " + cardItem.getId() + ", type: " +
                                    cardItem
                                            .getType() + ")");
                }
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Icon, title, closeable flag and message are read at click time, not bind
                        // time; isDialogCloseable is static, so this always calls WallCard's
                        // version and subclasses cannot override it.
                        OptionsDialog dialog = OptionsDialog.newInstance(WallCard.this.cardItem.getId(), WallCard.this, wallCallback,
                                WallCard.this.cardItem
                                        .getType(), getDialogIcon(), getDialogTitle(), isDialogCloseable(), getDialogMessage());
                        dialog.show(fragmentManager, "");
                    }
                });
            }
        }
    }

    /**
     * Runs the text through ResourceUtils.resolveResourceRefs with the card view's context;
     * subclasses apply it to formatted strings before showing them.
     */
    protected final CharSequence resolveText(String text){
        return ResourceUtils.resolveResourceRefs(vista.getContext(), text);
    }

    private void setupButton(final Button button, CharSequence buttonText, Boolean buttonEnabled, final Bundle bundle) {
        if (button != null) {
            // The button is hidden and its old listener dropped when disabled or when the text is
            // null or empty; with the default hooks, isButtonEnabled returns false, so it stays
            // hidden even though getButtonText returns a string.
            if (!buttonEnabled || buttonText == null || buttonText.length() == 0) {
                button.setVisibility(View.GONE);
                button.setOnClickListener(null);
            } else {
                button.setVisibility(View.VISIBLE);
                button.setText(buttonText);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View view) {
                        // A null bundle means the click only reports this holder's current adapter
                        // position to the callback.
                        if (bundle == null) {
                            wallCallback.selectItemAt(getAdapterPosition());
                        } else {
                            Intent intent = null;
                            // The activity key is checked first; the class is loaded by name with
                            // this card class's loader, and a name that cannot be found leaves
                            // intent null so nothing starts.
                            if (bundle.containsKey("ch.dorlevan.nxdroid.app.bundle_activity")) {
                                String activityCompleteName = bundle.getString("ch.dorlevan.nxdroid.app.bundle_activity");
                                Class<?> activityMainClass = null;
                                try {
                                    activityMainClass = getClass().getClassLoader().loadClass(activityCompleteName);
                                    intent = new Intent(button.getContext(), activityMainClass);
                                } catch (ClassNotFoundException ignored) {
                                }
                            } else if (bundle.containsKey("ch.dorlevan.nxdroid.app.bundle_intent")) {
                                // Used only when the activity key is absent; the stored value
                                // becomes the intent action.
                                String intentAction = bundle.getString("ch.dorlevan.nxdroid.app.bundle_intent");
                                intent = new Intent(intentAction);
                            }

                            if (intent != null) {
                                if (bundle.containsKey("ch.dorlevan.nxdroid.app.bundle_extras")) {
                                    // The whole bundle, routing keys included, is copied into the
                                    // extras, and only when the extras key is present.
                                    intent.putExtras(bundle);
                                }
                                button.getContext().startActivity(intent);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Default text, shown only when a subclass also makes isButtonEnabled return true.
     */
    protected CharSequence getButtonText() {
        return resources.getString(R.string.contextual_understood);
    }

    protected Bundle getButtonBundle() {
        return null;
    }

    protected Boolean isButtonEnabled() {
        return false;
    }

    /**
     * Gets the title.
     *
     * @return the title to be used for this card
     */
    protected abstract CharSequence getTitle();


    /**
     * Gets the description.
     *
     * @return the description to be used for this card
     */
    protected abstract CharSequence getDescription();

    protected Boolean isDateVisible() {
        return true;
    }

    /**
     * @return whether the clickable drawable is to be shown
     */
    protected Boolean isOptionsVisible() {
        return true;
    }

    /**
     * Gets the image resource id.
     *
     * @return the resource id of the image to show in this card
     */
    @DrawableRes
    protected abstract int getImageRes();

    // region Options dialog
    @SuppressWarnings("unused")
    @DrawableRes
    protected int getDialogIcon() {
        // Default dialog icon; WeeklyDataCard overrides it, while the title, message and closeable
        // flag cannot be overridden because they are final or static.
        return R.drawable.ic_dashboard_40dp;
    }

    @SuppressWarnings("unused")
    protected final CharSequence getDialogTitle() {
        return getTitle();
    }

    @SuppressWarnings("unused")
    protected static Boolean isDialogCloseable() {
        return false;
    }

    @SuppressWarnings("unused")
    protected final CharSequence getDialogMessage() {
        return resources.getString(R.string.contextual_generic_app);
    }
    // endregion Options dialog


    //region SwipeHolder

    @Override
    public final void onSelected() {
        // The cast requires the layout's root view to be a CardView, since itemView is the view
        // given to the constructor; onClear restores the normal card color.
        CardView cardView = (CardView) itemView;
        cardView.setCardBackgroundColor(ContextCompat.getColor(vista.getContext(),
                R.color.background_app));
    }

    @Override
    public final void onClear() {
        CardView cardView = (CardView) itemView;
        cardView.setCardBackgroundColor(ContextCompat.getColor(vista.getContext(),
                R.color.background_card));
    }


}
