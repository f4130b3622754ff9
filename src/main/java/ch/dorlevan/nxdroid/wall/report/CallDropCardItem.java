package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * A dropped call and its reason.
 */
public class CallDropCardItem extends CardItem {

	private final String reason;

	public CallDropCardItem(int cardId, long createdAt, String reason) {
		super(cardId, createdAt);
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public CardType getType() {
		return CardType.CallDrop;
	}

}
