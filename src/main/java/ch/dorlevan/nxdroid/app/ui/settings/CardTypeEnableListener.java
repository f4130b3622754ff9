/*
 * Binds a card-type checkbox to its CardTypeItem. The checkbox shows the item's enabled flag, and
 * a toggle goes through CardNotificationSettings to update the wall API and the stored
 * notification flag, using the fragment's current context.
 */
package ch.dorlevan.nxdroid.app.ui.settings;

import ch.dorlevan.nxdroid.app.ui.settings.settingWidget.SettingOptionCheckbox;
import ch.dorlevan.nxdroid.wall.report.CardTypeItem;

final class CardTypeEnableListener implements SettingOptionCheckbox.CheckboxHandler {
    final CardTypeItem item;
    final ShowCardsFragment fragment;

    CardTypeEnableListener(ShowCardsFragment fragment, CardTypeItem item) {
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
