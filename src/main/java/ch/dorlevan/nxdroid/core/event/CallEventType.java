/*
 * States a call event can report: call setup and connection, the ways a call ends or fails, and
 * unknown-event and multicall markers. CallEvent.toString maps each state to its report text.
 */
package ch.dorlevan.nxdroid.core.event;

public enum CallEventType {
    Dialing,
    Alerting,
    Incoming,
    Active,
    DisconnectNormal,
    DisconnectLocal,
    DisconnectIdle,
    UserAborted,
    CancelledUser,
    CancelAfterNoAlerting,
    B_Busy,
    NoAnswer,
    DisconnectDrop, // generic
    DisconnectOutOfService,
    DisconnectCongestion,
    DisconnectDestOutOfOrder,
    FailedCall,
    FailedCallOutOfService,
    FailedCallCongestion,
    FailedCallDestOutOfOrder,
    IncomingRejected,
    IncomingMissed,
    B_Reject,
    UnknownEvent,
    UnknownEventD,
    UnknownEventA,
    UnknownEventI,
    MulticallDetected
}
