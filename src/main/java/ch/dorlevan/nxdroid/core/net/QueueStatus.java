/*
 * Two boxed counters filled from a server queue status reply; both start as null.
 */
package ch.dorlevan.nxdroid.core.net;

public final class QueueStatus
{
    public Integer securedMsgCount;
    public Integer expectedMsgIdInQueue;
    
    public QueueStatus()
    {
    }
}
