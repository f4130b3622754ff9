/*
 * Defines a full-size wall card whose button bundle names DataUsageAssistantActivity. The factory
 * inflates card_base. The getters return fixed title, description, illustration, button and
 * dialog-icon resources, and isDateVisible returns false.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.assistant.DataUsageAssistantActivity;
import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry.CardViewFactory;
import ch.dorlevan.nxdroid.wall.report.CardItem;

public final class ConfigureDataPlanCard extends WallCard {

	public ConfigureDataPlanCard(View itemView, android.support.v4.app.FragmentManager fragmentManager, LayoutInflater inflater) {
		super(itemView, fragmentManager, inflater);
	}

	@Override
	public final void bind(CardItem cardItem, CardAdapter cardAdapter) {
		super.bind(cardItem, cardAdapter);
	}

	@Override
	protected final CharSequence getTitle() {
		return resources.getString(R.string.configure_data_plan_title);
	}

	@Override
	protected final CharSequence getDescription() {
		return resources.getString(R.string.configure_data_plan_description);
	}

	@Override
	protected final int getImageRes() {
		return R.drawable.ig_dataplan_noteplan_342dp;
	}

	@Override
	protected final CharSequence getButtonText() {
		return resources.getString(R.string.configure_data_plan_button_desc);
	}

	@Override
	protected final Bundle getButtonBundle() {
		Bundle bundle = new Bundle();
		// Builds a new Bundle per call, holding DataUsageAssistantActivity's class name as a
		// String under the bundle_activity key.
		bundle.putString(
				"ch.dorlevan.nxdroid.app.bundle_activity",
				DataUsageAssistantActivity.class.getName());
		return bundle;
	}

	@Override
	protected final Boolean isButtonEnabled() {
		return true;
	}

	@Override
	protected final int getDialogIcon() {
		// The dialog uses the small data plan icon, not the large illustration returned by
		// getImageRes.
		return R.drawable.ic_dataplan_40dp;
	}

	@Override
	protected final Boolean isDateVisible() {
		return false;
	}

	public static final class ConfigureDataPlanFactory implements CardViewFactory {
		@Override
		public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, android.support.v4.app.FragmentManager fragmentManager) {
			return new ConfigureDataPlanCard(
					inflater.inflate(
							R.layout.card_base,
							parent,
							false),
					fragmentManager,
					inflater);
		}
	}

}
