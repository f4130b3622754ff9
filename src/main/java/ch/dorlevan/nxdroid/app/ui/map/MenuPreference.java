/*
 * Replaces the ListPreference dialog with a popup menu anchored to the preference's own row. The
 * menu lists the entries, keyed by index, and checks the current one. A tap maps the index back to
 * the matching entry value and stores it if the change listener accepts it. Entries and entry
 * values must therefore have the same length and order.
 */
package ch.dorlevan.nxdroid.app.ui.map;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Displays a popup menu attached to the preference.
 */
public class MenuPreference extends ListPreference {
    private View view;

    public MenuPreference(final Context context) {
        super(context);
    }

    public MenuPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(final ViewGroup parent) {
        // The row view is kept as the popup anchor; showDialog depends on it having been created.
        return view = super.onCreateView(parent);
    }

    @Override
    protected void showDialog(final Bundle state) {
        final PopupMenu popup = new PopupMenu(getContext(), view);

        final Menu menu = popup.getMenu();
        for (int i = 0; i < getEntries().length; ++i) {
            // Each item's id is its index, which onMenuItemClick uses to look up the entry value.
            MenuItem item = menu.add(1, i, 0, getEntries()[i]);
            item.setChecked(item.getTitle().equals(getEntry()));
        }
        // Group 1 is made exclusive, so at most one item shows as checked.
        menu.setGroupCheckable(1, true, true);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                popup.dismiss();
                // The item id indexes entryValues; for example, tapping the second entry selects
                // the second entry value.
                final String selected = getEntryValues()[item.getItemId()].toString();
                if (callChangeListener(selected)) {
                    setValue(selected);
                }
                return true;
            }
        });
        popup.show();
    }
}
