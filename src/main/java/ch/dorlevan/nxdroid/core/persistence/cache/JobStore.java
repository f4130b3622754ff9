package ch.dorlevan.nxdroid.core.persistence.cache;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Job;

import java.util.LinkedList;
import java.util.List;

/**
 * Job entities of client installs in persistenceStore.jobs. Writes lock persistenceStore, the same
 * monitor used by the other stores.
 */
public final class JobStore {

    private NxCore core = NxCore.getInstance();

    /**
     * Returns null when services are unavailable, there is no current client, no job matches, or
     * lookup or parsing throws; exceptions are swallowed. The spec's technology comes from the job
     * license.
     */
    public final TestSpec loadJobDocument(int jobId) {
        TestSpec testSpec = null;
        if (this.core.services != null) {
            try {
                Client client = core.persistence.clientRegistry.getCurrentClient();
                if (client != null) {
                    Job job = findJob(client.getInstallId(), jobId);
                    if (job != null) {
                        testSpec = this.core.services.jobServices.specParser.parse(job.getXmlDocument());
                        testSpec.technology = job.getLicense();
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return testSpec;
    }

    /**
     * The `timestamp` argument is the server's lastUpdate of the job.
     */
    public final Job createJob(Client client, License2 license, int jobId, String name, String trigger, String timestamp, boolean permissionToUpload, String jobXml, boolean onlyCallTask) {
        Job entity = this.core.persistenceStore.jobs.createEntity();
        entity.setInstallId(client.getInstallId());
        entity.setJobId(jobId);
        entity.setName(name);
        entity.setTrigger(trigger);
        entity.setTimestamp(timestamp);
        entity.setXmlDocument(jobXml);
        entity.setLicense(license);
        entity.setOnlyCallTask(onlyCallTask);
        entity.setPermissionToUpload(permissionToUpload);
        synchronized (this.core.persistenceStore) {
            this.core.persistenceStore.jobs.cache(entity);
        }
        return entity;
    }

    /**
     * Query by example: a throwaway entity carrying installId and jobId acts as the filter and is
     * discarded afterwards. Returns the first match, or null.
     */
    public final Job findJob(String installId, int jobId) {
        LinkedList<Job> result = new LinkedList<>();
        Job initializer = this.core.persistenceStore.jobs.createEntity();
        initializer.setInstallId(installId);
        initializer.setJobId(jobId);
        List<Job> jobs = this.core.persistenceStore.jobs.findReferences(initializer);
        this.core.persistenceStore.jobs.discard(initializer);

        return jobs.size() > 0 ? jobs.get(0) : null;
    }

    public final List<Job> listJobs() {
        return listJobsForClient(this.core.persistence.clientRegistry.getCurrentClient());
    }

    /**
     * A null client yields an empty list; setRelated fills `result` with the client's jobs.
     */
    public final List<Job> listJobsForClient(Client client) {
        LinkedList<Job> result = new LinkedList<>();
        if (client != null) {
            Job initializer = this.core.persistenceStore.jobs.createEntity();
            initializer.setInstallId(client.getInstallId());
            this.core.persistenceStore.jobs.setRelated(initializer, result);
            this.core.persistenceStore.jobs.discard(initializer);
        }
        return result;
    }

    public final void deleteJob(Job job) {
        synchronized (this.core.persistenceStore) {
            this.core.persistenceStore.jobs.deleteById(job);
        }
    }

    /**
     * Returns false when there is no client or job, or on any exception. The found job is
     * discarded after its flag is read.
     */
    public final boolean isOnlyCallTask(int jobId) {
        boolean result = false;
        try {
            Client client = this.core.persistence.clientRegistry.getCurrentClient();
            if (client != null) {
                Job job = findJob(client.getInstallId(), jobId);
                if (job != null) {
                    result = job.getOnlyCallTask();
                    this.core.persistenceStore.jobs.discard(job);
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }
}
