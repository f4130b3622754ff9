/*
 * Converts stored daily call results into read-only CallReport values that can cross process
 * boundaries as Parcelables. find queries the core store for the current client's results and
 * applies the roaming and direction filters in the query. It applies the access and retainability
 * filters in memory, wraps each remaining row through the private constructor, and calls discard
 * on every row it fetched. The constructor maps core enums onto the public Types enums and turns
 * null or unmatched values into Unknown or UnknownError. The three enum fields are therefore never
 * null, and writeToParcel can rely on their ordinals.
 */
package ch.dorlevan.nxdroid.lib.reports;

import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.CallStatuses;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.DayCallResults;
import ch.dorlevan.nxdroid.lib.Location;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.criteria.CallReportCriteria;
import ch.dorlevan.nxdroid.lib.util.TypeConverter;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the results of a call made by the embedding application. It can
 * be moc (mobile originated call) or mtc (mobile terminated call).
 */
public class CallReport implements Parcelable
{
	private boolean                              roaming;
	private Long                                 initTimestamp;
	private Types.CallDirection                  callDirection;
	private Types.CallAccessStatus               accessStatus;
	private Types.RetainabilityStatus            retainabilityStatus;
	/**
	 * The location parts are boxed values that may be null; getLocation combines them on each
	 * call.
	 */
	private Double                               latitude;
	private Double                               longitude;
	private Double                               horizontalAccuracy;
	private Integer                              accessTime;
	private Integer                              retDuration;

	private CallReport(DayCallResults results)
	{
		this.roaming = results.getRoaming();
		this.initTimestamp = results.getInitTimestamp();

		// Only Moc and Mtc map directly; a null direction or any other core value becomes Unknown.
		CallDirection direction = results.getDirection();
		if (direction != null)
		{
			switch (direction)
			{
				case Moc:
					this.callDirection = Types.CallDirection.Moc;
					break;
				case Mtc:
					this.callDirection = Types.CallDirection.Mtc;
					break;
				default:
					this.callDirection = Types.CallDirection.Unknown;
					break;
			}
		}
		else
		{
			this.callDirection = Types.CallDirection.Unknown;
		}

		// Each core access status maps to the public value of the same name; null or an unlisted
		// value becomes UnknownError.
		CallStatuses.AccessStatus coreAccessStatus = results.getAccessStatus();
		if (coreAccessStatus != null)
		{
			switch (coreAccessStatus)
			{
				case Ok:
					this.accessStatus = Types.CallAccessStatus.Ok;
					break;
				case UnknownError:
					this.accessStatus = Types.CallAccessStatus.UnknownError;
					break;
				case Fail:
					this.accessStatus = Types.CallAccessStatus.Fail;
					break;
				case UserAbort:
					this.accessStatus = Types.CallAccessStatus.UserAbort;
					break;
				case CancelAfterNoAlerting:
					this.accessStatus = Types.CallAccessStatus.CancelAfterNoAlerting;
					break;
				case BBusy:
					this.accessStatus = Types.CallAccessStatus.BBusy;
					break;
				case IncomingMissed:
					this.accessStatus = Types.CallAccessStatus.IncomingMissed;
					break;
				case IncomingRejected:
					this.accessStatus = Types.CallAccessStatus.IncomingRejected;
					break;
				case AccessTimeout:
					this.accessStatus = Types.CallAccessStatus.AccessTimeout;
					break;
				case JobDurationExceeded:
					this.accessStatus = Types.CallAccessStatus.JobDurationExceeded;
					break;
				case NoService:
					this.accessStatus = Types.CallAccessStatus.NoService;
					break;
				default:
					this.accessStatus = Types.CallAccessStatus.UnknownError;
					break;
			}
		}
		else
		{
			this.accessStatus = Types.CallAccessStatus.UnknownError;
		}

		// Retainability follows the same scheme: each status maps to the value of the same name,
		// and null or unlisted values fall back to UnknownError.
		CallStatuses.RetainabilityStatus coreRetStatus = results.getRetStatus();
		if (coreRetStatus != null)
		{
			switch (coreRetStatus)
			{
				case Ok:
					this.retainabilityStatus = Types.RetainabilityStatus.Ok;
					break;
				case UnknownError:
					this.retainabilityStatus = Types.RetainabilityStatus.UnknownError;
					break;
				case Drop:
					this.retainabilityStatus = Types.RetainabilityStatus.Drop;
					break;
				case CancelledUser:
					this.retainabilityStatus = Types.RetainabilityStatus.CancelledUser;
					break;
				case NoAnswer:
					this.retainabilityStatus = Types.RetainabilityStatus.NoAnswer;
					break;
				case BReject:
					this.retainabilityStatus = Types.RetainabilityStatus.BReject;
					break;
				case TaskTimeout:
					this.retainabilityStatus = Types.RetainabilityStatus.TaskTimeout;
					break;
				case JobDurationExceeded:
					this.retainabilityStatus = Types.RetainabilityStatus.JobDurationExceeded;
					break;
				default:
					this.retainabilityStatus = Types.RetainabilityStatus.UnknownError;
					break;
			}
		}
		else
		{
			this.retainabilityStatus = Types.RetainabilityStatus.UnknownError;
		}

		this.latitude = results.getLatitude();
		this.longitude = results.getLongitude();
		this.horizontalAccuracy = results.getHorizontalAccuracy();

		this.accessTime = results.getAccessTime();
		this.retDuration = results.getRetDuration();
	}

	/**
	 * Shared query behind the findAll overloads. Results are limited to the current client's
	 * install ID. keepTasks here only chooses the sort direction: descending when true, ascending
	 * when false. A missing core or client yields an empty, modifiable list rather than null.
	 */
	public static List<CallReport> find(Integer limit, boolean keepTasks, CallReportCriteria criteria)
	{
		List<CallReport> callReports;

		NxCore nxCore = NxCore.getInstance();

		if (nxCore == null)
		{
			callReports = new ArrayList<>();
			return callReports;
		}

		Client currentClient = nxCore.persistence.clientRegistry.getCurrentClient();

		// without a client there can't be any call results either
		if (currentClient == null)
		{
			return new ArrayList<>();
		}

		Query query = new Query();
		Criterion<DayCallResults> criterion = nxCore.coreTasks.userReportsDaos.dayCallResult.newCriteria();
		query.addAndCondition(criterion.equalTo(DayCallResults.INSTALL_ID, currentClient.getInstallId()));

		if (keepTasks)
		{
			query.ascending = false;
		}
		else
		{
			query.ascending = true;
		}

		// The limit applies to the database query, before the in-memory status filters below, so
		// those filters can return fewer rows: a limit of 10 with 4 rows failing the access filter
		// yields 6 reports.
		if (limit != null)
		{
			query.setLimit(limit);
		}

		if (criteria != null)
		{
			if (criteria.isRoaming() != null)
			{
				query.addAndCondition(criterion.equalTo(DayCallResults.ROAMING, criteria.isRoaming()));
			}
			if (criteria.getCallDirection() != null)
			{
				// The public direction is converted to the core enum and then to its integer form,
				// because the DIRECTION condition is compared against that integer.
				CallDirection coreDirection = TypeConverter.toCoreCallDirection(criteria.getCallDirection());
				query.addAndCondition(criterion.equalTo(DayCallResults.DIRECTION, CallDirection.toInt(coreDirection)));
			}
		}

		List<DayCallResults> dayCallResults = nxCore.coreTasks.userReportsDaos.dayCallResult.find(query);

		if (criteria != null)
		{
			// Access and retainability status are filtered after the query rather than inside it,
			// so they work on the already limited list.
			if (criteria.getCallAccessStatus() != null)
			{
				// If the requested status matches no case below, v stays null and only rows whose
				// stored access status is null survive the filter.
				CallStatuses.AccessStatus v = null;

				Types.CallAccessStatus callAccessStatus = criteria.getCallAccessStatus();
				if (callAccessStatus != null) {
					switch (callAccessStatus) {
						case Ok:
							v = CallStatuses.AccessStatus.Ok;
							break;
						case UnknownError:
							v = CallStatuses.AccessStatus.UnknownError;
							break;
						case Fail:
							v = CallStatuses.AccessStatus.Fail;
							break;
						case UserAbort:
							v = CallStatuses.AccessStatus.UserAbort;
							break;
						case CancelAfterNoAlerting:
							v = CallStatuses.AccessStatus.CancelAfterNoAlerting;
							break;
						case BBusy:
							v = CallStatuses.AccessStatus.BBusy;
							break;
						case IncomingMissed:
							v = CallStatuses.AccessStatus.IncomingMissed;
							break;
						case IncomingRejected:
							v = CallStatuses.AccessStatus.IncomingRejected;
							break;
						case AccessTimeout:
							v = CallStatuses.AccessStatus.AccessTimeout;
							break;
						case JobDurationExceeded:
							v = CallStatuses.AccessStatus.JobDurationExceeded;
							break;
						case NoService:
							v = CallStatuses.AccessStatus.NoService;
							break;
					}
				}

				// Walking from the end keeps the indexes of rows not yet visited stable while rows
				// are removed. Enum constants are compared by identity, which is exact for enums.
				for (int i = dayCallResults.size() -1; i >= 0; i--)
				{
					DayCallResults result = dayCallResults.get(i);
					if (result.getAccessStatus() != v)
					{
						dayCallResults.remove(result);
						// Rows dropped by the filter are passed to discard as well, just like the
						// rows kept below.
						nxCore.coreTasks.userReportsDaos.dayCallResult.discard(result);
					}
				}				
			}

			if (criteria.getRetainabilityStatus() != null)
			{
				// As with access status, an unmatched status leaves v null, so only rows with a
				// null stored retainability status remain.
				CallStatuses.RetainabilityStatus v = null;

				Types.RetainabilityStatus retainabilityStatus = criteria.getRetainabilityStatus();
				if (retainabilityStatus != null) {
					switch (retainabilityStatus) {
						case Ok:
							v = CallStatuses.RetainabilityStatus.Ok;
							break;
						case UnknownError:
							v = CallStatuses.RetainabilityStatus.UnknownError;
							break;
						case Drop:
							v = CallStatuses.RetainabilityStatus.Drop;
							break;
						case CancelledUser:
							v = CallStatuses.RetainabilityStatus.CancelledUser;
							break;
						case NoAnswer:
							v = CallStatuses.RetainabilityStatus.NoAnswer;
							break;
						case BReject:
							v = CallStatuses.RetainabilityStatus.BReject;
							break;
						case TaskTimeout:
							v = CallStatuses.RetainabilityStatus.TaskTimeout;
							break;
						case JobDurationExceeded:
							v = CallStatuses.RetainabilityStatus.JobDurationExceeded;
							break;
					}
				}

				for (int i = dayCallResults.size() -1; i >= 0; i--)
				{
					DayCallResults result = dayCallResults.get(i);
					if (result.getRetStatus() != v)
					{
						dayCallResults.remove(result);
						nxCore.coreTasks.userReportsDaos.dayCallResult.discard(result);
					}
				}
			}
		}

		// Each kept row is converted first and only then passed to discard, so the report already
		// holds the values read through the getters.
		callReports = new ArrayList<>();
		for (DayCallResults results : dayCallResults)
		{
			callReports.add(new CallReport(results));
			nxCore.coreTasks.userReportsDaos.dayCallResult.discard(results);
		}
		return callReports;
	}

	/**
	 * Fetches all call results.
	 * @return A list of CallReport objects representing all stored call results.
	 * @see #findAll(int)
	 * @see #findAll(int, boolean)
	 */
	public static List<CallReport> findAll()
	{
		// No limit, keepTasks true and no criteria: every row for the current client, in
		// descending order.
		return find(null, true, null);
	}

	/**
	 * Fetches a specified amount of call results.
	 * @param first The max amount call results.
	 * @return A list of CallReport objects representing a specified amount of call results.
	 * @see #findAll()
	 * @see #findAll(int, boolean)
	 */
	public static List<CallReport> findAll(int first)
	{
		// Same as findAll(), but the value is passed to the query unchanged as its limit.
		return find(first, true, null);
	}

	/**
	 * Fetches a specified amount of call results which can optionally be deleted.
	 * @param first The max amount call results.
	 * @param keepTasks If true, the fetched objects will not be deleted,
	 *                  otherwise, they will.
	 * @return A list of CallReport objects representing a specified amount of call results.
	 * @see #findAll()
	 * @see #findAll(int)
	 */
	public static List<CallReport> findAll(int first, boolean keepTasks)
	{
		// keepTasks is forwarded to find, where it only selects ascending or descending order.
		return find(first, keepTasks, null);
	}

	@Override
	public int describeContents()
	{
		// Zero signals that the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * Returns the access status
	 * @return The access status
	 */
	public Types.CallAccessStatus getAccessStatus()
	{
		return accessStatus;
	}

	/**
	 * Returns the access time
	 * @return The access time
	 */
	public Integer getAccessTime()
	{
		return accessTime;
	}

	/**
	 * Returns the call direction
	 * @return The call direction
	 */
	public Types.CallDirection getCallDirection()
	{
		return callDirection;
	}

	/**
	 * Returns the location
	 * @return The location
	 */
	public Location getLocation()
	{
		// A new Location is built on every call from the three stored coordinates, any of which
		// may be null.
		return new Location(latitude, longitude, horizontalAccuracy);
	}

	/**
	 * Returns the retainability status.
	 * @return The retainability status.
	 */
	public Types.RetainabilityStatus getRetainabilityStatus()
	{
		return retainabilityStatus;
	}

	/**
	 * Returns the retainability duration.
	 * @return The retainability duration.
	 */
	public Integer getRetainatibilityDuration()
	{
		return retDuration;
	}

	/**
	 * Gets the timestamp of the call.
	 * @return The timestamp of the call.
	 */
	public Long getTimestamp()
	{
		return initTimestamp;
	}

	/**
	 * Gets a value indicating if the call was made in roaming mode.
	 * @return True if the call was made in roaming mode, false otherwise.
	 */
	public boolean wasInRoaming()
	{
		return roaming;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Roaming is written as a boxed Byte so that the reader can cast readValue back to Byte
		// and compare it with 1.
		dest.writeValue((byte) (roaming ? 1 : 0));
		dest.writeValue(initTimestamp);
		// Enums travel as ordinals, so the order of constants in each Types enum must be the same
		// for writer and reader; reordering them would decode to different values. The
		// constructors never leave these fields null, so ordinal() cannot fail.
		dest.writeValue(callDirection.ordinal());
		dest.writeValue(accessStatus.ordinal());
		dest.writeValue(retainabilityStatus.ordinal());
		// writeValue accepts null boxed values, so missing coordinates and durations survive the
		// round trip as null.
		dest.writeValue(latitude);
		dest.writeValue(longitude);
		dest.writeValue(horizontalAccuracy);
		dest.writeValue(accessTime);
		dest.writeValue(retDuration);
	}

	/**
	 * Parcelable requires this public static CREATOR field; Android uses it to rebuild instances
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<CallReport> CREATOR = new Parcelable.Creator<CallReport>()
	{
		@Override
		public CallReport createFromParcel(Parcel in)
		{
			return new CallReport(in);
		}

		@Override
		public CallReport[] newArray(int size)
		{
			return new CallReport[size];
		}
	};

	/**
	 * Reads the values in the order writeToParcel wrote them.
	 */
	private CallReport(Parcel in)
	{
		// This class's loader is passed to readValue, which needs a loader only for custom types;
		// every value read here is a boxed primitive.
		ClassLoader loader = CallReport.class.getClassLoader();
		// Null here would throw on unboxing, but writeToParcel always writes a Byte, so the value
		// is 0 or 1.
		this.roaming = ((Byte) in.readValue(loader)) == 1;
		this.initTimestamp = (Long) in.readValue(loader);
		// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException, which happens
		// only if writer and reader disagree on the enum.
		this.callDirection = Types.CallDirection.values()[(Integer) in.readValue(loader)];
		this.accessStatus = Types.CallAccessStatus.values()[(Integer) in.readValue(loader)];
		this.retainabilityStatus = Types.RetainabilityStatus.values()[(Integer) in.readValue(loader)];
		this.latitude = (Double) in.readValue(loader);
		this.longitude = (Double) in.readValue(loader);
		this.horizontalAccuracy = (Double) in.readValue(loader);
		this.accessTime = (Integer) in.readValue(loader);
		this.retDuration = (Integer) in.readValue(loader);
	}
}
