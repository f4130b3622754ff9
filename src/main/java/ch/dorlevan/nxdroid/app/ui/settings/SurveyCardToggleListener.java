/*
 * Handler bound to the Survey card-type row. The checkbox shows the item's enabled flag, and a
 * toggle goes through CardNotificationSettings.setCardTypeEnabled, updating the wall API and the
 * notifications_survey preference.
 */
package ch.dorlevan.nxdroid.app.ui.settings;

import ch.dorlevan.nxdroid.app.ui.settings.settingWidget.SettingOptionCheckbox;
import ch.dorlevan.nxdroid.wall.report.CardTypeItem;

final class SurveyCardToggleListener implements SettingOptionCheckbox.CheckboxHandler {
    final CardTypeItem item;
    final ShowCardsFragment fragment;

    SurveyCardToggleListener(ShowCardsFragment fragment, CardTypeItem item) {
        this.fragment = fragment;
        this.item = item;

    }

    @Override
    public boolean isChecked() {
        return item.getEnabled();
    }

    @Override
    public void onToggle(boolean checked) {
        CardNotificationSettings.setCardTypeEnabled(checked, item.getCardType(), fragment.getContext());
    }
}
