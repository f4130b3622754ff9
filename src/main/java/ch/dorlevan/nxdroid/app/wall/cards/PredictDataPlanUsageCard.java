/*
 * Card that forecasts whether the data plan will last its period. Bind fills a circular widget
 * with estimated consumption as a fraction of the plan and shows the next reset date as one month
 * after the period start. It then shows one of two panels. On a good prediction the panel shows a
 * fixed message. Otherwise it shows the estimated day as day and month, with how far, in percent,
 * the estimate exceeds the plan. The description hook returns null, so all of the card's text
 * comes from the inner layout.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.ByteFormatter;
import ch.dorlevan.nxdroid.app.ui.widget.WidgetDataConsumedCircular;
import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.PredictDataPlanUsageCardItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class PredictDataPlanUsageCard extends ContainerCard {

    /**
     * Views found once in the constructor from the inflated custom layout; bind toggles the two
     * panels and fills the text views.
     */
    private final LinearLayout goodPredictionPanel;
    private final LinearLayout badPredictionPanel;
    private final TextView warningDateText;
    private final WidgetDataConsumedCircular consumedCircle;
    private final TextView dataPlanInfoText;
    private final TextView dataPlanResetText;

    public PredictDataPlanUsageCard(View v, FragmentManager fragmentManager, LayoutInflater inflater) {
        super(v, fragmentManager, inflater);

        goodPredictionPanel = (LinearLayout) v.findViewById(R.id.prediction_good);
        badPredictionPanel = (LinearLayout) v.findViewById(R.id.prediction_bad);
        warningDateText = (TextView) v.findViewById(R.id.date_prediction_warning);

        consumedCircle = (WidgetDataConsumedCircular) v.findViewById(R.id.card_widget);
        dataPlanInfoText = (TextView) v.findViewById(R.id.widget_data_plan_info);
        dataPlanResetText = (TextView) v.findViewById(R.id.widget_data_plan_reset);
    }

    @Override
    public final void bind(CardItem cardItem, CardAdapter adapter) {
        super.bind(cardItem, adapter);

        PredictDataPlanUsageCardItem predictDataPlanCard = (PredictDataPlanUsageCardItem) cardItem;

        // The float cast before the division keeps the fraction; 6 GB estimated on a 4 GB plan
        // gives 1.5.
        float consumed = (float) predictDataPlanCard.getEstimatedConsumption() / predictDataPlanCard.getDataPlan();
        consumedCircle.setPercent(consumed);

        // Next reset date of the data plan
        Locale locale = resources.getConfiguration().locale;
        long start = predictDataPlanCard.getStart();
        Calendar usageStart = Calendar.getInstance();
        // The next reset is taken as the period start moved forward by one calendar month.
        usageStart.setTimeInMillis(start);

        // Calendar.add already rolls the year over
        usageStart.add(Calendar.MONTH, 1);

        Date nextReset = new Date(usageStart.getTimeInMillis());
        // The pattern gives the day, the full month name and the year, in the default locale.
        SimpleDateFormat sdf2 = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
        dataPlanResetText.setText(sdf2.format(nextReset));

        // Each branch sets both panels, so exactly one of them is visible whatever state the views
        // were in before.
        if (predictDataPlanCard.getIsGoodPrediction()) {
            badPredictionPanel.setVisibility(View.GONE);
            goodPredictionPanel.setVisibility(View.VISIBLE);

            dataPlanInfoText.setText(R.string.predict_data_plan_message_warning_good);
        } else {
            badPredictionPanel.setVisibility(View.VISIBLE);
            goodPredictionPanel.setVisibility(View.GONE);

            long estimatedDay = predictDataPlanCard.getEstimatedDay();

            Calendar estimatedDate = Calendar.getInstance();
            estimatedDate.setTimeInMillis(estimatedDay);

            Date estimatedDateParsed = new Date(estimatedDate.getTimeInMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM", Locale.getDefault());
            warningDateText.setText(sdf.format(estimatedDateParsed));

            // Overrun beyond the plan in percent: a consumed value of 1.5 gives round(50.0) = 50.
            int percent = Math.round(100 * (consumed - 1));
            String formattedConsumed = ByteFormatter.formatSize(predictDataPlanCard.getEstimatedConsumption());
            String formattedPlan = ByteFormatter.formatSize(predictDataPlanCard.getDataPlan());
            String dataPlanInfoString = resources.getString(R.string.predict_data_plan_message_warning_bad, percent, formattedConsumed, formattedPlan);

            dataPlanInfoText.setText(dataPlanInfoString);
        }

    }

    public static final class Factory implements CardFactoryRegistry.CardViewFactory {

        @Override
        public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
            return new PredictDataPlanUsageCard(inflater.inflate(R.layout.card_custom_layout, parent, false), fragmentManager, inflater);
        }
    }

    @Override
    protected final int getDialogIcon() {
        return R.drawable.ic_dataplan_40dp;
    }

    @Override
    protected final int getDataLayoutRes() {
        return R.layout.card_predict_data_plan;
    }

    /**
     * Returns null because bind writes this card's text into the inner layout.
     */
    @Override
    protected final CharSequence getDescription() {
        return null;
    }

    @Override
    protected final CharSequence getTitle() {
        return resources.getString(R.string.predict_data_plan_title);
    }

    @Override
    protected final int getImageRes() {
        return R.drawable.ic_dataplan_40dp;
    }

}
