/*
 * Event kinds delivered to cards; CardAgent checks them against each card's trigger lists to
 * decide which cards run. Every label equals its constant's identifier, so toString returns the
 * same text as name(), for example "_4gReached". Because nothing maps labels back to constants
 * here, a new constant needs only a unique label.
 */
package ch.dorlevan.nxdroid.wall.logic;

/**
 * An enumeration of event types that can trigger card logics.
 *
 */
public enum EventType {

	DataPlanConfigured("DataPlanConfigured"),
	SimCardChanged("SimCardChanged"),
    BatteryDrainage("BatteryDrainage"),
    LowStorage("LowStorage"),
	CallFail("CallFail"),
	CallDrop("CallDrop"),
    PDPFail("PDPFail"),
    PDPDrop("PDPDrop"),
	_4gReached("_4gReached"),
	NoConnectivity("NoConnectivity"),
	SpeedTestEnded("SpeedTestEnded"),
	DataPlanAlert("DataPlanAlert"),
	OutOf4g("OutOf4g"),
	ConnectivityTestEnded("ConnectivityTestEnded"),
	FirstTime("FirstTime"),
	AllCardsDisabled("AllCardsDisabled"),
	Unknown("Unknown"),
	DataPlanThreshold("DataPlanThreshold"),
	DontShowCardsAgain("DontShowCardsAgain"),
	PackageInstalled("PackageInstalled"),
	PackageUpdated("PackageUpdated"),
	PackageRemoved("PackageRemoved"),
	TaskKillerDetected("TaskKillerDetected"),
	ServiceStateChanged("ServiceStateChanged"),
	NewSurvey("NewSurvey"),
	ForegroundProcessChanged("ForegroundProcessChanged");
	
	private final String label;
	private EventType(final String value) {
		label = value;
	}
	
	@Override
	public final String toString() {
		return label;
	}


}
