/*
 * Makes the highlight checkboxes act as a single choice, stored in AppSettings as one highlight
 * type value.
 */
package ch.dorlevan.nxdroid.app.ui.settings;

import ch.dorlevan.nxdroid.app.AppSettings;
import ch.dorlevan.nxdroid.app.ui.settings.settingWidget.SettingOptionCheckbox;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightType;

final class HighlightOptionListener implements SettingOptionCheckbox.CheckboxHandler {

    final HighlightType highlightType;
    final ShowCardsFragment fragment;

    HighlightOptionListener(ShowCardsFragment fragment, HighlightType highlightType) {
        this.fragment = fragment;
        this.highlightType = highlightType;
    }

    @Override
    public boolean isChecked() {
        return highlightType.value == AppSettings.getInstance(fragment.getContext()).getHighlightType();
    }

    @Override
    public void onToggle(boolean checked) {
        // Clears every checkbox in the fragment's highlight list before storing this type, so the
        // previous choice no longer shows checked. Unchecking stores HighlightType.None rather
        // than removing the value.
        if (checked) {
            for (SettingOptionCheckbox checkbox : fragment.highlightCheckboxes) {
                checkbox.setChecked(false);
            }
            AppSettings.getInstance(fragment.getContext()).setHighlightType(highlightType.value);
        } else {
            AppSettings.getInstance(fragment.getContext()).setHighlightType(HighlightType.None.value);
        }
    }
}
