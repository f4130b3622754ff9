/*
 * Describes one test job as a Parcelable value built from a TestSpec. The constructor copies the
 * scalar settings and the specs of the spec's next group. It then derives a JobType by comparing
 * the service types of those specs. getTaskList turns each kept spec into a Task through
 * TaskFactory. Parceling carries only the scalar fields and the type, so a Job read back from a
 * Parcel has no task specs.
 */
package ch.dorlevan.nxdroid.lib.test;

import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.ServiceType;
import ch.dorlevan.nxdroid.lib.test.spec.Task;
import ch.dorlevan.nxdroid.lib.test.spec.TaskFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class Job
  implements Parcelable
{
  public static final Parcelable.Creator<Job> CREATOR = new Parcelable.Creator() {
    public final Object createFromParcel(Parcel paramAnonymousParcel)
    {
      return new Job(paramAnonymousParcel, (byte)0);
    }
    
    public final Object[] newArray(int paramAnonymousInt)
    {
      return new Job[paramAnonymousInt];
    }
  };
  private final String name;
  private final Integer jobId;
  private final Integer numberOfCycles;
  private final Integer jobTimeout;
  private final boolean oneButtonTest;
  private final Integer timeBetweenCycles;
  private final String trigger;
  private final JobType type;
  /**
   * Not written to the Parcel, so it stays null in a Job created from a Parcel.
   */
  private List<JobSpec> taskSpecs;
  
  private Job(Parcel paramParcel)
  {
    this.name = ((String)paramParcel.readValue(String.class.getClassLoader()));
    this.jobId = ((Integer)paramParcel.readValue(Integer.class.getClassLoader()));
    this.numberOfCycles = ((Integer)paramParcel.readValue(Integer.class.getClassLoader()));
    this.jobTimeout = ((Integer)paramParcel.readValue(Integer.class.getClassLoader()));
    // The boolean travels as a Byte of 1 or 0. Any other byte value reads back as false.
    this.oneButtonTest = ((Byte)paramParcel.readValue(Byte.class.getClassLoader())).byteValue() == 1;
    this.timeBetweenCycles = ((Integer)paramParcel.readValue(Integer.class.getClassLoader()));
    this.trigger = ((String)paramParcel.readValue(String.class.getClassLoader()));
    JobType localObject;
    try
    {
      // The type is parceled by name, so an unknown name falls back to UNKNOWN, and reordering
      // JobType does not affect parcels.
      localObject = JobType.valueOf(paramParcel.readString());
    }
    catch (IllegalArgumentException localIllegalArgumentException)
    {
      localObject = JobType.UNKNOWN;
    }
    this.type = localObject;
  }
  
  Job(Parcel paramParcel, byte paramByte)
  {
    this(paramParcel);
  }
  
  public Job(TestSpec paramTestSpec)
  {
    this.name = paramTestSpec.testName;
    this.jobId = paramTestSpec.testId;
    this.numberOfCycles = paramTestSpec.loopSpec.repetitions;
    this.jobTimeout = paramTestSpec.timeout;
    boolean bool;
    // One-button tests are exactly those whose technology is License2.QoE.
    if (paramTestSpec.technology == License2.QoE) {
      bool = true;
    } else {
      bool = false;
    }
    this.oneButtonTest = bool;
    this.timeBetweenCycles = paramTestSpec.loopSpec.timeBetweenRepetitions;
    this.trigger = paramTestSpec.triggerConditions;
    this.taskSpecs = new ArrayList<>();
    // Only the specs of the group returned by getNextGroupSpec are kept.
    for (JobSpec localJobSpec : paramTestSpec.getNextGroupSpec().specs)
    {
      this.taskSpecs.add(localJobSpec);
    }
    this.type = resolveJobType(this.taskSpecs);
  }
  
  /**
   * An empty list gives EMPTY. For each spec, the last recognized test type overwrites the
   * candidate, so a spec listing Ftp then Ping counts as PING_ONLY. Types matched by default keep
   * the previous value, possibly from an earlier spec. Specs [Ftp] and [Ftp] give FTP_ONLY, while
   * [Ftp] then [Ping] returns COMPLEX at the second spec. If no spec yields a type, the result is
   * UNKNOWN.
   */
  private static JobType resolveJobType(List<JobSpec> paramList)
  {
    JobType localJobType;
    if (paramList.size() != 0)
    {
      Iterator<JobSpec> localIterator = paramList.iterator();
      JobType localServiceJobType = null;
      localJobType = null;
      while (localIterator.hasNext())
      {
        for (ServiceType localServiceType : localIterator.next().getTestTypes())
        {
          switch (localServiceType)
          {
          case Ftp: 
            localServiceJobType = JobType.FTP_ONLY;
            break;
          case Ping: 
            localServiceJobType = JobType.PING_ONLY;
            break;
          case Http: 
          // Plain HTTP and HTTP streams both count as HTTP_ONLY, so mixing them does not make the
          // job COMPLEX.
          case HttpStreams: 
            localServiceJobType = JobType.HTTP_ONLY;
            break;
          case Browsing: 
            localServiceJobType = JobType.BROWSER_ONLY;
            break;
          case MOCall: 
            localServiceJobType = JobType.MOCALL_ONLY;
            break;
          case MTCall: 
            localServiceJobType = JobType.MTCALL_ONLY;
            break;
          case VideoStreaming: 
            localServiceJobType = JobType.VIDEOSTREAMING_ONLY;
            break;
          case SmsA: 
            localServiceJobType = JobType.SMS_ONLY;
            break;
          case Udp: 
            localServiceJobType = JobType.UDP_ONLY;
            break;
          case Unknown: 
            localServiceJobType = JobType.UNKNOWN;
            break;
          default: 
            break;
          }
        }
        // Tasks of differing service types make the job complex
        if ((localJobType != null) && (localServiceJobType != null) && (localServiceJobType != localJobType)) {
          return JobType.COMPLEX;
        }
        localJobType = localServiceJobType;
      }
      if (localJobType == null) {
        localJobType = JobType.UNKNOWN;
      }
      return localJobType;
    }
    localJobType = JobType.EMPTY;
    return localJobType;
  }
  
  public final int describeContents()
  {
    return 0;
  }
  
  public final Integer getJobId()
  {
    return this.jobId;
  }
  
  public final Integer getJobTimeout()
  {
    return this.jobTimeout;
  }
  
  public final String getName()
  {
    return this.name;
  }
  
  public final Integer getNumberOfCycles()
  {
    return this.numberOfCycles;
  }
  
  /**
   * Builds a new LinkedList on each call, with one Task per kept spec, created from that spec's
   * next loop spec.
   */
  public final List<Task> getTaskList()
  {
    LinkedList localLinkedList = new LinkedList();
    Iterator localIterator = this.taskSpecs.iterator();
    while (localIterator.hasNext())
    {
      JobSpec localJobSpec = (JobSpec)localIterator.next();
      LoopSpec localLoopSpec = localJobSpec.getNextLoopSpec();
      localLinkedList.add(TaskFactory.createTask(localLoopSpec.task, localLoopSpec));
    }
    return localLinkedList;
  }
  
  public final Integer getTimeBetweenCycles()
  {
    return this.timeBetweenCycles;
  }
  
  public final String getTrigger()
  {
    return this.trigger;
  }
  
  public final JobType getType()
  {
    return this.type;
  }
  
  public final boolean isOneButtonTest()
  {
    return this.oneButtonTest;
  }
  
  public final void writeToParcel(Parcel paramParcel, int paramInt)
  {
    paramParcel.writeValue(this.name);
    paramParcel.writeValue(this.jobId);
    paramParcel.writeValue(this.numberOfCycles);
    paramParcel.writeValue(this.jobTimeout);
    paramParcel.writeValue(Byte.valueOf((byte)(this.oneButtonTest ? 1 : 0)));
    paramParcel.writeValue(this.timeBetweenCycles);
    paramParcel.writeValue(this.trigger);
    // Written with writeString rather than writeValue, matching the readString in the Parcel
    // constructor.
    paramParcel.writeString(this.type.name());
  }
  
  public static enum JobType
  {
    EMPTY,
    FTP_ONLY,
    PING_ONLY,
    HTTP_ONLY,
    BROWSER_ONLY,
    MOCALL_ONLY,
    MTCALL_ONLY,
    VIDEOSTREAMING_ONLY,
    COMPLEX,
    UNKNOWN,
    SMS_ONLY,
    UDP_ONLY
  }
}
