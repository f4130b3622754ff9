/*
 * Defines a full-size wall card with fixed title, illustration and dialog-icon resources and the
 * date hidden. Its description is passed through resolveText. It overrides no button getters, and
 * the factory inflates card_base.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry.CardViewFactory;
import ch.dorlevan.nxdroid.wall.report.CardItem;

public final class DontShowCardsAgainCard extends WallCard {

	public DontShowCardsAgainCard(View itemView, android.support.v4.app.FragmentManager fragmentManager, LayoutInflater inflater) {
		super(itemView, fragmentManager, inflater);
	}

	@Override
	public final void bind(CardItem cardItem, CardAdapter cardAdapter) {
		super.bind(cardItem, cardAdapter);
	}

	@Override
	protected final CharSequence getTitle() {
		return resources.getString(R.string.dont_show_cards_again_title);
	}

	@Override
	protected final CharSequence getDescription() {
		// The raw string resource goes through the inherited resolveText before it is returned, in
		// the same way as the data plan information card's description.
		return resolveText(
				resources.getString(
						R.string.dont_show_cards_again_description));
	}

	@Override
	protected final int getImageRes() {
		return R.drawable.ig_info_turn_off_cards_342dp;
	}

	@Override
	protected final int getDialogIcon() {
		return R.drawable.ic_dashboard_40dp;
	}

	@Override
	protected final Boolean isDateVisible() {
		return false;
	}

	public static final class DontShowCardsAgainFactory implements CardViewFactory {
		@Override
		public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, android.support.v4.app.FragmentManager fragmentManager) {
			return new DontShowCardsAgainCard(
					inflater.inflate(
							R.layout.card_base,
							parent,
							false),
					fragmentManager,
					inflater);
		}
	}

}
