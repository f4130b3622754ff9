package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * An invitation to the survey with the given hash.
 */
public class SurveyItem extends CardItem {

	private final String surveyHash;

	public SurveyItem(int cardId, long createdAt, String surveyHash) {
		super(cardId, createdAt);
		this.surveyHash = surveyHash;
	}

	public String getSurveyHash() {
		return surveyHash;
	}

	@Override
	public CardType getType() {
		return CardType.Survey;
	}

}
