package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Hash of the survey a card invites to.
 */
public class SurveyEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	@Column(name = "survey_hash", type = Column.Type.String)
	public static final Object SURVEY_HASH = new Object();

	public String getSurveyHash() {
		return (String) get(SURVEY_HASH);
	}

	public void setSurveyHash(String surveyHash) {
		set(SURVEY_HASH, surveyHash);
	}

}
