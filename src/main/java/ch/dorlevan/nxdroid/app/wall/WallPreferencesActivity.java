/*
 * Settings screen that turns wall card types on or off, built on PreferenceActivity with an
 * AppCompatDelegate supplying the toolbar action bar. If the app's initialized flag is false, it
 * restarts from MainActivity and finishes. Otherwise it loads the static settings and asks the
 * wall API for the card types. CardTypesDelegate posts the answer to the UI thread, which adds one
 * switch per type, or a checkbox on older API levels. On pause, each type's stored preference is
 * read back, and a background thread tells the wall which types are enabled and which are
 * disabled.
 */
package ch.dorlevan.nxdroid.app.wall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.MainActivity;
import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.icons.ResourceUtils;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.wall.IWall;
import ch.dorlevan.nxdroid.wall.IWallCardDelegate;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.CardTypeItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WallPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned only on the initialized path of onCreate; onResume and onPause use it.
     */
    private SharedPreferences preferences;
    private AppCompatDelegate delegate;
    /**
     * Stays null until the wall's answer has been posted to the UI thread; onPause also reads it
     * there.
     */
    private List<CardTypeItem> cardTypeItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The AppCompat delegate expects installViewFactory and its own onCreate before the
        // platform super.onCreate.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        if (!((NxDroidApp) getApplication()).initialized.get()) {
            Intent myIntent = new Intent(this, MainActivity.class);
            // With CLEAR_TOP, the activities above an existing MainActivity in the task are
            // cleared rather than another copy being stacked.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
        } else {
            setTheme(R.style.Theme_AppCompat_Light);
            // The settings_wall XML must contain the "wall_types_preferences" category that
            // populateWallTypePreferences looks up.
            addPreferencesFromResource(R.xml.settings_wall);

            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            //Toolbar
            LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent();
            // The toolbar is inflated with root for its layout params but not attached, so addView
            // can place it at index 0, above the list.
            Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
            bar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            bar.setTitle(R.string.settings);
            root.addView(bar, 0); // insert at top
            // The toolbar becomes the support action bar, and its up arrow arrives as
            // android.R.id.home in onOptionsItemSelected.
            getDelegate().setSupportActionBar(bar);
            final ActionBar ab = getDelegate().getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }

            // The card types come from the wall on its worker thread; the switches are added on
            // this thread once they arrive.
            NxDroid.sharedInstance().getWallAPI().requestCardTypes(new CardTypesDelegate(new Handler()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener body below is empty; the switch states are read all at once in onPause.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        // Nothing to save before the wall has answered with the card types.
        if (cardTypeItems == null) {
            return;
        }

        // Reloads each item's enabled flag from the preference stored under its card type name,
        // defaulting to its current flag. These are the same keys populateWallTypePreferences sets.
        final List<CardType> enabledTypes = new ArrayList<>();
        final List<CardType> disabledTypes = new ArrayList<>();
        // Each item goes to exactly one list. For example, types A on, B off and C on give enabled
        // [A, C] and disabled [B].
        for (Iterator<CardTypeItem> iterator = cardTypeItems.iterator(); iterator.hasNext(); ) {
            CardTypeItem item = iterator.next();
            item.setEnabled(preferences.getBoolean(item.getCardType().name(), item.getEnabled()));
            (item.getEnabled() ? enabledTypes : disabledTypes).add(item.getCardType());
        }


        // The wall is told off the UI thread which card types are on and which are off.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both lists were filled before the thread started and are not changed afterwards
                // here. Enable runs before disable.
                IWall wall = NxDroid.sharedInstance().getWallAPI();
                wall.enableCardTypes(enabledTypes);
                wall.disableCardTypes(disabledTypes);
            }
        }).start();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
    }


    /**
     * This and the following overrides forward lifecycle, menu, content view and title calls to
     * the AppCompat delegate so it can drive the toolbar action bar.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen; every other item goes to the platform
            // handling.
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }


    /**
     * Created on first use with no callback; every forwarding method then shares this single
     * instance.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /**
     * Receives the card types from the wall and shows them on the handler's thread.
     */
    private final class CardTypesDelegate implements IWallCardDelegate {

        /**
         * Created in onCreate, so it posts to the UI thread's looper.
         */
        private final Handler handler;

        CardTypesDelegate(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onCardTypes(final List<CardTypeItem> cardTypes) {
            // onCardTypes may arrive on the wall's thread; posting moves both the field write and
            // the preference building onto the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A screen that is already finishing gets no preferences, and cardTypeItems
                    // stays as it was.
                    if (!isFinishing()) {
                        cardTypeItems = cardTypes;
                        populateWallTypePreferences();
                    }
                }
            });
        }

        /**
         * The remaining wall callbacks are ignored, since this screen only requests card types.
         */
        @Override
        public void onCards(List<CardItem> cards) {
        }

        @Override
        public void onCard(CardItem card) {
        }

        @Override
        public void onCardTypesByCategory(List<CardTypeItem> cardTypes) {
        }

        @Override
        public void onAllCardsDisabledStatus(boolean allDisabled) {
        }

        @Override
        public void onRemovedCard(int cardId, boolean animate) {
        }

        @Override
        public void onRestoredCard(int cardId, boolean animate) {
        }

        @Override
        public void onEraseCard(int cardId) {
        }

        @Override
        public void onNewCardItem(int cardId) {
        }
    }

    /**
     * Adds an on/off preference for each card type item to the wall types category.
     */
    private void populateWallTypePreferences() {

        // If the category is missing from settings_wall, findPreference returns null and
        // addPreference would throw.
        PreferenceCategory wallTypes = (PreferenceCategory) findPreference("wall_types_preferences");

        Context context = getApplicationContext();

        if (Build.VERSION.SDK_INT > 14) {
            // native switch preference above API 14

            for (Iterator<CardTypeItem> iterator = cardTypeItems.iterator(); iterator.hasNext(); ) {

                CardTypeItem item = iterator.next();
                SwitchPreference preference = new SwitchPreference(this);
                preference.setTitle(item.getCardType().name());
                // The key is the card type's enum name, the same key onPause reads back; the
                // initial state comes from the wall's current flag.
                preference.setKey(item.getCardType().name());
                preference.setChecked(item.getEnabled());
                // The summary is the string resource whose name matches the item's description,
                // looked up through ResourceUtils.
                preference.setSummary(ResourceUtils.getStringByName(context, item.getDescription()));
                preference.setSwitchTextOn(R.string.on);
                preference.setSwitchTextOff(R.string.off);
                wallTypes.addPreference(preference);
            }
        } else {
            // checkbox fallback up to API 14
            for (Iterator<CardTypeItem> iterator = cardTypeItems.iterator(); iterator.hasNext(); ) {
                CardTypeItem item = iterator.next();
                // Same key, title, summary and initial state as the switch branch, without the
                // on/off texts.
                CheckBoxPreference preference = new CheckBoxPreference(this);
                preference.setTitle(item.getCardType().name());
                preference.setKey(item.getCardType().name());
                preference.setSummary(ResourceUtils.getStringByName(context, item.getDescription()));
                preference.setChecked(item.getEnabled());
                wallTypes.addPreference(preference);
            }
        }
    }
}
