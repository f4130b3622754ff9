package ch.dorlevan.nxdroid.app.wall.cards;

import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Base abstract class for custom cards that do not need a containing frame for their content.
 */
public abstract class PlainCard extends WallCard {

    public PlainCard(View view) {
        // With no fragment manager or inflater, bind throws while options are visible.
        super(view, null, null);
    }

    /**
     * With a fragment manager the card's options dialog can be shown.
     */
    public PlainCard(View view, FragmentManager fm) {
        super(view, fm, null);
    }
}
