/*
 * Defines a small wall card that sends the user to SettingsActivity. The nested factory inflates
 * card_base_small and passes the view, fragment manager and inflater to the constructor. The card
 * then only answers WallCard's getters with fixed string and drawable resources and a button
 * bundle that names the target activity.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.settings.SettingsActivity;
import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry.CardViewFactory;
import ch.dorlevan.nxdroid.wall.report.CardItem;

public final class AllCardsDisabledCard extends WallCard {

	public AllCardsDisabledCard(View itemView, android.support.v4.app.FragmentManager fragmentManager, LayoutInflater inflater) {
		super(itemView, fragmentManager, inflater);
	}

	@Override
	public final void bind(CardItem cardItem, CardAdapter cardAdapter) {
		super.bind(cardItem, cardAdapter);
	}

	@Override
	protected final CharSequence getTitle() {
		return resources.getString(R.string.all_cards_disabled_title);
	}

	@Override
	protected final CharSequence getDescription() {
		return resources.getString(R.string.all_cards_disabled_description);
	}

	@Override
	protected final int getImageRes() {
		return R.drawable.ic_dashboard_add_40dp;
	}

	@Override
	protected final CharSequence getButtonText() {
		return resources.getString(R.string.all_cards_disabled_button_desc);
	}

	@Override
	protected final Bundle getButtonBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(
				"ch.dorlevan.nxdroid.app.bundle_activity",
				SettingsActivity.class.getName());
		return bundle;
	}

	@Override
	protected final Boolean isButtonEnabled() {
		return true;
	}

	@Override
	protected final int getDialogIcon() {
		return R.drawable.ic_dashboard_add_40dp;
	}

	public static final class AllCardsDisabledFactory implements CardViewFactory {
		@Override
		public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, android.support.v4.app.FragmentManager fragmentManager) {
			// attachToRoot is false, so the parent only supplies layout parameters. The view stays
			// unattached, and the list that owns the holder can add it itself.
			return new AllCardsDisabledCard(
					inflater.inflate(
							R.layout.card_base_small,
							parent,
							false),
					fragmentManager,
					inflater);
		}
	}

}
