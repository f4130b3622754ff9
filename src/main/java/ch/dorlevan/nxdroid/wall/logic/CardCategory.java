package ch.dorlevan.nxdroid.wall.logic;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings group a card type belongs to. The numeric value is what the card type table stores
 * in its category column; NotShowSettings marks types that never appear in the settings screens.
 */
public enum CardCategory
{
	Data(1), Apps(2), Network(3), ConnectivityTest(4), Device(5), SpeedTest(6), GeneralSettings(7), NotShowSettings(8);
	
	private final int value;
	
	private CardCategory(int value) {
		this.value = value;
	}
	
	public final int getValue() {
		return value;
	}
	
	private static final Map<Integer, CardCategory> valueMap = new HashMap<Integer, CardCategory>();
	
	static
	{
		for (final CardCategory current : CardCategory.values())
		{
			valueMap.put(current.getValue(), current);
		}
	}
	
	/**
	 * Unknown numbers throw IllegalStateException; this never returns null.
	 */
	public final static CardCategory fromInt(final int value)
	{
		final CardCategory result = valueMap.get(value);
		if (result == null)
		{
			throw new IllegalStateException("Unknown CardCategory value " + value);
		}
		return result;
	}
}
