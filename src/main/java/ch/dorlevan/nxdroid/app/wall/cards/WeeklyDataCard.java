/*
 * Shows a weekly data-usage card: bind reads consumption, plan and cycle figures from a
 * WeeklyDataUsageCardItem, feeds them to a WidgetDataConsumed view and builds the description
 * before the base bind reads it. The widget lives in card_widget_data_consumed, which
 * ContainerCard inflates into the data container during the base constructor; only the nested
 * factory can build the card.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.ByteFormatter;
import ch.dorlevan.nxdroid.app.ui.widget.WidgetDataConsumed;
import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.WeeklyDataUsageCardItem;

public final class WeeklyDataCard extends ContainerCard{

	private WidgetDataConsumed dataConsumedView;
	private CharSequence dataText;

	@Override
	public final void bind(CardItem item, CardAdapter callback) {


		// A non-null item must be a WeeklyDataUsageCardItem or the cast throws; with a null item
		// dataText keeps the text from the previous bind.
		if (item!=null) {
			// Bind the data usage visualization
			WeeklyDataUsageCardItem localWeeklyDataItem = (WeeklyDataUsageCardItem) item;

			long consumed = localWeeklyDataItem.getConsumedWeek();
			long totalConsumed = localWeeklyDataItem.getConsumedUntilNow();
			long plan = localWeeklyDataItem.getDataPlan();

			int days = localWeeklyDataItem.getDaysInCycle();
			// For example, 30 days in the cycle on day 12 leaves 18.
			int daysRemaining = days - localWeeklyDataItem.getDay();

			// Weekly usage as a share of the plan, truncated later by the int casts: 512 of 2048
			// gives 25; a zero plan yields Infinity or NaN, which the cast turns into
			// Integer.MAX_VALUE or 0.
			float perc = (consumed / ((float) plan)) * 100;

			dataConsumedView.setType(WidgetDataConsumed.Type.OVERLAY);
			dataConsumedView.setUsage((float) plan, totalConsumed, consumed, days, daysRemaining,
					0.0f);

			// Set the text description
			if (totalConsumed > plan) {
				// Total usage is past the plan; the second percentage covers the whole cycle, e.g.
				// 2560 of 2048 gives 125.
				dataText = resolveText(resources.getString(R.string.weekly_description_warning,
						ByteFormatter.formatSize(consumed), (int) perc,
						ByteFormatter.formatSize(plan), (int) ((totalConsumed / ((float) plan)) * 100)));
			} else if (dataConsumedView.isOverBudget()){
				// Reached when total usage is within the plan but the widget, after setUsage,
				// reports over budget; plan minus totalConsumed is the data left.
				dataText = resolveText(resources.getString(R.string.weekly_description_alert, ByteFormatter.formatSize(consumed), (int)perc, ByteFormatter.formatSize(plan), ByteFormatter.formatSize(plan - totalConsumed), daysRemaining));
			}
			else {
				dataText = resolveText(resources.getString(R.string.weekly_description_normal, ByteFormatter.formatSize(consumed), (int)perc, ByteFormatter.formatSize(plan)));
			}
		}
		// Call the base method
		super.bind(item, callback);
	}

	@Override
	protected final CharSequence getTitle() {
		return resources.getString(R.string.weekly_title);
	}

	@Override
	protected final CharSequence getDescription() {
		return dataText;
	}

	@Override
	protected final int getImageRes() {
		return R.drawable.ic_dataplan_40dp;
	}

	@SuppressWarnings("unused")
    @Override
	protected final int getDialogIcon() {
		return R.drawable.ic_dataplan_40dp;
	}

    @Override
    protected final int getDataLayoutRes() {
        return R.layout.card_widget_data_consumed;
    }

	/**
	 * ViewHolder for the WeeklyDataCard class.
	 */
	private WeeklyDataCard(View view, FragmentManager fm, LayoutInflater inflater) {
		super(view, fm, inflater);
		dataConsumedView = (WidgetDataConsumed) view.findViewById(R.id.data_consumed);
	}

	/**
	 * Wall card factory.
	 */
	public static final class WeeklyDataCardFactory implements CardFactoryRegistry.CardViewFactory {
		@Override
		public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, FragmentManager fm) {
			final View view = inflater.inflate(R.layout.card_custom_layout, parent, false);
			return new WeeklyDataCard(view, fm, inflater);
		}
	}
}
