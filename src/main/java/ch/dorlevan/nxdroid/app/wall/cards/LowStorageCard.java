/*
 * Card for low free device storage, built on the custom-layout container card with an inner
 * storage widget. Bind converts the item's free and total figures by 1024, derives the used space
 * and the used share, and writes a percentage and a used-of-total line into the widget's text
 * views. It then picks one illustration from a resource array by that share. The card's button
 * carries the system internal-storage settings action in its bundle rather than an activity name.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.ByteFormatter;
import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.LowStorageCardItem;

public final class LowStorageCard extends ContainerCard {

    /**
     * Multiplier from the item's figures to the byte counts passed to ByteFormatter; it is fixed
     * at 1024 in the constructor.
     */
    private final int kilobyte;

    private TextView capacityPercentage;
    private TextView consumedText;
    private ImageView centralImage;

    public LowStorageCard(View v, FragmentManager fragmentManager, LayoutInflater inflater) {
        super(v, fragmentManager, inflater);
        this.kilobyte = 1024;

        // The inner views are looked up once here and reused on each bind, so these ids must exist
        // in the view the factory inflates.
        capacityPercentage = (TextView) v.findViewById(R.id.capacity_percentage);
        consumedText = (TextView) v.findViewById(R.id.consumed);
        centralImage = (ImageView) v.findViewById(R.id.central_image);
    }

    @Override
    public final void bind(CardItem cardItem, CardAdapter adapter) {
        super.bind(cardItem, adapter);
        LowStorageCardItem lsItem = (LowStorageCardItem) this.cardItem;

        // Item figures are scaled by 1024, so a free value of 4,000 becomes 4,096,000 bytes.
        long freeStorage = lsItem.getFreeStorage() * kilobyte;
        long totalStorage = lsItem.getTotalStorage() * kilobyte;
        // The absolute difference gives used space as total minus free; for example, 4,000 free of
        // 16,000 total leaves 12,000 used.
        long storageUsed = Math.abs(freeStorage - totalStorage);

        // The percentage stays 0 unless the total is positive, so the capacity text is never built
        // from a division by zero.
        float percent = 0;
        if (totalStorage > 0) {
            percent = storageUsed * 100.0f / totalStorage;
        }

        capacityPercentage.setText(resolveText(resources.getString(R.string.low_storage_capacity_used, percent)));

        String formattedStorageUsed = ByteFormatter.formatSize(storageUsed);
        String formattedTotalStorage = ByteFormatter.formatSize(totalStorage);
        String consumedString = resources.getString(R.string.low_storage_consumed, formattedStorageUsed, formattedTotalStorage);
        consumedText.setText(consumedString);

        // Used share as a fraction clamped to 0..1 for the index below; 12,000 of 16,000 gives
        // 0.75.
        float storagePercentage = Math.min(1, Math.max(0, storageUsed / (float) totalStorage));

        // This local shadows the resources field for the rest of bind, and the recycle call at the
        // end releases the typed array.
        TypedArray resources = this.resources.obtainTypedArray(R.array.storage_percentage);
        int sectionLen = resources.length();
        // Rounds to the nearest of the available images: with 5 images, 0.75 * 4 + 0.5 = 3.5
        // truncates to 3, the fourth drawable.
        int i = (int) (storagePercentage * (sectionLen - 1) + 0.5f);

        // The range check leaves the image unchanged when the array is empty, where sectionLen - 1
        // is -1.
        if (i >= 0 && i < sectionLen) {
            Drawable percentageIllustration = resources.getDrawable(i);
            centralImage.setImageDrawable(percentageIllustration);
        }

        resources.recycle();
    }

    public static final class Factory implements CardFactoryRegistry.CardViewFactory {

        @Override
        public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
            return new LowStorageCard(inflater.inflate(R.layout.card_custom_layout, parent, false), fragmentManager, inflater);
        }
    }

    @Override
    protected final CharSequence getTitle() {
        return resources.getString(R.string.low_storage_title);
    }

    @Override
    protected final CharSequence getDescription() {
        LowStorageCardItem lsItem = (LowStorageCardItem) this.cardItem;
        long storageLeft = lsItem.getFreeStorage() * kilobyte;
        long totalStorage = lsItem.getTotalStorage() * kilobyte;
        String formattedStorageLeft = ByteFormatter.formatSize(storageLeft);
        String formattedTotalStorage = ByteFormatter.formatSize(totalStorage);
        // Free share of the total as a float, for example 4,000 of 16,000 gives 25.0.
        float percentStorage = (storageLeft * 100.0f / totalStorage);
        return resolveText(resources.getString(R.string.low_storage_description_card, formattedStorageLeft, percentStorage, formattedTotalStorage));
    }

    @Override
    protected final int getImageRes() {
        return R.drawable.ic_device_40dp;
    }

    @Override
    protected final Boolean isButtonEnabled() {
        return true;
    }

    @Override
    protected final CharSequence getButtonText() {
        return resources.getString(R.string.low_storage_button_text);
    }

    @Override
    protected final Bundle getButtonBundle() {
        Bundle extras = new Bundle();
        // The system settings action goes under the bundle_intent key, whereas the other cards
        // with buttons put an activity class name under bundle_activity.
        String action = Settings.ACTION_INTERNAL_STORAGE_SETTINGS;
        extras.putString("ch.dorlevan.nxdroid.app.bundle_intent", action);

        return extras;
    }

    @Override
    protected final int getDataLayoutRes() {
        return R.layout.card_widget_low_storage;
    }

    @Override
    protected final int getDialogIcon() {
        return R.drawable.ic_device_40dp;
    }
}
