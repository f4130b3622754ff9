package ch.dorlevan.nxdroid.core.persistence.cache;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.JobRandom;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;

import java.util.List;

public final class JobRandomStore {
    private NxCore core = NxCore.getInstance();

    /**
     * Returns the first row matching installId and jobId, or null. Every loaded row is discarded
     * from the store before returning.
     */
    public final JobRandom findJobRandom(String installId, int jobId) {
        Query query = new Query();
        query.ascending = false;
        Criterion<JobRandom> criterion = this.core.dataStore.repository.jobRandom.newCriteria();
        query.addAndCondition(criterion.equalTo(JobRandom.INSTALL_ID, installId));
        query.addAndCondition(criterion.equalTo(JobRandom.JOB_ID, jobId));
        List<JobRandom> randoms = this.core.dataStore.repository.jobRandom.find(query);
        JobRandom jobRandom = !randoms.isEmpty() ? randoms.get(0) : null;
        for (JobRandom random : randoms) {
            this.core.dataStore.repository.jobRandom.discard(random);
        }

        return jobRandom;
    }

    /**
     * Upsert: a null lastExecution or nextExecution keeps the stored value. A new entity gets
     * installId and jobId set only on creation.
     */
    public final JobRandom saveJobRandom(String installId, int jobId, Long lastExecution, Long nextExecution) {
        JobRandom entity = findJobRandom(installId, jobId);
        if (entity == null) {
            entity = this.core.dataStore.repository.jobRandom.createEntity();
            entity.setInstallId(installId);
            entity.setJobId(jobId);
        }

        if (lastExecution != null) {
            entity.setLastExecution(lastExecution);
        }
        if (nextExecution != null) {
            entity.setNextExecution(nextExecution);
        }
        // Cache writes lock jobRandoms.
        synchronized (this.core.dataStore.repository) {
            this.core.dataStore.repository.jobRandom.cache(entity);
        }
        return entity;
    }

    public final void clearJobRandoms() {
        for (JobRandom entity : this.core.dataStore.repository.jobRandom.findAll()) {
            this.core.dataStore.repository.jobRandom.deleteById(entity);
        }
    }

}
