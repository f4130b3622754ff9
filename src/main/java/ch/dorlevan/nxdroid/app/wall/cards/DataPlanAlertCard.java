/*
 * Defines a wall card that shows data-plan usage in a WidgetDataConsumed view inside the
 * card_widget_data_limit layout. The constructor looks up the widget once. bind copies the plan
 * size, consumed data and cycle days from the DataPlanAlertItem into the widget, with an alert
 * threshold of 0, and then hands the item to ContainerCard.bind. The card gives no description
 * text.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.widget.WidgetDataConsumed;
import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry.CardViewFactory;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.DataPlanAlertItem;

public final class DataPlanAlertCard extends ContainerCard {
	private WidgetDataConsumed dataConsumedView;

	public DataPlanAlertCard(View itemView, android.support.v4.app.FragmentManager fragmentManager, LayoutInflater inflater) {
		super(itemView, fragmentManager, inflater);
		// This lookup runs after the superclass constructor, so the widget is found only if it is
		// already in itemView at that point. bind skips the widget when this field is null.
		this.dataConsumedView = (WidgetDataConsumed) itemView.findViewById(R.id.data_consumed);
	}

	@Override
	public final void bind(CardItem cardItem, CardAdapter cardAdapter) {
		if (dataConsumedView != null) {
			DataPlanAlertItem item = (DataPlanAlertItem) cardItem;
			if (item != null) {
				Long dataPlan = item.getMonthlyDataPlan();
				Long dataConsumed = item.getDataConsumed();
				Integer daysInCycle = item.getDaysInCycle();
				Integer daysLeftInCycle = item.getDaysLeftFromCycle();
				// The threshold is fixed at 0 here. The item's values are unboxed below, so a null
				// from any of its getters throws.
				Long alertThreshold = 0l;
				dataConsumedView.setUsage(
						dataPlan.longValue(),
						dataConsumed.longValue(),
						daysInCycle.intValue(),
						daysLeftInCycle.intValue(),
						alertThreshold.longValue());
			}
		}

		// Runs even when the widget or the item was skipped, so the common card parts are still
		// bound.
		super.bind(cardItem, cardAdapter);
	}

	@Override
	protected final CharSequence getTitle() {
		return resources.getString(R.string.data_plan_alert_title);
	}

	@Override
	protected final CharSequence getDescription() {
		return null;
	}

	@Override
	protected final int getImageRes() {
		return R.drawable.ic_dataplan_40dp;
	}

	@Override
	protected final int getDialogIcon() {
		return R.drawable.ic_dataplan_40dp;
	}

	@Override
	protected final int getDataLayoutRes() {
		return R.layout.card_widget_data_limit;
	}

	public static final class DataPlanAlertFactory implements CardViewFactory {
		@Override
		public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, android.support.v4.app.FragmentManager fragmentManager) {
			return new DataPlanAlertCard(
					inflater.inflate(
							R.layout.card_custom_layout,
							parent,
							false),
					fragmentManager,
					inflater);
		}
	}

}
