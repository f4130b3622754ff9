/*
 * Informational wall card built on the base layout, with a fixed title, description and image. It
 * hides both the options and the date. It has no bind override and reads no item fields, so it
 * shows the same content whatever item is bound.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry;

public final class UnwantedCardsRemovalCard extends WallCard {

    @Override
    protected final CharSequence getTitle() {
        return resources.getString(R.string.remove_unwanted_cards_title);
    }

    @Override
    protected final CharSequence getDescription() {
        return resources.getString(R.string.remove_unwanted_cards_description);
    }

    public UnwantedCardsRemovalCard(View v, FragmentManager fragmentManager, LayoutInflater inflater) {
        super(v, fragmentManager, inflater);
    }

    @Override
    protected final int getImageRes() {
        return R.drawable.ig_info_remove_cards_342dp;
    }

    /**
     * Both visibility hooks return false, so this card shows neither options nor a date, unlike
     * the survey card, which forces its date view visible.
     */
    @Override
    protected final Boolean isOptionsVisible() {
        return false;
    }

    @Override
    protected final Boolean isDateVisible() {
        return false;
    }

    public static final class Factory implements CardFactoryRegistry.CardViewFactory {

        @Override
        public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
            return new UnwantedCardsRemovalCard(inflater.inflate(R.layout.card_base, parent, false), fragmentManager, inflater);
        }
    }

}
