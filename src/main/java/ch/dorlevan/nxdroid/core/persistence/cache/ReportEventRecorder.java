/*
 * Stores device report events as ReportEvent entities for the current client and returns them as a
 * list. Each record method runs inside a lock on core.persistenceStore. If no current client
 * exists, it returns null and stores nothing. Otherwise it creates an entity, marks it unread,
 * stamps it with the client's user id and the event's adjusted time, copies event-specific fields,
 * caches it, then calls trimOldEvents to cap the store. getEvents uses the same lock to read the
 * current user's events back in descending query order.
 */
package ch.dorlevan.nxdroid.core.persistence.cache;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.event.CallEventData;
import ch.dorlevan.nxdroid.core.event.DataSessionEventData;
import ch.dorlevan.nxdroid.core.event.EventBase;
import ch.dorlevan.nxdroid.core.event.GeneralEvent;
import ch.dorlevan.nxdroid.core.event.OperatorEventData;
import ch.dorlevan.nxdroid.core.event.PdpEvent;
import ch.dorlevan.nxdroid.core.model.EventType;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportEvent;
import ch.dorlevan.persistence.Query;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class ReportEventRecorder {
	
    //Max events that are stored in Persistence
    public static final int MAX_EVENTS = 30;
    
    
    /**
     * Every method reaches the store and client registry through this instance, and all of them
     * lock on its persistenceStore, so record, trim and read calls never interleave.
     */
    public NxCore core = NxCore.getInstance();
    
    // Looks up the value of a "name=value" entry
    private static String findValue(String name, List<String> tuples) {
        String result = null;

        for (String tuple : tuples) {
            // split takes a regular expression, and only the part after the first "=" is kept:
            // "DATA_ENABLED=true" gives "true", while "A=b=c" gives "b".
            String[] split = tuple.split("=");
            
            if (split.length > 0) {
                if (split[0] != null && split[0].equals(name)) {
                    // The first tuple whose key matches wins, so later duplicates of the same key
                    // are ignored.
                    result = split[1];
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * Called while the caller already holds the monitor on core.persistenceStore, so this
     * synchronized block simply re-enters it. It fetches every report event in ascending query
     * order and deletes the leading surplus, leaving MAX_EVENTS entries.
     */
    private void trimOldEvents() {
        synchronized (core.persistenceStore) {
            if (core.persistence.clientRegistry.getCurrentClient() != null) {
                Query query = new Query();
                query.ascending = true;
                
                List<ReportEvent> eventList = core.persistenceStore.reportEvents.find(query);
                // With 33 stored events toDelete is 3, and entries 0, 1 and 2 of the ascending
                // list are removed. With 30 or fewer it is zero or negative, so the loop does not
                // run.
                int toDelete = eventList.size() - MAX_EVENTS; 
                
                for (int i = 0; i < toDelete; ++i) {
                    core.persistenceStore.reportEvents.deleteById(eventList.get(i));
                }
            }
        }
    }
    
    /**
     * Records a call event carrying the battery level, under a type the caller supplies.
     */
    public final ReportEvent recordBatteryEvent(CallEventData callEventData, int eventType) {
        synchronized (core.persistenceStore) {
            ReportEvent reportEvent = null;
            
            //only add events if a client is available
            Client client = core.persistence.clientRegistry.getCurrentClient();
            if (client != null) {
                reportEvent = core.persistenceStore.reportEvents.createEntity();
                reportEvent.setRead(false);
                reportEvent.setUserId(client.getUserId());
                // The timestamp is stored as the decimal string of the adjusted time, not as a
                // number.
                reportEvent.setTimestamp(Long.toString(callEventData.getEvent().getAdjustedTime()));
                reportEvent.setType(eventType);
                reportEvent.setBatteryLevel(callEventData.batteryLevel);
                core.persistenceStore.reportEvents.cache(reportEvent);
                
                // Trimming runs after caching, so the new event is counted: the 31st insert
                // removes one older entry.
                trimOldEvents();
            }
            
            return reportEvent;
        }
    }

    public final ReportEvent recordDataEvent(DataSessionEventData dataEventData, int eventType) {
        synchronized (core.persistenceStore) {
            ReportEvent reportEvent = null;
            
            //only add events if a client is available
            Client client = core.persistence.clientRegistry.getCurrentClient();
            if (client != null) {
                // The cast assumes a data session event always wraps a PdpEvent, whose cause, apn
                // and details are copied below.
                PdpEvent pdpEvent = (PdpEvent) dataEventData.getEvent();
                
                reportEvent = core.persistenceStore.reportEvents.createEntity();
                reportEvent.setRead(false);
                reportEvent.setUserId(client.getUserId());
                reportEvent.setTimestamp(Long.toString(pdpEvent.getAdjustedTime()));
                reportEvent.setType(eventType);
                reportEvent.setPdpCause(pdpEvent.cause);
                reportEvent.setAPN(pdpEvent.apn);
                
                String usedApp = dataEventData.foregroundProcess;
                if (null != usedApp) {
                    // The stored value is the label returned by packageHelper for the foreground
                    // process name, not the raw process name.
                    usedApp = core.services.packageHelper.getAppLabel(usedApp);
                    reportEvent.setUsedApp(usedApp);
                }
                
                ArrayList<String> tuples = pdpEvent.details;
                if (tuples != null) {
                    // Boolean.parseBoolean yields true only for "true" in any letter case. Any
                    // other value gives false. The catch ensures a bad details list leaves
                    // dataEnabled unset but still caches the event.
                    try {
                        String value = findValue("DATA_ENABLED", tuples);
                        if (value != null) {    
                            reportEvent.setDataEnabled(Boolean.parseBoolean(value));
                        }
                    } catch (Exception e) {
                    }
                }
                
                core.persistenceStore.reportEvents.cache(reportEvent);
                
                trimOldEvents();
            }
            
            return reportEvent;
        }
    }
  
    /**
     * Records a battery drainage event, always typed BATTERY_DRAINAGE, with start level, period
     * and end level taken from the general event's details.
     */
    public final ReportEvent recordDrainageEvent(OperatorEventData opEventData) {
        synchronized (core.persistenceStore) {
            ReportEvent reportEvent = null;
            
            //only add events if a client is available
            Client client = core.persistence.clientRegistry.getCurrentClient();
            GeneralEvent genEvent = (GeneralEvent) opEventData.getEvent();
            if (client != null) {
                reportEvent = core.persistenceStore.reportEvents.createEntity();
                reportEvent.setRead(false);
                reportEvent.setUserId(client.getUserId());
                reportEvent.setTimestamp(Long.toString(genEvent.getAdjustedTime()));
                reportEvent.setType(EventType.BATTERY_DRAINAGE);
                
                List<String> tuples = genEvent.details;
                if (tuples != null && !tuples.isEmpty()) {
                    // One try covers all three parses, so a failure stops the rest. If
                    // DRAINAGE_PERIOD is not an integer, the initial level stays set, but the
                    // period and end level stay unset, and the event is still cached.
                    try {                               
                        String value = findValue("INIT_BATTERY_LEVEL", tuples);
                        if (value != null) {    
                            reportEvent.setInitBattery(Integer.parseInt(value));
                        }
    
                        value = findValue("DRAINAGE_PERIOD", tuples);
                        if (value != null) {    
                            reportEvent.setDrainagePeriod(Integer.parseInt(value));
                        }
    
                        value = findValue("END_BATTERY_LEVEL", tuples);
                        if (value != null) {    
                            reportEvent.setBatteryLevel(Integer.parseInt(value));
                        }
                    } catch (Exception e) {
                    }
                }
                
                core.persistenceStore.reportEvents.cache(reportEvent);
                
                trimOldEvents();
            }
            
            return reportEvent;
        }
    }

    /**
     * Records a general event with a caller-supplied type, copying the event's startTime and
     * endTime into the two data fields shown.
     */
    public final ReportEvent recordDataUsageEvent(OperatorEventData opEventData, int eventType) {
        synchronized (core.persistenceStore) {
            ReportEvent reportEvent = null;
            
            //only add events if a client is available
            Client client = core.persistence.clientRegistry.getCurrentClient();
            if (client != null) {
                GeneralEvent genEvent = (GeneralEvent) opEventData.getEvent();
    
                reportEvent = core.persistenceStore.reportEvents.createEntity();
                reportEvent.setRead(false);
                reportEvent.setUserId(client.getUserId());
                reportEvent.setTimestamp(Long.toString(genEvent.getAdjustedTime()));
                reportEvent.setType(eventType);
                reportEvent.setDataConsumed(genEvent.startTime);
                reportEvent.setDataPlan(genEvent.endTime);
                
                core.persistenceStore.reportEvents.cache(reportEvent);
                
                trimOldEvents();
            }
            
            return reportEvent;
        }
    }
  
    /**
     * Records a STORAGE event. The free and total values are passed straight through as boxed
     * Longs, so a null argument is stored as given.
     */
    public final ReportEvent recordStorageEvent(OperatorEventData opEventData, Long freeStorage, Long totalStorage) {
        synchronized (core.persistenceStore) {
            ReportEvent reportEvent = null;
            
            //only add events if a client is available
            Client client = core.persistence.clientRegistry.getCurrentClient();
            if (client != null) {
                reportEvent = core.persistenceStore.reportEvents.createEntity();
                reportEvent.setRead(false);
                reportEvent.setUserId(client.getUserId());
                reportEvent.setTimestamp(Long.toString(opEventData.getEvent().getAdjustedTime()));
                reportEvent.setType(EventType.STORAGE);
                reportEvent.setFreeStorage(freeStorage);
                reportEvent.setTotalStorage(totalStorage);
                core.persistenceStore.reportEvents.cache(reportEvent);
                
                trimOldEvents();
            }
            
            return reportEvent;
        }
    }
  
	/**
	 * Returns a new list, never null, holding only the current user's events. The list is empty
	 * when there is no client or no match.
	 */
	public final List<ReportEvent> getEvents() {
	    synchronized (core.persistenceStore) {
	        LinkedList<ReportEvent> result = new LinkedList<ReportEvent>();
	        
	        Client client = core.persistence.clientRegistry.getCurrentClient();
	        if (client != null) {
	            Query query = new Query();
	            query.addAndCondition(core.persistenceStore.reportEvents.newCriteria().equalTo(ReportEvent.USER_ID, client.getUserId()));
	            // Descending is the reverse of the order trimOldEvents deletes from, so the
	            // entries that trimming keeps longest come first.
	            query.ascending = false;
	            List<ReportEvent> reportEventList = core.persistenceStore.reportEvents.find(query);
	            
	            for (ReportEvent element : reportEventList) {
	                // The list holds what reportEvents.insert returns, not the instances find
	                // returned.
	                result.add(core.persistenceStore.reportEvents.insert(element));
	            }
	        }
	        
	        return result;
	    }
    }

    /**
     * Records a BATTERY_CPU event with the battery level and CPU load, plus the foreground app's
     * label when a process name is present.
     */
    public final ReportEvent recordBatteryAndCpuEvent(OperatorEventData opEventData) {
        synchronized (core.persistenceStore) {
            ReportEvent reportEvent = null;
            
            //only add events if a client is available
            Client client = core.persistence.clientRegistry.getCurrentClient();
            if (client != null) {
                reportEvent = core.persistenceStore.reportEvents.createEntity();
                reportEvent.setRead(false);
                reportEvent.setUserId(client.getUserId());
                reportEvent.setTimestamp(Long.toString(opEventData.getEvent().getAdjustedTime()));
                reportEvent.setType(EventType.BATTERY_CPU);
                reportEvent.setBatteryLevel(opEventData.batteryLevel);
                reportEvent.setCpu(opEventData.cpuLoad);
                String usedApp = opEventData.foregroundProcess;
                if (usedApp != null) {
                    usedApp = core.services.packageHelper.getAppLabel(usedApp);
                    reportEvent.setUsedApp(usedApp);
                }
                
                core.persistenceStore.reportEvents.cache(reportEvent);  
                
                trimOldEvents();
            }
            
            return reportEvent;
        }
    }
  
    /**
     * Records an UPTIME event, plus the app label and an UPTIME value in milliseconds parsed from
     * the event details.
     */
    public final ReportEvent recordUptimeEvent(OperatorEventData opEventData) {
        synchronized (core.persistenceStore) {
            ReportEvent reportEvent = null;
            
            //only add events if a client is available
            Client client = core.persistence.clientRegistry.getCurrentClient();
            if (client != null) {
                // The cast checks that the event is a GeneralEvent, though it is held as
                // EventBase. The details list is read through that type.
                EventBase genEvent = (GeneralEvent) opEventData.getEvent();
                
                reportEvent = core.persistenceStore.reportEvents.createEntity();
                reportEvent.setRead(false);
                reportEvent.setUserId(client.getUserId());
                reportEvent.setTimestamp(Long.toString(opEventData.getEvent().getAdjustedTime()));
                reportEvent.setType(EventType.UPTIME);
                
                String usedApp = opEventData.foregroundProcess;
                if (null != usedApp) {
                    usedApp = core.services.packageHelper.getAppLabel(usedApp);
                    reportEvent.setUsedApp(usedApp);
                }
                
                ArrayList<String> tuples = genEvent.details;
                if (tuples != null) {
                    try {
                        String value = findValue("UPTIME", tuples);
                        if (value != null) {    
                            // A non-numeric value makes Long.parseLong throw. The exception is
                            // swallowed below, so uptimeMillis stays unset while the event is
                            // still cached.
                            reportEvent.setUptimeMillis(Long.parseLong(value));
                        }
                    } catch (Exception e) {
                    }
                }
                
                core.persistenceStore.reportEvents.cache(reportEvent);  
                
                trimOldEvents();
            }
            
            return reportEvent;
        }
    }
}
