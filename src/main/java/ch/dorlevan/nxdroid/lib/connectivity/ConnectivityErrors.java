/*
 * Wraps a connectivity test error in a UserFixableError through one static factory method.
 */
package ch.dorlevan.nxdroid.lib.connectivity;

import ch.dorlevan.nxdroid.lib.Types;

public final class ConnectivityErrors {
    public static UserFixableError create(Types.ConnectivityTestError e) {
        return new UserFixableError(e);
    }
}
