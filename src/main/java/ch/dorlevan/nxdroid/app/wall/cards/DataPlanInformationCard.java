/*
 * Defines a small wall card that summarizes the user's data plan. getDescription reads the bound
 * DataPlanInformationCardItem and replaces missing values with defaults. It then fills a format
 * string with the plan size, the cycle's first day and an approximate daily amount.
 * getButtonBundle picks its target activity at call time from the usage-stats permission state,
 * sending the user to a how-to screen while access is available but not granted.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.DataUsageActivity;
import ch.dorlevan.nxdroid.app.ui.common.ByteFormatter;
import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry.CardViewFactory;
import ch.dorlevan.nxdroid.app.wall.highlights.appusageaccess.UsageStatsAccessHowToActivity;
import ch.dorlevan.nxdroid.lib.util.UsageStatsPermissions;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.DataPlanInformationCardItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DataPlanInformationCard extends WallCard {

	public DataPlanInformationCard(View itemView, android.support.v4.app.FragmentManager fragmentManager, LayoutInflater inflater) {
		super(itemView, fragmentManager, inflater);
	}

	@Override
	public final void bind(CardItem cardItem, CardAdapter cardAdapter) {
		super.bind(cardItem, cardAdapter);
	}

	@Override
	protected final CharSequence getTitle() {
		return resources.getString(R.string.data_plan_information_title);
	}

	@Override
	protected final CharSequence getDescription() {
		// Reads the inherited cardItem field, so this works only after bind. The cast fails for
		// any other item type.
		DataPlanInformationCardItem item = (DataPlanInformationCardItem) cardItem;

		Long monthlyPlanBytes = item.getMonthlyPlanBytes();
		Integer monthlyPlanFirstDay = item.getMonthlyPlanFirstDay();

		// A missing plan size is treated as 0 bytes, and a missing first day as day 1.
		if (monthlyPlanBytes == null) {
			monthlyPlanBytes = 0l;
		}
		int firstDay = monthlyPlanFirstDay == null ? 1 : monthlyPlanFirstDay;

		SimpleDateFormat formatter = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, firstDay);
		formatter.format(calendar.getTime());

		// The third value is the plan size divided by 31 as a float: 3 100 000 000 bytes gives 100
		// 000 000 bytes per day. Both sizes are formatted by ByteFormatter, and the resulting text
		// passes through resolveText.
		String description = String.format(
				resources.getString(
						R.string.data_plan_information_description),
				ByteFormatter.formatSize(monthlyPlanBytes),
				firstDay,
				ByteFormatter.formatSize((float)monthlyPlanBytes / 31));
		return resolveText(description);
	}

	@Override
	protected final int getImageRes() {
		return R.drawable.ic_data_confirm_40dp;
	}

	@Override
	protected final CharSequence getButtonText() {
		return resources.getString(R.string.data_plan_information_button_text);
	}

	@Override
	protected final Bundle getButtonBundle() {
		Bundle bundle = new Bundle();
		// The how-to activity is chosen only when the usage-stats setting exists and is not yet
		// granted. When the setting is granted or not available, DataUsageActivity is used
		// instead.
		if (UsageStatsPermissions.isUsageStatsSettingAvailable(vista.getContext()) &&
				!UsageStatsPermissions.isUsageStatsSettingGranted(vista.getContext())) {
			bundle.putString(
					"ch.dorlevan.nxdroid.app.bundle_activity",
					UsageStatsAccessHowToActivity.class.getName());
		} else {
			bundle.putString(
					"ch.dorlevan.nxdroid.app.bundle_activity",
					DataUsageActivity.class.getName());
		}
		return bundle;
	}

	@Override
	protected final Boolean isButtonEnabled() {
		return true;
	}

	@Override
	protected final int getDialogIcon() {
		return R.drawable.ic_dataplan_40dp;
	}

	public static final class DataPlanInformationFactory implements CardViewFactory {
		@Override
		public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, android.support.v4.app.FragmentManager fragmentManager) {
			return new DataPlanInformationCard(
					inflater.inflate(
							R.layout.card_base_small,
							parent,
							false),
					fragmentManager,
					inflater);
		}
	}

}
