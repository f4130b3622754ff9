/*
 * Card that summarises data used within the current plan period against the plan size. Bind fills
 * a circular consumption widget with the used fraction. It adds a month-and-year heading taken
 * from either the period start or end, as the item's flag selects, and a consumed-of-plan line
 * that switches to a warning string once consumption reaches the plan. The description spells out
 * the period as a start and an end date, and adds the year to the start only when the two dates
 * fall in different years. Both paths use the same month-name capitalising helper.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.ByteFormatter;
import ch.dorlevan.nxdroid.app.ui.widget.WidgetDataConsumedCircular;
import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.MonthlyDataUsageCardItem;

import java.util.Calendar;
import java.util.Locale;

public final class MonthlyDataUsageCard extends ContainerCard {

    /**
     * Views looked up once in the constructor from the inflated custom layout and refreshed on
     * each bind.
     */
    private final WidgetDataConsumedCircular consumedCircle;
    private final TextView monthUsageText;
    private final TextView consumptionText;

    public MonthlyDataUsageCard(View v, FragmentManager fragmentManager, LayoutInflater inflater) {
        super(v, fragmentManager, inflater);

        consumedCircle = (WidgetDataConsumedCircular) v.findViewById(R.id.card_widget);
        monthUsageText = (TextView) v.findViewById(R.id.month_usage);
        consumptionText = (TextView) v.findViewById(R.id.card_consumption);
    }

    /**
     * Gets the full month name in the given locale and uppercases only its first character, so a
     * lowercase name such as "enero" becomes "Enero".
     */
    private static String formatMonthName(Calendar cal, Locale locale) {
        String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
        return month.substring(0, 1).toUpperCase() + month.substring(1);
    }

    @Override
    public final void bind(CardItem cardItem, CardAdapter adapter) {
        super.bind(cardItem, adapter);

        MonthlyDataUsageCardItem monthlyCard = (MonthlyDataUsageCardItem) cardItem;
        // This is a fraction of the plan, not a percentage: 3 GB used of a 2 GB plan gives 1.5.
        // The float cast comes before the division so that any use below the plan does not
        // truncate to 0.
        float consumed = (float) monthlyCard.getConsumed() / monthlyCard.getDataPlan();
        consumedCircle.setPercent(consumed);

        // Month and year of the usage period
        Locale locale = resources.getConfiguration().locale;
        long start = monthlyCard.getStart();
        long end = monthlyCard.getEnd();
        // The item's flag picks which end of the period names the heading, so a period that starts
        // late in one month can be labelled by the month in which it ends.
        boolean useStart = monthlyCard.getUseStart();
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.setTimeInMillis(start);
        endCal.setTimeInMillis(end);
        Calendar calToUse = useStart ? startCal : endCal;

        String monthName = formatMonthName(calToUse, locale);

        int year = calToUse.get(Calendar.YEAR);
        String resString = resources.getString(R.string.data_consumed_monthly_text_month_year, monthName, year);
        monthUsageText.setText(resString);

        int consumptionTextID = R.string.data_consumed_monthly_consumption;
        // The warning text applies at exactly the plan size too, since the test is >= 1.0.
        if (consumed >= 1.0f) {
            consumptionTextID = R.string.data_consumed_monthly_consumption_warning;
        }

        String formattedConsumed = ByteFormatter.formatSize(monthlyCard.getConsumed());
        String formattedPlan = ByteFormatter.formatSize(monthlyCard.getDataPlan());
        String desc = resources.getString(consumptionTextID, formattedConsumed, formattedPlan);

        consumptionText.setText(resolveText(desc));
    }

    public static final class Factory implements CardFactoryRegistry.CardViewFactory {

        @Override
        public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
            return new MonthlyDataUsageCard(inflater.inflate(R.layout.card_custom_layout, parent, false), fragmentManager, inflater);
        }

    }

    @Override
    protected final CharSequence getTitle() {
        return resources.getString(R.string.monthly_title);
    }

    @Override
    protected final CharSequence getDescription() {
        MonthlyDataUsageCardItem monthlyCard = (MonthlyDataUsageCardItem) cardItem;

        Locale locale = resources.getConfiguration().locale;
        long start = monthlyCard.getStart();
        long end = monthlyCard.getEnd();

        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        startCal.setTimeInMillis(start);
        endCal.setTimeInMillis(end);

        // The end date always carries its year.
        String dayMonthYearString = resources.getString(R.string.data_consumed_monthly_text_day_month_year, endCal.get(Calendar.DAY_OF_MONTH),
                formatMonthName(endCal, locale), endCal.get(Calendar.YEAR));

        String dayMonthString = resources.getString(R.string.data_consumed_monthly_text_day_month, startCal.get(Calendar.DAY_OF_MONTH),
                formatMonthName(startCal, locale));

        // The start date repeats the year only across a year boundary, as in a period running from
        // late December to mid January; within one year it shows only the day and month.
        String startResult;
        if (endCal.get(Calendar.YEAR) != startCal.get(Calendar.YEAR)) {
            startResult = resources.getString(R.string.data_consumed_monthly_text_day_month_year, startCal.get(Calendar.DAY_OF_MONTH),
                    formatMonthName(startCal, locale), startCal.get(Calendar.YEAR));
        } else {
            startResult = dayMonthString;
        }
        // The start and end texts are combined into one range sentence.
        return resources.getString(R.string.data_consumed_monthly_description, startResult, dayMonthYearString);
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
        return R.layout.card_widget_monthly_data_usage;
    }
}
