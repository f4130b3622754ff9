/*
 * A small wall card that reports the 4G share of the tracked network time, built on the small base
 * layout by its factory. The hooks supply the icon, the title and a description. The description
 * sums the 2G, 3G and 4G second counters of the bound item and formats the 4G part as a whole
 * percentage.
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
import ch.dorlevan.nxdroid.wall.report.High4GUsageCardItem;

public final class High4GUsageCard extends PlainCard {

    @Override
    protected final int getImageRes() {
        return R.drawable.ic_network_40dp;
    }

    @Override
    protected final CharSequence getTitle() {
        return resources.getString(R.string.high_4g_title);
    }

    @Override
    protected final CharSequence getDescription() {
        // The cast relies on a High4GUsageCardItem having been bound first.
        High4GUsageCardItem primary = (High4GUsageCardItem) cardItem;
        long seconds = primary.getSeconds2G() + primary.getSeconds3G() + primary.getSeconds4G();
        // The result is truncated, not rounded: 200 s of 4G out of 300 s gives 20000 / 300 = 66.
        long perc = (primary.getSeconds4G() * 100L) / seconds;

        return String.format(resources.getString(R.string.high_4g_description), Long.toString(perc));

    }

    public High4GUsageCard(View v, FragmentManager fragmentManager) {
        super(v, fragmentManager);
    }

    @Override
    public final void bind(CardItem cardItem, CardAdapter adapter) {
        super.bind(cardItem, adapter);
    }

    public static final class Factory implements CardFactoryRegistry.CardViewFactory {

        @Override
        public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
            return new High4GUsageCard(inflater.inflate(R.layout.card_base_small, parent, false), fragmentManager);
        }

    }

}
