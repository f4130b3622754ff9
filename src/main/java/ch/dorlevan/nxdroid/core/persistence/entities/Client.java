/*
 * Maps a client record onto an Entity. Each column is identified by a static Object token carrying
 * a @Column annotation. The typed getters and setters pass these tokens to the inherited get and
 * set, casting the stored value to the column's type. The user id column is the primary key.
 * Status is stored as an integer code and converted to and from the nested enum on each access.
 */
package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class Client extends Entity {
    /**
     * Tokens are compared as keys in get and set, so each column needs its own distinct Object
     * instance. The annotation supplies the column name, type and key flag.
     */
    @Column(primaryKey = true, name = "user_id", type = Column.Type.String)
    private static final Object USER_ID = new Object();

    public static final int USER_ID_KEY = 0;
    
    @Column(name = "install_id", type = Column.Type.String)
    public static final Object INSTALL_ID = new Object();

    public static final int INSTALL_MODE_ID_KEY = 1;
    
    @Column(name = "next_session_id", type = Column.Type.Integer)
    private static final Object NEXT_SESSION_ID = new Object();

    @Column(name = "next_packet_id", type = Column.Type.Integer)
    private static final Object NEXT_PACKET_ID = new Object();

    @Column(name = "expected_packet_id", type = Column.Type.Integer)
    private static final Object EXPECTED_PACKET_ID = new Object();

    @Column(name = "secured_packet_id", type = Column.Type.Integer)
    private static final Object SECURED_PACKET_ID = new Object();

    @Column(name = "status", type = Column.Type.Integer)
    private static final Object STATUS = new Object();

    @Column(name = "es_hosting_ws_url", type = Column.Type.String)
    private static final Object ES_HOSTING_WS_URL = new Object();

    @Column(name = "es_process_ws_url", type = Column.Type.String)
    private static final Object ES_PROCESS_WS_URL = new Object();

    @Column(name = "next_db_id", type = Column.Type.Integer)
    private static final Object NEXT_DB_ID = new Object();

    @Column(name = "server_timezone_offset", type = Column.Type.Integer)
    private static final Object SERVER_TIMEZONE_OFFSET = new Object();

    @Column(name = "last_operator_supported", type = Column.Type.Boolean)
    private static final Object LAST_OPERATOR_SUPPORTED = new Object();

    public String getEsHostingWsUrl() {
        return (String) this.get(Client.ES_HOSTING_WS_URL);
    }

    public String getEsProcessWsUrl() {
        return (String) this.get(Client.ES_PROCESS_WS_URL);
    }

    public Integer getExpectedPacketId() {
        return (Integer) this.get(Client.EXPECTED_PACKET_ID);
    }

    public String getInstallId() {
        return (String) this.get(Client.INSTALL_ID);
    }

    public Boolean getLastOperatorSupported() {
        return (Boolean) this.get(Client.LAST_OPERATOR_SUPPORTED);
    }

    public Integer getNextDbId() {
        return (Integer) this.get(Client.NEXT_DB_ID);
    }

    public Integer getNextPacketId() {
        return (Integer) this.get(Client.NEXT_PACKET_ID);
    }

    public Integer getNextSessionId() {
        return (Integer) this.get(Client.NEXT_SESSION_ID);
    }

    public Integer getSecuredPacketId() {
        return (Integer) this.get(Client.SECURED_PACKET_ID);
    }

    public Integer getServerTimezoneOffset() {
        return (Integer) this.get(Client.SERVER_TIMEZONE_OFFSET);
    }

    /**
     * Returns null when the stored code is null. Any code other than 1 to 4 makes fromCode throw
     * IllegalStateException.
     */
    public Status getStatus() {
        return Status.fromCode((Integer) this.get(Client.STATUS));
    }

    public String getUserId() {
        return (String) this.get(Client.USER_ID);
    }

    public void setEsHostingWsUrl(String value) {
        this.set(Client.ES_HOSTING_WS_URL, value);
    }

    public void setEsProcessWsUrl(String value) {
        this.set(Client.ES_PROCESS_WS_URL, value);
    }

    public void setExpectedPacketId(Integer value) {
        this.set(Client.EXPECTED_PACKET_ID, value);
    }

    public void setInstallId(String value) {
        this.set(Client.INSTALL_ID, value);
    }

    public void setLastOperatorSupported(Boolean value) {
        this.set(Client.LAST_OPERATOR_SUPPORTED, value);
    }

    public void setNextDbId(Integer value) {
        this.set(Client.NEXT_DB_ID, value);
    }

    public void setNextPacketId(Integer value) {
        this.set(Client.NEXT_PACKET_ID, value);
    }

    public void setNextSessionId(Integer value) {
        this.set(Client.NEXT_SESSION_ID, value);
    }

    public void setSecuredPacketId(Integer value) {
        this.set(Client.SECURED_PACKET_ID, value);
    }

    public void setServerTimezoneOffset(Integer value) {
        this.set(Client.SERVER_TIMEZONE_OFFSET, value);
    }

    /**
     * setStatus(Registered) stores 2, and getStatus then reads 2 back as Registered. A null
     * argument throws NullPointerException in toCode's switch, so a status cannot be cleared
     * through this setter.
     */
    public void setStatus(Status value) {
        this.set(Client.STATUS, Status.toCode(value));
    }

    public void setUserId(String value) {
        this.set(Client.USER_ID, value);
    }
    
    /**
     * The persisted codes are fixed by toCode and fromCode rather than by declaration order, so
     * reordering these constants does not change stored values.
     */
    public static enum Status {
        PendingRegister,
        Registered,
        Blacklisted,
        Removed;

        /**
         * For non-null input every constant has a case, so 99 is returned only if a constant is
         * added without a matching case. fromCode rejects 99.
         */
        public static int toCode(Status enumParam) {
            switch (enumParam) {
                case PendingRegister:
                    return 1;

                case Registered:
                    return 2;

                case Blacklisted:
                    return 3;

                case Removed:
                    return 4;
            }

            return 99;
        }

        /**
         * This is the exact inverse of toCode for 1 to 4. Null passes through as null, and any
         * other number throws.
         */
        public static Status fromCode(Integer code) {
            if (code == null) {
                return null;
            }
            
            int intCode = code.intValue();
            switch (intCode) {
                case 1:
                    return PendingRegister;

                case 2:
                    return Registered;

                case 3:
                    return Blacklisted;

                case 4:
                    return Removed;
            }

            throw new IllegalStateException("Unknown Status parcel value " + intCode);
        }
    }
}
