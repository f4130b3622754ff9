/*
 * Mutable holder for one job list entry that ResponseParser fills field by field from a server
 * reply.
 */
package ch.dorlevan.nxdroid.core.net;

import ch.dorlevan.nxdroid.core.model.License2;

public final class JobInfo
{
    public int id;
    public String lastUpdate;
    public License2 license;
    public String jobDetailsUrl;
    
    public JobInfo()
    {
    }
}
