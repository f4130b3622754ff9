/*
 * Card that reports a span without connectivity, with a button whose bundle names the connectivity
 * test activity. Bind stores the bound item before calling the base bind, so the description hook
 * can read its period. The description breaks the period from milliseconds into hours, minutes and
 * seconds and shows the largest non-zero units: hours and minutes together, either one alone, or
 * seconds when both are zero.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.ConnectivityTestActivity;
import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.NoConnectivityCardItem;

public final class NoConnectivityCard extends WallCard {

    /**
     * Null until the first bind; getDescription dereferences it, so it needs a prior bind.
     */
    private NoConnectivityCardItem currentItem;

    public NoConnectivityCard(View v, FragmentManager fragmentManager, LayoutInflater inflater) {
        super(v, fragmentManager, inflater);
        this.currentItem = null;
    }

    @Override
    public final void bind(CardItem cardItem, CardAdapter adapter) {
        // Assigned before super.bind so that the item is already in place if the base bind calls
        // getDescription.
        this.currentItem = (NoConnectivityCardItem) cardItem;
        super.bind(cardItem, adapter);
    }

    public static final class Factory implements CardFactoryRegistry.CardViewFactory {

        @Override
        public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
            return new NoConnectivityCard(inflater.inflate(R.layout.card_base_small, parent, false), fragmentManager, inflater);
        }

    }

    @Override
    protected final CharSequence getTitle() {
        return resources.getString(R.string.no_connectivity_title);
    }

    @Override
    protected final CharSequence getDescription() {
        String result = null;
        String hours = null;
        String minutes = null;
        String seconds;

        // The period is in milliseconds. For example, 5,430,000 ms gives 5430 s; 5430 % 3600 =
        // 1830 and 1830 / 60 gives 30 minutes, while 5430 / 3600 truncates to 1 hour.
        int secondsRemained = (int) (currentItem.getPeriod() / 1000.0f);
        int minutesRemained = (int) ((secondsRemained % 3600) / 60.0f);
        int hoursRemained = (int) (secondsRemained / 3600.0f);

        if (hoursRemained > 0) {
            hours = resources.getQuantityString(R.plurals.num_hours, hoursRemained, hoursRemained);
        }
        if (minutesRemained > 0) {
            minutes = resources.getQuantityString(R.plurals.num_minutes, minutesRemained, minutesRemained);
        }

        // This is the whole period in seconds, not a remainder. It is shown only when hours and
        // minutes are both zero, and in that case it is below 60.
        seconds = resources.getQuantityString(R.plurals.num_seconds, secondsRemained, secondsRemained);

        String timeString = null;

        // Hours plus minutes use the inexact wording, while any single unit uses the exact
        // wording; the example above yields 1 hour and 30 minutes.
        if (hours != null && minutes != null) {
            timeString = resources.getString(R.string.no_connectivity_duration_inexact, hours, minutes);
        } else if (hours != null) {
            timeString = resources.getString(R.string.no_connectivity_duration_exact, hours);
        } else if (minutes != null) {
            timeString = resources.getString(R.string.no_connectivity_duration_exact, minutes);
        } else {
            timeString = resources.getString(R.string.no_connectivity_duration_exact, seconds);
        }

        result = resources.getString(R.string.no_connectivity_description, timeString);

        return result;
    }

    @Override
    protected final int getImageRes() {
        return R.drawable.ic_not_connectivity_service_40dp;
    }

    @Override
    protected final Boolean isOptionsVisible() {
        return true;
    }

    @Override
    protected final int getDialogIcon() {

        return R.drawable.ic_not_connectivity_service_40dp;
    }

    @Override
    protected final CharSequence getButtonText() {
        return resources.getString(R.string.no_connectivity_button_text);
    }

    @Override
    protected final Bundle getButtonBundle() {
        Bundle extras = new Bundle();
        // The button bundle names the test activity by its class name under the bundle_activity
        // key.
        String activityName = ConnectivityTestActivity.class.getName();
        extras.putString("ch.dorlevan.nxdroid.app.bundle_activity", activityName);

        return extras;
    }

    @Override
    protected final Boolean isButtonEnabled() {
        return true;
    }
}
