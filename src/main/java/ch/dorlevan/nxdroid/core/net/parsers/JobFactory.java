/*
 * Turns a job list entry plus its details text into a stored Job. The core spec parser reads the
 * details into a TestSpec, and the spec's technology is then overwritten with the license from the
 * list entry. The job counts as passive only when every test type is MOCall or MTCall. The job
 * store creates the record from values of both the spec and the entry.
 */
package ch.dorlevan.nxdroid.core.net.parsers;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;
import ch.dorlevan.nxdroid.core.model.ServiceType;
import ch.dorlevan.nxdroid.core.net.JobInfo;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Job;

public final class JobFactory
{
    private NxCore core = NxCore.getInstance();

    public JobFactory()
    {
    }

    public Job buildJob(final Client client, final JobInfo jobInfo, final String jobDetails)
    {
        final TestSpec job = core.services.jobServices.specParser.parse(jobDetails);
        job.technology = jobInfo.license;

        // An empty test type list leaves isPassive true; types MOCall and MTCall give true, and
        // adding any other type gives false.
        boolean isPassive = true;
        for (final ServiceType testType : job.getTestTypes())
        {
            if (testType != ServiceType.MOCall && testType != ServiceType.MTCall)
            {
                isPassive = false;
                break;
            }
        }

        return core.persistence.jobStore.createJob(client, job.technology, jobInfo.id, job.testName, job.triggerConditions, jobInfo.lastUpdate, job.startPassiveSession, jobDetails, isPassive);
    }
}
