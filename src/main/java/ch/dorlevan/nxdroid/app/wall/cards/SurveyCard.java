/*
 * Card that invites the user into a survey, with a button whose bundle names the survey collector
 * activity. Bind copies the item's id and survey hash into fields before the base bind. The button
 * bundle passes both values along with the activity class name, so it always carries the values of
 * the most recently bound item.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry;
import ch.dorlevan.nxdroid.lib.ui.SurveyCollectorActivity;
import ch.dorlevan.nxdroid.wall.report.CardItem;
import ch.dorlevan.nxdroid.wall.report.SurveyItem;

public final class SurveyCard extends WallCard {

    /**
     * These hold the last bound item's values until the button bundle is built; before any bind
     * they are null and 0.
     */
    private String surveyHash;
    private int cardId;

    public SurveyCard(View v, FragmentManager fragmentManager, LayoutInflater inflater) {
        super(v, fragmentManager, inflater);

        // The date view is forced visible for this card, so the base layout must contain the
        // card_date id.
        TextView card_date = (TextView) v.findViewById(R.id.card_date);
        card_date.setVisibility(View.VISIBLE);
    }

    @Override
    public final void bind(CardItem cardItem, CardAdapter adapter) {
        // The values are copied before super.bind so they are already set if the base bind builds
        // the button bundle.
        SurveyItem surveyItem = (SurveyItem) cardItem;
        this.cardId = surveyItem.getId();
        this.surveyHash = surveyItem.getSurveyHash();

        super.bind(cardItem, adapter);
    }

    public static final class Factory implements CardFactoryRegistry.CardViewFactory {

        @Override
        public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
            return new SurveyCard(inflater.inflate(R.layout.card_base, parent, false), fragmentManager, inflater);
        }
    }

    @Override
    protected final CharSequence getTitle() {
        return resources.getString(R.string.survey_card_title);
    }

    @Override
    protected final CharSequence getDescription() {
        return resources.getString(R.string.survey_card_description);
    }

    @Override
    protected final int getImageRes() {
        return R.drawable.ig_help_us_improve_342;
    }

    @Override
    protected final Boolean isOptionsVisible() {
        return true;
    }

    @Override
    protected final CharSequence getButtonText() {
        return resources.getString(R.string.survey_card_button_text);
    }

    @Override
    protected final Bundle getButtonBundle() {
        Bundle extras = new Bundle();
        String eventLaunchSurvey = SurveyCollectorActivity.class.getName();
        // cardId and surveyHash use plain keys, unlike the namespaced bundle_activity and
        // bundle_extras keys below.
        extras.putInt("cardId", cardId);
        extras.putString("surveyHash", surveyHash);
        extras.putString("ch.dorlevan.nxdroid.app.bundle_activity", eventLaunchSurvey);
        extras.putBoolean("ch.dorlevan.nxdroid.app.bundle_extras", true);

        return extras;
    }

    @Override
    protected final Boolean isButtonEnabled() {
        return true;
    }
}
