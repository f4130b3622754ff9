/*
 * Holds the app name and five retry intervals in seconds, from 1800 up to 86400.
 */
package ch.dorlevan.nxdroid.core;

public final class Constants {

	public static final String appName = "NxDroid";

	public static final int[] retryIntervalsSeconds = new int[] {
			30 * 60,
			// 1 hora
			60 * 60,
			// 4 horas
			4 * 60 * 60,
			// 12 horas
			12 * 60 * 60,
			// 1 dias
			24 * 60 * 60
	};
}
