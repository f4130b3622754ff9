/*
 * An IOException subtype that carries no message or cause of its own.
 */
package ch.dorlevan.nxdroid.core.net;

import java.io.IOException;

public final class NetworkException extends IOException
{
    public NetworkException()
    {
    }
}
