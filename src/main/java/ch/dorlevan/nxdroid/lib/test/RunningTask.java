package ch.dorlevan.nxdroid.lib.test;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.lib.test.spec.Task;
import ch.dorlevan.nxdroid.lib.test.spec.TaskFactory;

public class RunningTask
{
  private Integer currentCycle;
  private Integer currentTask;
  private Task task;
  
  /**
   * A null cycle or task index defaults to 0. The Task is created once, here.
   */
  RunningTask(JobSpec paramJobSpec, LoopSpec paramLoopSpec, Integer paramInteger1, Integer paramInteger2)
  {
    if (paramInteger1 == null) {
      paramInteger1 = Integer.valueOf(0);
    }
    this.currentCycle = paramInteger1;
    // paramInteger1 is reused to hold the task index.
    paramInteger1 = paramInteger2;
    if (paramInteger2 == null) {
      paramInteger1 = Integer.valueOf(0);
    }
    this.currentTask = paramInteger1;
    this.task = TaskFactory.createTask(paramJobSpec, paramLoopSpec);
  }
  
  public Integer getCurrentCycle()
  {
    return this.currentCycle;
  }
  
  public Integer getCurrentTask()
  {
    return this.currentTask;
  }
  
  public Task getTask()
  {
    return this.task;
  }
}
