/*
 * Card kinds, each with a numeric value from 1 to 28 and a name equal to its constant identifier.
 * fromInt looks the value up in a map filled once during enum initialization, while fromString
 * scans the constants and compares against toString. Both throw IllegalStateException rather than
 * return null.
 */
package ch.dorlevan.nxdroid.wall.logic;

import java.util.HashMap;
import java.util.Map;

public enum CardType
{
	BatteryDrainage(1, "BatteryDrainage"), LowStorage(2, "LowStorage"), MonthlyDataUsage(3, "MonthlyDataUsage"), WeeklyDataUsage(4, "WeeklyDataUsage"), ConfigureDataPlan(5, "ConfigureDataPlan"), SuggestSpeedTest(6, "SuggestSpeedTest"), DataPlanInformation(7, "DataPlanInformation"), PdpDrop(8, "PdpDrop"), PdpFail(9, "PdpFail"), CallDrop(10, "CallDrop"), CallFail(11, "CallFail"), DataPlanAlert(12, "DataPlanAlert"), SuggestConnectivityTestNoConnectivity(
			13, "SuggestConnectivityTestNoConnectivity"), SuggestSpeedTest4G(14, "SuggestSpeedTest4G"), High2GUsage(15, "High2GUsage"), High4GUsage(16, "High4GUsage"), MonthlyMostUsedApp(17, "MonthlyMostUsedApp"), WeeklyMostUsedApp(18, "WeeklyMostUsedApp"), HighBackgroundTraffic(19, "HighBackgroundTraffic"), AllCardsDisabled(20, "AllCardsDisabled"), RemoveUnwantedCards(21, "RemoveUnwantedCards"), DataPlanThreshold(22, "DataPlanThreshold"), DontShowCardsAgain(23, "DontShowCardsAgain"), TaskKillerInstalled(24, "TaskKillerInstalled"), NoConnectivity(25, "NoConnectivity"), Survey(
			26, "Survey"), PredictDataPlanUsage(27, "PredictDataPlanUsage"), AutoAppUpdates(28, "AutoAppUpdates");
	
	private final int value;
	private final String name;
	
	
	private CardType(int value, String name) {
		this.value = value;
		this.name = name;
	}
	
	public final int getValue() {
		return value;
	}
	
	private static final Map<Integer, CardType> valueMap = new HashMap<Integer, CardType>();
	
	/**
	 * Runs after every constant is built, so values() is complete; the values are unique, so no
	 * entry overwrites another.
	 */
	static
	{
		for (final CardType current : CardType.values())
		{
			valueMap.put(current.getValue(), current);
		}
	}
	
	/**
	 * For example, fromInt(24) returns TaskKillerInstalled, while fromInt(0) throws.
	 */
	public final static CardType fromInt(final int value)
	{
		final CardType result = valueMap.get(value);
		if (result == null)
		{
			throw new IllegalStateException("Unknown CardType value " + value);
		}
		return result;
	}

	public final static CardType fromString(final String s)
	{
		CardType result = null;
		
		// Null or empty input throws before the scan; the match is case-sensitive, so "survey" is
		// unknown and also throws.
		if (s != null && s.length() > 0)
		{
			for (final CardType current : CardType.values())
			{
				if ( s.equals( current.toString() ) ) {
					result = current;
					break;
				}
			}
		}
		else 
		{
			throw new IllegalStateException("Param must contain a value");
		}
		
		if (result == null)
		{
			throw new IllegalStateException("Unknown CardType name " + s);
		}
		
		return result;
	}
	
	@Override
	public final String toString() {
		return name;
	}
}
