package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * Data used over one billing period against the plan.
 */
public class MonthlyDataUsageCardItem extends CardItem {

	private final Long start;

	private final Long end;

	private final Boolean useStart;

	private final Long consumed;

	private final Long dataPlan;

	public MonthlyDataUsageCardItem(int cardId, long createdAt, Long start, Long end, Boolean useStart, Long consumed, Long dataPlan) {
		super(cardId, createdAt);
		this.start = start;
		this.end = end;
		this.useStart = useStart;
		this.consumed = consumed;
		this.dataPlan = dataPlan;
	}

	public Long getStart() {
		return start;
	}

	public Long getEnd() {
		return end;
	}

	public Boolean getUseStart() {
		return useStart;
	}

	public Long getConsumed() {
		return consumed;
	}

	public Long getDataPlan() {
		return dataPlan;
	}

	@Override
	public CardType getType() {
		return CardType.MonthlyDataUsage;
	}

}
