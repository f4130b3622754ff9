/*
 * Holds a last and a next execution value for each job, keyed by install id and job id together.
 * Every accessor passes one of the public marker objects to the inherited get or set without
 * conversion.
 */
package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class JobRandom extends Entity {
	
	/**
	 * These markers are public, unlike in Job, so other code can name these columns directly when
	 * it goes through the entity base.
	 */
	@Column(primaryKey = true, name = "install_id", type = Column.Type.String)
	public final static Object INSTALL_ID = new Object();

	@Column(primaryKey = true, name = "job_id", type = Column.Type.Integer)
	public final static Object JOB_ID = new Object();
	
	@Column(name = "last_execution", type = Column.Type.Long)
	public final static Object LAST_EXECUTION = new Object();
	
	@Column(name = "next_execution", type = Column.Type.Long)
	public final static Object NEXT_EXECUTION = new Object();
	
	public String getInstallId() {
        return (String)this.get(INSTALL_ID);
    }
	
	public Integer getJobId() {
		return (Integer)this.get(JOB_ID);
	}
	
	public Long getLastExecution(){
		return (Long)this.get(LAST_EXECUTION);
	}

	public Long getNextExecution(){
		return (Long)this.get(NEXT_EXECUTION);
	}
	
	public void setInstallId(String value) {
        this.set(INSTALL_ID, value);
    }

	public void setJobId(Integer value) {
        this.set(JOB_ID, value);
    }
	
	public void setLastExecution(Long value) {
		this.set(LAST_EXECUTION, value);
	}
	
	public void setNextExecution(Long value) {
		this.set(NEXT_EXECUTION, value);
	}
}
