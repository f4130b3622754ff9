package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * A failed data connection: its cause and the app in the foreground.
 */
public class PdpFailCardItem extends CardItem {

	private final String reason;

	private final String process;

	public PdpFailCardItem(int cardId, long createdAt, String reason, String process) {
		super(cardId, createdAt);
		this.reason = reason;
		this.process = process;
	}

	public String getReason() {
		return reason;
	}

	public String getProcess() {
		return process;
	}

	@Override
	public CardType getType() {
		return CardType.PdpFail;
	}

}
