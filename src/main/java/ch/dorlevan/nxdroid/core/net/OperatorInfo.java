/*
 * Mutable holder for one white-listed operator that ResponseParser fills from a server reply;
 * every field starts as null.
 */
package ch.dorlevan.nxdroid.core.net;

public final class OperatorInfo
{
    public Integer id;
    public String displayName;
    public String operatorCode;
    public String operatorCountry;
    public String fullName;
    
    public OperatorInfo()
    {
    }
}
