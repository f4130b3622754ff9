/*
 * Mutable description of one packet, which RequestSender.sendPacket formats into the body of its
 * queue request; a null sessionType or license is sent as an empty field.
 */
package ch.dorlevan.nxdroid.core.net;

import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.TriggerType;

public final class PacketInfo
{	
    public int packetId;
    public boolean recoverable;
    public JobTrigger sessionType;
    public String sessionTypeName;
    public String sessionTriggerName;
    public TriggerType partTrigger;
    public License2 license;
    
    public PacketInfo()
    {
    }
}
