/*
 * Represents one stored user feedback entry as a read-only value that can cross process boundaries
 * as a Parcelable. The static find method queries feedback entities for the current client through
 * the core's feedback DAO. It converts each entity into a report and then hands the entity to the
 * DAO's discard. The findAll overloads are shortcuts for find with no criteria. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must be
 * changed together.
 */
package ch.dorlevan.nxdroid.lib.reports;

import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.event.FeedbackEvent;
import ch.dorlevan.nxdroid.core.event.FeedbackEventType;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.FeedbackReport;
import ch.dorlevan.nxdroid.lib.Location;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.criteria.UserFeedbackReportCriteria;
import ch.dorlevan.nxdroid.lib.util.TypeConverter;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;

import java.util.ArrayList;
import java.util.List;

public final class UserFeedbackReport
  implements Parcelable
{
  public static final Parcelable.Creator<UserFeedbackReport> CREATOR = new Parcelable.Creator() {
    // The byte argument is ignored and only selects the package-visible constructor, which
    // delegates to the private Parcel constructor.
    public final Object createFromParcel(Parcel paramAnonymousParcel) {
      return new UserFeedbackReport(paramAnonymousParcel, (byte)0);
    }
    
    public final Object[] newArray(int paramAnonymousInt) {
      return new UserFeedbackReport[paramAnonymousInt];
    }
  };
  private final Types.UserFeedbackCategory userFeedbackCategory;
  private final Types.UserFeedbackType userFeedbackType;
  private final Double latitude;
  private final Double longitude;
  private final Double horizontalAccuracy;
  private final Long timestamp;
  private final String description;
  
  private UserFeedbackReport(Parcel paramParcel)
  {
    // The type and category travel as enum ordinals, so reordering either Types enum changes how
    // parcels already written are read back.
    this.userFeedbackType = Types.UserFeedbackType.values()[((Integer)paramParcel.readValue(Integer.class.getClassLoader()))];
    this.userFeedbackCategory = Types.UserFeedbackCategory.values()[((Integer)paramParcel.readValue(Integer.class.getClassLoader()))];
    this.latitude = ((Double)paramParcel.readValue(Double.class.getClassLoader()));
    this.longitude = ((Double)paramParcel.readValue(Double.class.getClassLoader()));
    this.horizontalAccuracy = ((Double)paramParcel.readValue(Double.class.getClassLoader()));
    this.timestamp = ((Long)paramParcel.readValue(Long.class.getClassLoader()));
    this.description = ((String)paramParcel.readValue(String.class.getClassLoader()));
  }
  
  UserFeedbackReport(Parcel paramParcel, byte paramByte)
  {
    this(paramParcel);
  }
  
  private UserFeedbackReport(FeedbackReport paramFeedbackReport)
  {
    // A missing feedback event code is passed to the converter as null rather than being looked up
    // with fromCode.
    this.userFeedbackType = TypeConverter.toUserFeedbackType(paramFeedbackReport.getFeedbackEvent() == null ? null : FeedbackEventType.fromCode(paramFeedbackReport.getFeedbackEvent()));
    this.userFeedbackCategory = TypeConverter.toUserFeedbackCategory(paramFeedbackReport.getFeedbackType());
    this.latitude = paramFeedbackReport.getLatitude();
    this.longitude = paramFeedbackReport.getLongitude();
    this.horizontalAccuracy = paramFeedbackReport.getHorizontalAccuracy();
    // The entity keeps the timestamp as a string. Long.parseLong throws NumberFormatException if
    // it is null or not a plain decimal number.
    this.timestamp = Long.valueOf(Long.parseLong(paramFeedbackReport.getTimestamp()));
    this.description = paramFeedbackReport.getDescription();
  }
  
  /**
   * Returns an empty list when no core instance exists or no client is registered. Otherwise the
   * query always filters on the current client's install ID, and adds type and category filters
   * only when the criteria set them. A null limit leaves the result size unbounded.
   */
  public static List<UserFeedbackReport> find(Integer paramInteger, boolean paramBoolean, UserFeedbackReportCriteria paramUserFeedbackReportCriteria)
  {
    List<UserFeedbackReport> localList;
    NxCore localNxCore = NxCore.getInstance();
    if (localNxCore == null) {
      localList = new ArrayList<>();
    } else {
      Client localClient = localNxCore.persistence.clientRegistry.getCurrentClient();
      if (localClient == null)
      {
        localList = new ArrayList<>();
      }
      else
      {
        Query localQuery = new Query();
        // The same Criterion builds every condition, and each condition is ANDed onto the query.
        Criterion<FeedbackReport> localCriterion = localNxCore.coreTasks.userReportsDaos.feedback.newCriteria();
        localQuery.addAndCondition(localCriterion.equalTo(FeedbackReport.INSTALL_ID, localClient.getInstallId()));
        if (paramUserFeedbackReportCriteria != null)
        {
          if (paramUserFeedbackReportCriteria.getType() != null)
          {
            FeedbackEventType localFeedbackEventType = TypeConverter.toCoreFeedbackEvent(paramUserFeedbackReportCriteria.getType());
            // The public feedback type is converted to the core event enum, then to the integer
            // code stored in the FEEDBACK_EVENT column.
            localQuery.addAndCondition(localCriterion.equalTo(FeedbackReport.FEEDBACK_EVENT, Integer.valueOf(FeedbackEventType.toCode(localFeedbackEventType))));
          }
          if (paramUserFeedbackReportCriteria.getCategory() != null) {
            Types.UserFeedbackCategory localCategory = paramUserFeedbackReportCriteria.getCategory();
            int categoryCode;
            if (localCategory != null) {
              // Data maps to NETWORK and Voice to FEEDBACK, the inverse of
              // TypeConverter.toUserFeedbackCategory. Any other value becomes 0, which is still
              // passed through normalize below.
              switch (localCategory) {
                case Data:
                  categoryCode = FeedbackEvent.EventCategory.NETWORK;
                  break;
                case Voice:
                  categoryCode = FeedbackEvent.EventCategory.FEEDBACK;
                  break;
                default:
                  categoryCode = 0;
                  break;
              }
            } else {
              categoryCode = 0;
            }
            localQuery.addAndCondition(localCriterion.equalTo(FeedbackReport.FEEDBACK_TYPE, Integer.valueOf(FeedbackEvent.EventCategory.normalize(categoryCode))));
          }
        }
        // The flag is stored inverted. The findAll overloads without it pass true, so their query
        // runs with ascending set to false.
        localQuery.ascending = !paramBoolean;
        if (paramInteger != null) {
          localQuery.setLimit(paramInteger.intValue());
        }
        // Each entity is copied into a UserFeedbackReport before it is passed to discard, so the
        // report never depends on the entity afterwards.
        List<FeedbackReport> localReports = localNxCore.coreTasks.userReportsDaos.feedback.find(localQuery);
        localList = new ArrayList<>();
        for (FeedbackReport localFeedbackReport : localReports)
        {
          localList.add(new UserFeedbackReport(localFeedbackReport));
          localNxCore.coreTasks.userReportsDaos.feedback.discard(localFeedbackReport);
        }
      }
    }
    return localList;
  }
  
  /**
   * Passes no limit and no criteria, and true for the flag, which makes the query run with
   * ascending set to false.
   */
  public static List<UserFeedbackReport> findAll()
  {
    return find(null, true, null);
  }
  
  public static List<UserFeedbackReport> findAll(int paramInt)
  {
    return find(Integer.valueOf(paramInt), true, null);
  }
  
  public static List<UserFeedbackReport> findAll(int paramInt, boolean paramBoolean)
  {
    return find(Integer.valueOf(paramInt), paramBoolean, null);
  }
  
  public final int describeContents()
  {
    return 0;
  }
  
  public final String getDescription()
  {
    return this.description;
  }
  
  /**
   * A new Location is built on every call from the three stored Doubles, any of which may be null.
   */
  public final Location getLocation()
  {
    return new Location(this.latitude, this.longitude, this.horizontalAccuracy);
  }
  
  public final Long getTimestamp()
  {
    return this.timestamp;
  }
  
  public final Types.UserFeedbackCategory getUserFeedbackCategory()
  {
    return this.userFeedbackCategory;
  }
  
  public final Types.UserFeedbackType getUserFeedbackType()
  {
    return this.userFeedbackType;
  }
  
  /**
   * The type and category are written as ordinals, so both must be non-null when the report is
   * parceled.
   */
  public final void writeToParcel(Parcel paramParcel, int paramInt)
  {
    paramParcel.writeValue(Integer.valueOf(this.userFeedbackType.ordinal()));
    paramParcel.writeValue(Integer.valueOf(this.userFeedbackCategory.ordinal()));
    paramParcel.writeValue(this.latitude);
    paramParcel.writeValue(this.longitude);
    paramParcel.writeValue(this.horizontalAccuracy);
    paramParcel.writeValue(this.timestamp);
    paramParcel.writeValue(this.description);
  }
}
