/*
 * Shows a card's options dialog with the card's icon and title and up to three choices: confirm,
 * don't show this card type again, and don't show again for this app. newInstance stores the
 * card's view holder, adapter and type in plain fields and checks the display values, so dialogs
 * are built through it. onCreate picks the theme, and onCreateView wires each button. Each of the
 * three choices sends a tracking event before it closes the dialog.
 */
package ch.dorlevan.nxdroid.app.wall.options;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.cards.WallCard;
import ch.dorlevan.nxdroid.icons.EventTracker;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.report.CardItem;

public final class OptionsDialog extends DialogFragment {

    private int cardId;
    WallCard cardSource;
    CardAdapter wallManager;
    CardType cardType;
    private int iconResource;
    private CharSequence title;
    private CharSequence appName;
    private boolean showAppName;

    /**
     * Throws IllegalArgumentException when showAppName is true but the app name is empty, when
     * iconResource is zero or negative (0 is never a valid Android resource id), or when title is
     * empty. The message includes the card id and type.
     */
    public static OptionsDialog newInstance(int cardId, WallCard cardSource, CardAdapter wallManager, CardType cardType, int iconResource, CharSequence title, boolean showAppName, CharSequence appName) {
        OptionsDialog optionsDialog = new OptionsDialog();
        optionsDialog.cardId = cardId;
        optionsDialog.cardSource = cardSource;
        optionsDialog.wallManager = wallManager;
        optionsDialog.cardType = cardType;
        optionsDialog.iconResource = iconResource;
        optionsDialog.title = title;
        optionsDialog.showAppName = showAppName;
        optionsDialog.appName = appName;

        if (showAppName && (TextUtils.isEmpty(appName))) {
            throw new IllegalArgumentException("No app name provided to show the contextual menu for the card. (id: " + cardId + ", type: " + cardType + ")");
        }

        if (iconResource <= 0) {
            throw new IllegalArgumentException("No app icon provided to show the contextual menu for the card. (id: " + cardId + ", type: " + cardType + ")");
        }

        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("No title provided to show the contextual menu for the card. (id: " + cardId + ", type: " + cardType + ")");
        }

        return optionsDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the fragment manager recreates (after a rotation) has none of the fields, and
        // its card and adapter cannot be saved: it closes, and the card's button opens it again.
        if (wallManager == null) {
            dismiss();
        }

        // Honeycomb (API 11) and later use the platform Holo dialog theme, and older versions use
        // the AppCompat dialog theme. Both drop the system title bar, since the layout draws its
        // own title view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        } else {
            this.setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without being attached to container; DialogFragment puts the
        // returned view into its dialog.
        final View view = inflater.inflate(R.layout.card_options_dialog, container, false);

        TextView titleTextView = (TextView) view.findViewById(R.id.informativeDialogTitle);
        titleTextView.setText(title);

        ImageView iconImageView = (ImageView) view.findViewById(R.id.informativeDialogIcon);
        iconImageView.setImageResource(iconResource);

        ImageButton exitButton = (ImageButton) view.findViewById(R.id.informativeExitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button only dismisses and sends no tracking event.
                OptionsDialog.this.dismiss();
            }
        });

        view.findViewById(R.id.optionOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card source's adapter position is passed to the adapter as the item position.
                wallManager.selectItemAt(cardSource.getAdapterPosition());
                EventTracker.sendEvent("Cards", "Understood", cardType.toString());
                OptionsDialog.this.dismiss();
            }
        });

        view.findViewById(R.id.optionNotAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardAdapter adapter = wallManager;
                // getAdapterPosition gives the holder's position in the adapter's current data, so
                // a card that moved after the dialog opened is looked up at its new index.
                int position = cardSource.getAdapterPosition();
                CardType type = cardType;
                CardItem item;
                // Only the lookup holds the adapter's lock; onCardTypeChanged runs after the lock
                // is released.
                synchronized (adapter.lock) {
                    item = adapter.cardItems.get(position);
                }
                // The listener receives the item found in cardItems together with the card type
                // stored in this dialog.
                adapter.listener.onCardTypeChanged(item, type);
                EventTracker.sendEvent("Cards", "Don't show again", cardType.toString());
                OptionsDialog.this.dismiss();
            }
        });

        View optionNotAgainApp = view.findViewById(R.id.optionNotAgainApp);
        // Without showAppName this option is hidden and gets no listener. When shown, it only
        // sends the tracking event and then calls dismiss().
        optionNotAgainApp.setVisibility(showAppName ? View.VISIBLE : View.GONE);
        if (showAppName) {
            optionNotAgainApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.sendEvent("Cards", "Don't show again for this app", cardType.toString());
                    OptionsDialog.this.dismiss();
                }
            });
        }

        return view;
    }

}
