/*
 * Mutable holder for operator name, network code, cell id and area code; the boxed fields start as
 * null.
 */
package ch.dorlevan.nxdroid.core.cells.identity;

public final class CellIdentity {

    public String operatorName;
    public String networkCode;
    public Long cellId;
    public Long areaCode;
}
