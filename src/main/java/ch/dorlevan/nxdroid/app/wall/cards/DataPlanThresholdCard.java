/*
 * Defines a wall card that shows data-plan usage against an alert threshold, in a
 * WidgetDataConsumed view inside card_widget_data_limit. bind copies the plan size, consumed data,
 * cycle days and the item's own threshold from the DataPlanThresholdItem into the widget. It does
 * this before ContainerCard.bind runs. The card gives no description text.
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
import ch.dorlevan.nxdroid.wall.report.DataPlanThresholdItem;

public final class DataPlanThresholdCard extends ContainerCard {
	private WidgetDataConsumed dataConsumedView;

	public DataPlanThresholdCard(View itemView, android.support.v4.app.FragmentManager fragmentManager, LayoutInflater inflater) {
		super(itemView, fragmentManager, inflater);
		// The widget is found only if it is already in itemView after the superclass constructor.
		// bind leaves the widget alone when this field is null.
		this.dataConsumedView = (WidgetDataConsumed) itemView.findViewById(R.id.data_consumed);
	}

	@Override
	public final void bind(CardItem cardItem, CardAdapter cardAdapter) {
		if (dataConsumedView != null) {
			DataPlanThresholdItem item = (DataPlanThresholdItem) cardItem;
			if (item != null) {
				Long dataPlan = item.getMonthlyDataPlan();
				Long dataConsumed = item.getDataConsumed();
				Integer daysInCycle = item.getDaysInCycle();
				Integer daysLeftInCycle = item.getDaysLeftFromCycle();
				// Unlike the alert card, the threshold comes from the item. Every value is
				// unboxed, so a null from any getter throws.
				Long alertThreshold = item.getDataThreshold();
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
		return resources.getString(R.string.data_plan_threshold_title);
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

	public static final class DataPlanThresholdFactory implements CardViewFactory {
		@Override
		public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, android.support.v4.app.FragmentManager fragmentManager) {
			return new DataPlanThresholdCard(
					inflater.inflate(
							R.layout.card_custom_layout,
							parent,
							false),
					fragmentManager,
					inflater);
		}
	}

}
