package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * A dropped data connection: its cause and the app in the foreground.
 */
public class PdpDropCardItem extends CardItem {

	private final String reason;

	private final String process;

	public PdpDropCardItem(int cardId, long createdAt, String reason, String process) {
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
		return CardType.PdpDrop;
	}

}
