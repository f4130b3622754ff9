/*
 * Shows the map preference screen with an AppCompat toolbar, and adds a heatmap type selector only
 * when the server configuration reports global coverage. If the application has not finished
 * initializing, it sends the user back to MainActivity and does no other setup. The overrides
 * below pass lifecycle and content-view calls to a lazily created AppCompatDelegate, so the
 * support toolbar works inside a PreferenceActivity. A server listener rebuilds or removes the
 * selector each time a configuration refresh ends. A preference change listener, registered only
 * between onResume and onPause, keeps the selector's summary in step with the stored choice.
 */
package ch.dorlevan.nxdroid.app.ui.map;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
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
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.ServerConfiguration;
import ch.dorlevan.nxdroid.lib.events.listener.ServerCommListener;

/**
 * Activity to modify preferences affecting map layers.
 */
public class MapLayerControlActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned near the end of onCreate; the change listener is attached to it only while the
     * screen is resumed, so summary updates happen only in the foreground.
     */
    private SharedPreferences prefs;

    /**
     * Non-null exactly while the heatmap selector is on the screen; updateHeatmapPreference uses
     * this to decide whether to add or remove it.
     */
    private MenuPreference mMenuPreference;
    private PreferenceScreen mPreferenceScreen;

    /**
     * Kept so onDestroy removes the same instance that onCreate registered.
     */
    private ServerCommListener serverListener;

    /**
     * Created on first use by getDelegate and reused for the activity's lifetime.
     */
    private AppCompatDelegate mDelegate;

    /** {@inheritDoc} */
    @Override public void onCreate(final Bundle savedInstanceState) {
        // The view factory has to be installed before super.onCreate inflates anything, or
        // AppCompat cannot substitute its own widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        final boolean initialized = ((NxDroidApp) getApplication()).initialized.get();

        // Until the application reports it is initialized, control goes back to MainActivity;
        // CLEAR_TOP removes activities above an existing MainActivity, and the early return skips
        // all setup below.
        if (!initialized) {
            final Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        setTheme(R.style.Theme_AppCompat_Light);

        addPreferencesFromResource(R.xml.settings_map);

        // The list's parent is cast to LinearLayout, and the toolbar is inserted at index 0 so it
        // sits above the preference list; it is inflated with attachToRoot false so addView can
        // choose that index.
        LinearLayout root = (LinearLayout)findViewById(android.R.id.list).getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_map, root, false);
        bar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        bar.setTitle(R.string.settings);
        root.addView(bar, 0); // insert at top
        getDelegate().setSupportActionBar(bar);

        ActionBar ab = getDelegate().getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Saved before updateHeatmapPreference runs, because that method adds to and removes from
        // this screen.
        mPreferenceScreen = getPreferenceScreen();
        updateHeatmapPreference();

        // With readAgain false, defaults from settings_map are written only if they were never
        // applied before, so earlier choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings_map, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        NxDroid droid = NxDroid.sharedInstance();
        serverListener = new ActivityServerListener();
        // A configuration refresh can change whether global coverage is available, so the listener
        // re-runs updateHeatmapPreference; onDestroy removes it.
        droid.addServerCommListener(serverListener);
    }

    /** {@inheritDoc} */
    @Override protected void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /** {@inheritDoc} */
    @Override protected void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /** {@inheritDoc} */
    @Override protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
        NxDroid.sharedInstance().removeServerCommListener(serverListener);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // Only the heatmap key gets a summary here, and a stored value other than the two known
        // ones leaves the summary unchanged; for example, choosing global_coverage sets the
        // summary to the global_coverage string.
        if (key.equals("HeatmapType")) {
            String selected = prefs.getString("HeatmapType", "my_coverage");
            Preference pref = findPreference(key);
            if (selected.equals("my_coverage")) {
                pref.setSummary(R.string.my_coverage);
            }
            else if (selected.equals("global_coverage")) {
                pref.setSummary(R.string.global_coverage);
            }
        }
    }

    /**
     * Only the end of a configuration refresh does anything; the other callbacks are left empty.
     */
    private final class ActivityServerListener extends ServerCommListener {
        @Override public void onRefreshingConfigurationStart() {}
        @Override public void onRefreshingConfigurationEnd() {
            updateHeatmapPreference();
        }

        @Override public void onPacketUploadStart() {}
        @Override public void onPacketUploadEnd() {}

        @Override public void onJobListChange() {}
    }

    /**
     * The heatmap type selector is shown only while the server configuration reports global
     * coverage. It is built whenever a call finds coverage available while it is not shown. Entries and entry
     * values are paired by index.
     */
    private void updateHeatmapPreference() {
        ServerConfiguration server = NxDroid.sharedInstance().getServerConfiguration();
        if (server.isGlobalCoverageAvailable()) {
            if (mMenuPreference == null) {
                mMenuPreference = new MenuPreference(this);
                mMenuPreference.setKey("HeatmapType");
                mMenuPreference.setTitle(getString(R.string.heatmap_type));
                // ListPreference treats the summary as a format string and puts the current entry
                // in place of %s, so the row shows the chosen label.
                mMenuPreference.setSummary("%s");
                mMenuPreference.setDefaultValue("my_coverage");
                mMenuPreference.setEntries(new String[] {
                        getString(R.string.my_coverage),
                        getString(R.string.global_coverage)
                });
                mMenuPreference.setEntryValues(new String[] {
                        "my_coverage",
                        "global_coverage"
                });
                // Order 0 puts the selector ahead of the preferences loaded from XML.
                mMenuPreference.setOrder(0);
                mPreferenceScreen.addPreference(mMenuPreference);
            }
        } else if (mMenuPreference != null) {
            mPreferenceScreen.removePreference(mMenuPreference);
            mMenuPreference = null;
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    public void setContentView(final int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    public void setContentView(final View view) {
        getDelegate().setContentView(view);
    }

    public void setContentView(final View view, final ViewGroup.LayoutParams layoutParams) {
        getDelegate().setContentView(view, layoutParams);
    }

    public void addContentView(final View view, final ViewGroup.LayoutParams layoutParams) {
        getDelegate().addContentView(view, layoutParams);
    }

    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    protected void onTitleChanged(final CharSequence title, final int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()){
            // The toolbar's up arrow reports android.R.id.home; this screen just finishes rather
            // than starting a parent activity.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
