/*
 * Call state change event that carries a call id, a CallEventType state and an unexpected flag,
 * and renders a text form for reports. Every constructor chains to the four-argument one, which
 * passes the optional reported time on to EventBase. A call id of -1 means that none was given.
 */
package ch.dorlevan.nxdroid.core.event;

public final class CallEvent extends EventBase {
    /**
     * When set, toString puts "Unexpected " in front of most states.
     */
    public boolean unexpected = false;
    public int callId = -1;
    public final CallEventType state;

    /**
     * Uses call id -1 and no reported time.
     */
    public CallEvent(long eventTime, CallEventType eventType) {
        this(-1, eventTime, null, eventType);
    }

    public CallEvent(int callId, long eventTime, CallEventType eventType) {
        this(callId, eventTime, null, eventType);
    }

    public CallEvent(int callId2, long eventTime, Long reportedTime, CallEventType eventType) {
        super(eventTime, reportedTime);
        this.callId = callId2;
        this.state = eventType;
        this.unexpected = false;
    }

    @Override
    public final String toString() {
        String type = "";
        if (this.unexpected) {
            type = "Unexpected ";
        }
        // Dialing, Incoming, the unknown states and MulticallDetected ignore the unexpected
        // prefix. All four drop causes share "DISCONNECT: DROP", and all four failure causes share
        // "FAILED CALL"; for example, an unexpected DisconnectCongestion prints "Unexpected
        // DISCONNECT: DROP".
        switch (this.state) {
            case Dialing:
                return "DIALING";
            case Incoming:
                return "INCOMING";
            case Alerting:
                return type + "ALERTING";
            case Active:
                return type + "ACTIVE";
            case DisconnectNormal:
                return type + "DISCONNECT: Normal";
            case DisconnectLocal:
                return type + "DISCONNECT: Local";
            case DisconnectIdle:
                return type + "DISCONNECT: IDLE";
            case UserAborted:
                return type + "DISCONNECT: User aborted";
            case CancelledUser:
                return type + "DISCONNECT: Cancelled by user";
            case CancelAfterNoAlerting:
                return type + "DISCONNECT: Cancelled by user after no alerting";
            case DisconnectDrop:
            case DisconnectOutOfService:
            case DisconnectCongestion:
            case DisconnectDestOutOfOrder:
                return type + "DISCONNECT: DROP";
            case IncomingRejected:
                return type + "INCOMING REJECTED";
            case IncomingMissed:
                return type + "INCOMING MISSED";
            case B_Busy:
                return type + "B BUSY";
            case B_Reject:
                return type + "B REJECT";
            case FailedCall:
            case FailedCallOutOfService:
            case FailedCallCongestion:
            case FailedCallDestOutOfOrder:
                return type + "FAILED CALL";
            case NoAnswer:
                return type + "DISCONNECT: No answer/Out of order";
            case UnknownEvent:
                return "UNKNOWN CALL EVENT";
            case UnknownEventD:
                return "UNKNOWN CALL EVENT D";
            case UnknownEventA:
                return "UNKNOWN CALL EVENT A";
            case UnknownEventI:
                return "UNKNOWN CALL EVENT I";
            case MulticallDetected:
                return "MULTICALL detected";
            // Every current CallEventType constant has a case, so this is reached only for a
            // constant added without one; a null state throws a NullPointerException at the switch
            // before getting here.
            default:
                throw new RuntimeException("Unknown call event:" + this.state.name());
        }
    }
}
