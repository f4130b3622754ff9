/*
 * Exposes the constructors of RunningJob and RunningTask through static methods. RunningTask's
 * constructor is package-private, so this class is how code outside the package creates one.
 */
package ch.dorlevan.nxdroid.lib.test;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;

public final class RunningFactory
{
  public static RunningJob createRunningJob(TestSpec paramTestSpec, Integer paramInteger)
  {
    return new RunningJob(paramTestSpec, paramInteger);
  }
  
  public static RunningTask createRunningTask(JobSpec paramJobSpec, LoopSpec paramLoopSpec, Integer cycle, Integer taskIndex)
  {
    return new RunningTask(paramJobSpec, paramLoopSpec, cycle, taskIndex);
  }
}
