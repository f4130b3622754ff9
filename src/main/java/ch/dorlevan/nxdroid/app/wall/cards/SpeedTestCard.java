/*
 * Simple wall card that invites the user to run a speed test. The factory inflates the plain base
 * layout. The hooks give a fixed title, description, image and button text, and the button bundle
 * names the speed test activity. Bind adds nothing beyond the base bind.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.speedtest.SpeedTestActivity;
import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry;
import ch.dorlevan.nxdroid.wall.report.CardItem;

public final class SpeedTestCard extends WallCard {

    public SpeedTestCard(View v, FragmentManager fragmentManager, LayoutInflater inflater) {
        super(v, fragmentManager, inflater);
    }

    @Override
    public final void bind(CardItem cardItem, CardAdapter adapter) {
        super.bind(cardItem, adapter);
    }

    public static final class Factory implements CardFactoryRegistry.CardViewFactory {

        @Override
        public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
            return new SpeedTestCard(inflater.inflate(R.layout.card_base_simple, parent, false), fragmentManager, inflater);
        }
    }

    @Override
    protected final CharSequence getTitle() {
        return resources.getString(R.string.run_speed_test_title);
    }

    @Override
    protected final CharSequence getDescription() {
        return resources.getString(R.string.run_speed_test_description);
    }

    @Override
    protected final int getImageRes() {
        // The card shows the larger 96dp image, while the dialog hook below uses the 40dp icon.
        return R.drawable.ic_speedtest_96dp;
    }

    @Override
    protected final CharSequence getButtonText() {
        return resources.getString(R.string.run_speed_test_button_desc);
    }

    @Override
    protected final Bundle getButtonBundle() {
        Bundle extras = new Bundle();
        // The activity is identified by its class name under the bundle_activity key, and the
        // bundle_extras flag is set to true, as in the survey card.
        String eventSpeedTest = SpeedTestActivity.class.getName();
        extras.putString("ch.dorlevan.nxdroid.app.bundle_activity", eventSpeedTest);
        extras.putBoolean("ch.dorlevan.nxdroid.app.bundle_extras", true);

        return extras;
    }

    @Override
    protected final Boolean isButtonEnabled() {
        return true;
    }

    @Override
    protected final int getDialogIcon() {
        return R.drawable.ic_speedtest_40dp;
    }
}
