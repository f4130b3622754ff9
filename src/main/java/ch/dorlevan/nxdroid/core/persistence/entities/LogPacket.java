/*
 * Maps a stored log packet row, keyed by install id and packet id, to typed accessors over the
 * inherited get and set. Several values are translated on the way through. The license and part
 * trigger go through their parcel codes, and the session trigger goes through JobTrigger.toInt and
 * fromInt. The status goes through the nested PacketStatus codes: writes pass through
 * PacketStatus.normalize and reads through PacketStatus.fromInteger, so those two methods together
 * fix which values the status column holds and what each reads back as.
 */
package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.TriggerType;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogPacket extends Entity {

    @Column(primaryKey = true, name = "install_id", type = Column.Type.String)
    private final static Object INSTALL_ID = new Object();
    @Column(primaryKey = true, name = "packet_id", type = Column.Type.Integer)
    private final static Object PACKET_ID = new Object();
    @Column(name = "status", type = Column.Type.Integer)
    private final static Object STATUS = new Object();
    @Column(name = "session_id", type = Column.Type.Integer)
    private final static Object SESSION_ID = new Object();
    @Column(name = "license", type = Column.Type.Integer)
    private final static Object LICENSE = new Object();
    @Column(name = "session_trigger", type = Column.Type.Integer)
    private final static Object SESSION_TRIGGER = new Object();
    @Column(name = "zip_path", type = Column.Type.String)
    private final static Object ZIP_PATH = new Object();
    @Column(name = "begin_timestamp", type = Column.Type.String)
    private final static Object BEGIN_TIMESTAMP = new Object();
    @Column(name = "end_timestamp", type = Column.Type.String)
    private final static Object END_TIMESTAMP = new Object();
    @Column(name = "user_profile", type = Column.Type.String)
    private final static Object USER_PROFILE = new Object();
    @Column(name = "part_trigger", type = Column.Type.Integer)
    private final static Object PART_TRIGGER = new Object();

    public String getBeginTimestamp() {
        return (String) this.get(BEGIN_TIMESTAMP);
    }

    public String getEndTimestamp() {
        return (String) this.get(END_TIMESTAMP);
    }

    public String getInstallId() {
        return (String) this.get(INSTALL_ID);
    }

    public License2 getLicense() {
        return License2.fromParcel((Integer) this.get(LICENSE));
    }

    public Integer getPacketId() {
        return (Integer) this.get(PACKET_ID);
    }

    /**
     * Any stored non-null value is cast to int, so it must have been stored as an Integer; a value
     * of another type throws ClassCastException.
     */
    public TriggerType getPartTrigger() {
        // When no part_trigger is stored, this returns TriggerType.Unknown and fromParcel is not
        // called.
        return this.get(PART_TRIGGER) != null ? TriggerType.fromParcel((int) this.get(PART_TRIGGER)) : TriggerType.Unknown;
    }

    public Integer getSessionId() {
        return (Integer) this.get(SESSION_ID);
    }

    /**
     * Unlike getPartTrigger, this has no null check. The int cast unboxes the stored value, so a
     * row with no session_trigger throws NullPointerException before JobTrigger.fromInt is
     * reached.
     */
    public JobTrigger getSessionTrigger() {
        return JobTrigger.fromInt((int) this.get(SESSION_TRIGGER));
    }

    /**
     * Round trips: setStatus(3) stores 3 and reads back 3, while setStatus(7) or setStatus(0)
     * stores 99 and reads back 0. A stored code other than null, 99 or 1 to 4, such as 5 written
     * by other code, makes fromInteger throw IllegalStateException.
     */
    public int getStatus() {
        Integer stored = (Integer) this.get(STATUS);
        // normalize stores 99 for codes outside 1 to 4; read it back as no status
        return PacketStatus.fromInteger(stored != null && stored == 99 ? null : stored);
    }

    public String getUserProfile() {
        return (String) this.get(USER_PROFILE);
    }

    public String getZipPath() {
        return (String) this.get(ZIP_PATH);
    }

    public void setBeginTimestamp(String value) {
        this.set(BEGIN_TIMESTAMP, value);
    }

    public void setEndTimestamp(String value) {
        this.set(END_TIMESTAMP, value);
    }

    public void setInstallId(String value) {
        this.set(INSTALL_ID, value);
    }

    public void setLicense(License2 value) {
        this.set(LICENSE, License2.toParcel(value));
    }

    public void setPacketId(Integer value) {
        this.set(PACKET_ID, value);
    }

    public void setPartTrigger(TriggerType value) {
        this.set(PART_TRIGGER, TriggerType.toParcel(value));
    }

    public void setSessionId(Integer value) {
        this.set(SESSION_ID, value);
    }

    public void setSessionTrigger(JobTrigger value) {
        this.set(SESSION_TRIGGER, JobTrigger.toInt(value));
    }

    /**
     * Accepts any int. normalize turns every code outside 1 to 4 into 99, so such codes never
     * reach the column as given.
     */
    public void setStatus(int value) {
        this.set(STATUS, PacketStatus.normalize(value));
    }

    public void setUserProfile(String value) {
        this.set(USER_PROFILE, value);
    }

    public void setZipPath(String value) {
        this.set(ZIP_PATH, value);
    }

    // Packet status kept as plain int codes; 0 stands for no status
    public static final class PacketStatus {

        public static final int ONE = 1;
        public static final int TWO = 2;
        public static final int THREE = 3;
        public static final int FOUR = 4;
        private static final int[] VALUES = new int[]{ONE, TWO, THREE, FOUR};

        protected PacketStatus() {
        }

        /**
         * Maps a stored code back to a status constant. Null gives 0, and 1 to 4 return
         * themselves. Any other value fails with IllegalStateException instead of being coerced
         * the way normalize does.
         */
        public static int fromInteger(Integer value) {
            int result = 0;
            if (value == null) {
                result = 0;
            } else
                switch (value) {
                    case ONE:
                        result = ONE;
                        break;
                    case TWO:
                        result = TWO;
                        break;
                    case THREE:
                        result = THREE;
                        break;
                    case FOUR:
                        result = FOUR;
                        break;
                    default:
                        throw new IllegalStateException("Unknown Status parcel value " + value);
                }
            return result;
        }

        /**
         * Keeps 1 to 4 unchanged and sends every other int, including 0 and negatives, to 99.
         * Every switch branch assigns result, so its starting value of 1 is never returned.
         */
        public static int normalize(int value) {
            int result = 1;
            switch (value) {
                case ONE:
                    result = ONE;
                    break;
                case TWO:
                    result = TWO;
                    break;
                case THREE:
                    result = THREE;
                    break;
                case FOUR:
                    result = FOUR;
                    break;
                default:
                    result = 99;
            }
            return result;
        }

        /**
         * Returns a copy of the four codes, so a caller that changes the returned array cannot
         * alter VALUES.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

}
