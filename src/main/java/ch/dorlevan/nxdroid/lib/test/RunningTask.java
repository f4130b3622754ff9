/*
 * Holds a snapshot of a running task: the current cycle number, the current task index and a Task
 * built once from a job spec and a loop spec.
 */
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
   * A null cycle or task index is stored as 0, so both getters never return null.
   */
  RunningTask(JobSpec paramJobSpec, LoopSpec paramLoopSpec, Integer cycle, Integer taskIndex)
  {
    if (cycle == null) {
      cycle = Integer.valueOf(0);
    }
    this.currentCycle = cycle;
    // cycle is reused to hold the task index.
    cycle = taskIndex;
    if (taskIndex == null) {
      cycle = Integer.valueOf(0);
    }
    this.currentTask = cycle;
    // The Task is created once here, and getTask returns that same instance on every call.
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
