package ch.dorlevan.nxdroid.lib.test;

import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;

/**
 * The test job that is running and the cycle it is in. A null cycle counts as 0, as in
 * RunningTask.
 */
public class RunningJob
{
  private final Job job;
  private final Integer currentCycle;

  RunningJob(TestSpec paramTestSpec, Integer paramInteger)
  {
    this.job = new Job(paramTestSpec);
    this.currentCycle = paramInteger == null ? Integer.valueOf(0) : paramInteger;
  }

  public Job getJob()
  {
    return this.job;
  }

  public Integer getCurrentCycle()
  {
    return this.currentCycle;
  }
}
