/*
 * Records a PDP connection state change: the transition type, the previous ConnectionState, string
 * link details such as APN, proxy, addresses, DNS and causes, and the cell's MCC, MNC, LAC and
 * cell id, which are read from NxCore's buffer store during construction. toLogLine writes a
 * millisecond timestamp taken from EventBase's adjusted time. For every type except WaitingStatus,
 * it then adds the details that buildDetails produces and joinFields joins into one
 * semicolon-separated list inside angle brackets. The constructor reads NxCore's singleton, and so
 * do the Drop and Fail details, so NxCore must be set up before an event is created or logged.
 */
package ch.dorlevan.nxdroid.core.event;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.util.DateFormats;
import ch.dorlevan.util.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PdpEvent extends EventBase
{
	public final PdpEventType type;
	public final ConnectionState previousState;
	/**
	 * The constructor fills these strings only from reuse. Otherwise they stay null until a caller
	 * assigns them, and a null one is written as an empty value.
	 */
	public String apn;
	public String legacyCause;
	public String cause;
	public String proxy;
	public String port;
	public String ipAddress;
	public String gateway;
	public String dns1;
	public String dns2;
	public String result;
	public String failCause;
	public String apnType;

	public Integer mcc;
	public Integer mnc;
	public Integer lac;
	public Integer cellId;

	/**
	 * With reuse, the string fields are copied from an earlier event, while type and previousState
	 * come from the arguments. MCC, MNC, LAC and cell id are always read fresh from the buffer
	 * store and never copied, so NxCore must already be set up.
	 */
	public PdpEvent(long systemTime, PdpEventType type, ConnectionState previousState, PdpEvent reuse)
	{
		super(systemTime);
		this.type = type;
		this.previousState = previousState;

		// Copies the earlier event's strings, so the new event keeps its APN, addresses and causes
		// unless a caller overwrites them afterwards.
		if (reuse != null)
		{
			apn = reuse.apn;
			legacyCause = reuse.legacyCause;
			cause = reuse.cause;
			proxy = reuse.proxy;
			port = reuse.port;
			ipAddress = reuse.ipAddress;
			gateway = reuse.gateway;
			dns1 = reuse.dns1;
			dns2 = reuse.dns2;
			result = reuse.result;
			failCause = reuse.failCause;
			apnType = reuse.apnType;
		}

		// MCC, MNC, LAC and cell id
		NxCore core = NxCore.getInstance();
		mcc = core.bufferStore.getMcc();
		mnc = core.bufferStore.getMnc();
		lac = core.bufferStore.getLac();
		cellId = core.bufferStore.getCellId();
	}

	/**
	 * Skips null and empty entries and joins the rest with ';' without a leading or trailing
	 * separator. For example, ["PREVIOUS=Idle", "", "APN=x"] gives "PREVIOUS=Idle;APN=x". Entries
	 * such as "CAUSE=" are not empty, so they are kept.
	 */
	private String joinFields()
	{
		List<String> fields = buildDetails();
		StringBuilder sb = new StringBuilder();
		for (String f : fields)
		{
			if (f == null || f.length() == 0)
			{
				continue;
			}

			if (sb.length() == 0)
			{
				sb.append(f);
			}
			else
			{
				sb.append(";").append(f);
			}
		}
		return sb.toString();
	}

	/**
	 * Fixed millisecond pattern with Locale.US, so the layout of the timestamp does not depend on
	 * the device locale.
	 */
	protected SimpleDateFormat dateFormat = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private final String separator = " ";

	/**
	 * Produces, for example, "<timestamp> - PDP DROP <PREVIOUS=Active;CAUSE=;DATA_ENABLED=true>".
	 * WaitingStatus shows only the previous state and never calls buildDetails.
	 */
	public final String toLogLine()
	{
		StringBuilder buffer = new StringBuilder(dateFormat.format(new Date(super.getAdjustedTime())));

		switch (type)
		{
		case Connecting:
			buffer.append(Strings.format(" - PDP CONNECTING <%s>", joinFields()));
			break;
		case WaitingStatus:
			buffer.append(Strings.format(" - PDP WAITING STATUS <Previous: %s>", previousState.toString()));
			break;
		case Connected:
			buffer.append(Strings.format(" - PDP CONNECTED <%s>", joinFields()));
			break;
		case Drop:
			buffer.append(Strings.format(" - PDP DROP <%s>", joinFields()));
			break;
		case Fail:
			buffer.append(Strings.format(" - PDP FAIL <%s>", joinFields()));
			break;
		default:
			buffer.append("Unknown PdpEventInfo");
			break;
		}

		return buffer.toString();
	}

	/**
	 * Returns one KEY=value entry for each field that matters to the type. A null field is written
	 * as KEY= with an empty value, so the set of keys stays fixed; the exception is FAIL_CAUSE,
	 * which is left out when null. WaitingStatus has no case and gives an empty list, and a null
	 * type gives null.
	 */
	protected final List<String> buildDetails()
	{
		ArrayList<String> fields = null;
		// Semicolons inside values become spaces so they cannot be confused with the ';' that
		// joinFields places between entries; e.g. APN "a;b" is written as APN=a b.
		final String SEP = ";";
		if (type != null)
		{
			fields = new ArrayList<String>();
			switch (type)
			{
			case Connecting:
				if (previousState != null)
				{
					fields.add("PREVIOUS=" + previousState.toString().replace(SEP, " "));
				}
				else
				{
					fields.add("PREVIOUS=");
				}
				if (apn != null)
				{
					fields.add("APN=" + apn.toString().replace(SEP, " "));
				}
				else
				{
					fields.add("APN=");
				}
				if (proxy != null)
				{
					fields.add("PROXY=" + proxy.toString().replace(SEP, " "));
				}
				else
				{
					fields.add("PROXY=");
				}
				if (port != null)
				{
					fields.add("PORT=" + port.toString().replace(SEP, " "));
				}
				else
				{
					fields.add("PORT=");
				}
				if (cause != null)
				{
					fields.add("CAUSE=" + cause.toString().replace(SEP, " "));
				}
				else
				{
					fields.add("CAUSE=");
				}
				break;
			case Connected:
				if (previousState != null)
				{
					fields.add("PREVIOUS=" + previousState.toString().replace(SEP, " "));
				}
				else
				{
					fields.add("PREVIOUS=");
				}
				if (ipAddress != null)
				{
					fields.add("IPADDRESS=" + ipAddress.toString().replace(SEP, " "));
				}
				else
				{
					fields.add("IPADDRESS=");
				}
				if (gateway != null)
				{
					fields.add("GATEWAY=" + gateway.toString().replace(SEP, " "));
				}
				else
				{
					fields.add("GATEWAY=");
				}
				if (dns1 != null)
				{
					fields.add("DNS1=" + dns1.toString().replace(SEP, " "));
				}
				else
				{
					fields.add("DNS1=");
				}
				if (dns2 != null)
				{
					fields.add("DNS2=" + dns2.toString().replace(SEP, " "));
				}
				else
				{
					fields.add("DNS2=");
				}
				if (cause != null)
				{
					fields.add("CAUSE=" + cause.toString().replace(SEP, " "));
				}
				else
				{
					fields.add("CAUSE=");
				}
				break;
			case Drop:
				if (previousState != null)
				{
					fields.add("PREVIOUS=" + previousState.toString().replace(SEP, " "));
				}
				else
				{
					fields.add("PREVIOUS=");
				}
				if (cause != null)
				{
					fields.add("CAUSE=" + cause.toString().replace(SEP, " "));
				}
				else
				{
					fields.add("CAUSE=");
				}
				if (failCause != null)
				{
					fields.add("FAIL_CAUSE=" + failCause.toString().replace(SEP, " "));
				}
				// Gives "true" only when the helper returns Boolean.TRUE, so both false and null
				// give "false". The value is read when the log line is built, not when the event
				// was created.
				fields.add("DATA_ENABLED=" + (Boolean.TRUE.equals(NxCore.getInstance().eventServices.connectivityHelper.getMobileDataState()) ? "true" : "false"));
				break;
			case Fail:
				if (previousState != null)
				{
					fields.add("PREVIOUS=" + previousState.toString().replace(SEP, " "));
				}
				else
				{
					fields.add("PREVIOUS=");
				}
				// The running SDK decides which field is reported. Below Ice Cream Sandwich it is
				// result, written as RESULT=. Below Lollipop it is legacyCause, and from Lollipop
				// on it is cause, both written as CAUSE=.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					if (result != null)
					{
						fields.add("RESULT=" + result.toString().replace(SEP, " "));
					}
					else
					{
						fields.add("RESULT=");
					}
				}
				else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
				{
					if (legacyCause != null)
					{
						fields.add("CAUSE=" + legacyCause.toString().replace(SEP, " "));
					}
					else
					{
						fields.add("CAUSE=");
					}
				}
				else
				{
					if (cause != null)
					{
						fields.add("CAUSE=" + cause.toString().replace(SEP, " "));
					}
					else
					{
						fields.add("CAUSE=");
					}
				}
				if (failCause != null)
				{
					fields.add("FAIL_CAUSE=" + failCause.toString().replace(SEP, " "));
				}
				fields.add("DATA_ENABLED=" + (Boolean.TRUE.equals(NxCore.getInstance().eventServices.connectivityHelper.getMobileDataState()) ? "true" : "false"));
				break;
			}
		}
		return fields;
	}

	@Override
	public final String toString()
	{
		switch (type)
		{
		case Connecting:
			return "PDP CONNECTING";
		case WaitingStatus:
			return "PDP WAITING_STATUS";
		case Connected:
			return "PDP CONNECTED";
		case Drop:
			return "PDP DROP";
		case Fail:
			return "PDP FAIL";
		default:
			throw new RuntimeException("Unknown PDP event:" + type.name());
		}
	}

	/**
	 * States used as previousState. toString gives a readable name, and only DisconnectingBadDns
	 * differs from its constant name.
	 */
	public enum ConnectionState
	{
		Default,
		Inactive,
		Activating,
		Active,
		Disconnecting,
		DisconnectingBadDns,
		Idle,
		Failed,
		Initing,
		Connecting,
		Scanning,
		Retrying,
		Connected,
		Disconnected,
		Suspended;

		@Override
		public final String toString()
		{
			// Every constant has a case, so s is never null on return.
			String s = null;
			switch (this)
			{
			case Default:
				s = "Default";
				break;
			case Inactive:
				s = "Inactive";
				break;
			case Activating:
				s = "Activating";
				break;
			case Active:
				s = "Active";
				break;
			case Disconnecting:
				s = "Disconnecting";
				break;
			case DisconnectingBadDns:
				s = "Disconnecting bad DNS";
				break;
			case Idle:
				s = "Idle";
				break;
			case Failed:
				s = "Failed";
				break;
			case Initing:
				s = "Initing";
				break;
			case Connecting:
				s = "Connecting";
				break;
			case Scanning:
				s = "Scanning";
				break;
			case Retrying:
				s = "Retrying";
				break;
			case Connected:
				s = "Connected";
				break;
			case Disconnected:
				s = "Disconnected";
				break;
			case Suspended:
				s = "Suspended";
				break;
			}
			return s;
		}
	}
}
