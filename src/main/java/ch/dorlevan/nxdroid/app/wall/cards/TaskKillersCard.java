/*
 * Defines a wall card that always shows its date, options menu and an enabled button, and whose
 * button bundle names TaskKillersActivity so that the base card's click handler loads that class
 * by name and starts it. Its nested factory inflates the shared base card layout and builds the
 * card with the given fragment manager, which the options button needs when the card is bound.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.taskKillers.TaskKillersActivity;
import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry;
import ch.dorlevan.nxdroid.wall.report.CardItem;

/**
 * Custom taskkillers card: implements a possibility to show a specific activity on button click
 */
public final class TaskKillersCard extends WallCard {

    @Override
    protected final CharSequence getTitle() {
        return resources.getString(R.string.task_killers_title);
    }

    @Override
    protected final CharSequence getDescription() {
        return resources.getString(R.string.task_killers_description);
    }

    public TaskKillersCard(View view, FragmentManager fm, LayoutInflater inflater) {
        // The base constructor has already run bindViews, so dateView is set by now; bind still
        // decides visibility from isDateVisible, which returns true here.
        super(view, fm, inflater);
        // The date is always shown on this card
        dateView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void bind(CardItem cardItem, CardAdapter callback) {

        super.bind(cardItem, callback);

    }

    @Override
    protected final int getImageRes() {
        return R.drawable.ig_task_killers_360dp;
    }

    @Override
    protected final Boolean isOptionsVisible() {
        return true;
    }


    @Override
    protected final CharSequence getButtonText() {
        return resources.getString(R.string.task_killers_button_text);
    }

    @Override
    protected final Bundle getButtonBundle() {
        Bundle b = new Bundle();
        // The base click handler checks this key before the intent-action key, so the activity
        // class wins; a class name that cannot be loaded leaves the click doing nothing.
        b.putString("ch.dorlevan.nxdroid.app.bundle_activity", TaskKillersActivity.class.getName());

        return b;
    }

    @Override
    protected final Boolean isButtonEnabled() {
        return true;
    }

    @Override
    protected final Boolean isDateVisible() {
        return true;
    }

    /**
     * Wall card factory.
     */
    public static final class TaskKillersCardFactory implements CardFactoryRegistry.CardViewFactory {
        @Override
        public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, FragmentManager fm) {
            final View view = inflater.inflate(R.layout.card_base, parent, false);
            return new TaskKillersCard(view, fm, inflater);
        }
    }
}
