/*
 * Shows the card settings for one CardCategory taken from the launching intent. It titles the
 * toolbar by that category, using the settings string for other values, and puts a
 * ShowCardsFragment for the same category in show_cards. If the app is not initialized it finishes
 * at once.
 */
package ch.dorlevan.nxdroid.app.ui.settings;

import android.os.Bundle;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.wall.logic.CardCategory;

public class CardSettingsActivity extends SectionActivity {
    private final String categoryExtraKey;

    public CardSettingsActivity() {
        this.categoryExtraKey = "CARD_CATEGORY";
    }

    public void onCreate(Bundle savedInstanceState) {
        // The superclass gets null instead of the saved state, and the fragment below is created
        // anew each time.
        super.onCreate(null);
        if(!((NxDroidApp)this.getApplication()).initialized.get()) {
            this.finish();
            return;
        }

        this.setContentView(R.layout.settings_subsettings_activity);
        // A missing extra yields null, and the switch below then throws NullPointerException.
        CardCategory category = (CardCategory)this.getIntent().getSerializableExtra("CARD_CATEGORY");
        int titleId;
        switch(category) {
            case Data: {
                titleId = R.string.data;
                break;
            }
            case Apps: {
                titleId = R.string.apps;
                break;
            }
            case Network: {
                titleId = R.string.network;
                break;
            }
            case ConnectivityTest: {
                titleId = R.string.connectivity_test;
                break;
            }
            case Device: {
                titleId = R.string.device;
                break;
            }
            // Any category not listed above gets the generic settings title.
            default: {
                titleId = R.string.settings;
                break;
            }
        }

        this.setToolbarTitle(titleId);
        ShowCardsFragment fragment = ShowCardsFragment.newInstance(category);
        // replace leaves only this fragment in show_cards.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.show_cards, fragment).commit();
    }
}
