package ch.dorlevan.nxdroid.core.service.connection;

import ch.dorlevan.nxdroid.core.event.PdpEvent;

/**
 * Public holders and counters with no logic of their own; only matches() does any work.
 */
public final class ConnectionMatcher {

    public PdpEvent primary;
    public PdpEvent secondary;
    public PdpEvent fallback;
    public PdpEvent tertiary;

    public int changedCount = 0;
    public int unchangedCount = 0;
    public int errorCount = 0;

    // Two events match when they share the type and each compared field
    // is either the same in both or null in both
    public static boolean matches(PdpEvent e1, PdpEvent e2) {
        // Events of different types never match, whatever their other fields hold.
        if ( e1.type == e2.type ) {
            boolean matches = true;

            // If a field is set in one event and null in the other, the pair counts as different.
            matches &= ( (e1.mcc != null && e2.mcc != null && e1.mcc == e2.mcc) || (e1.mcc == null && e2.mcc == null) );
            matches &= ( (e1.mnc != null && e2.mnc != null && e1.mnc == e2.mnc) || (e1.mnc == null && e2.mnc == null) );
            matches &= ( (e1.lac != null && e2.lac != null && e1.lac == e2.lac) || (e1.lac == null && e2.lac == null) );
            matches &= ( (e1.cellId != null && e2.cellId != null && e1.cellId == e2.cellId) || (e1.cellId == null && e2.cellId == null) );

            return matches;
        }

        return false;
    }
}
