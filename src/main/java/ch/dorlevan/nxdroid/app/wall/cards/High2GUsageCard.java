/*
 * A small wall card that reports how much of the tracked network time was spent on 2G. The factory
 * inflates the small base layout and wraps it in this card. The overridden hooks supply the card's
 * icon, title and description. The description reads the 2G, 3G and 4G second counters from the
 * bound item and shows the 2G share as a whole-number percentage.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.High2GUsageCardItem;

public final class High2GUsageCard extends PlainCard {

    @Override
    protected final int getImageRes() {
        return R.drawable.ic_network_40dp;
    }

    @Override
    protected final CharSequence getTitle() {
        return resources.getString(R.string.high_2g_title);
    }

    @Override
    protected final CharSequence getDescription() {
        // The cast needs the bound item to be a High2GUsageCardItem, so this hook only works after
        // bind has set cardItem.
        High2GUsageCardItem primary = (High2GUsageCardItem) cardItem;
        long seconds = primary.getSeconds2G() + primary.getSeconds3G() + primary.getSeconds4G();
        // Multiplying by 100 before the long division keeps two digits of precision, and the
        // division then truncates; for example, 45 s of 2G out of 120 s in total gives 4500 / 120
        // = 37, not 37.5.
        long perc = (primary.getSeconds2G() * 100L) / seconds;

        return String.format(resources.getString(R.string.high_2g_description), Long.toString(perc));

    }

    public High2GUsageCard(View v, FragmentManager fragmentManager) {
        super(v, fragmentManager);
    }

    @Override
    public final void bind(CardItem cardItem, CardAdapter adapter) {
        super.bind(cardItem, adapter);
    }

    public static final class Factory implements CardFactoryRegistry.CardViewFactory {

        @Override
        public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
            return new High2GUsageCard(inflater.inflate(R.layout.card_base_small, parent, false), fragmentManager);
        }

    }

}
