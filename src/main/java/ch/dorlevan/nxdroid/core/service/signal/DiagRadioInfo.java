package ch.dorlevan.nxdroid.core.service.signal;

import ch.dorlevan.nxdroid.core.cells.identity.CellIdentity;
import ch.dorlevan.nxdroid.core.model.DataTechnology;
import ch.dorlevan.nxdroid.core.model.NetworkType;

import java.util.List;

/**
 * Radio figures of one bucket as a diagnostic (modem) module reports them: serving cell, signal,
 * HSPA/LTE scheduling and traffic counters, and per carrier for dual-carrier HSPA. Without such a
 * module nothing fills them and the bucket holds none (null). A null figure was not reported.
 */
public final class DiagRadioInfo {

	/** Figures of one HSPA carrier. */
	public static final class Carrier {
		public Integer cqi;
		public Integer ecio;
		public Long hsDschNackPackets;
		public Long hsDschQam16Packets;
		public Long hsDschQam64Packets;
		public Long hsDschQpskPackets;
		public Long hsDschSchedPackets;
		public Long hsDschTraffic;
		public Long hsDschUplinkTotalPackets;
		public Integer numberOfCodes;
		public Integer psc;
		public Integer rscp;
		public Integer rssi;
		public Long ttisWith1TbOnThisCarrier;
		public Long ttisWithCodes;
		public Integer uarfcn;
	}

	public NetworkType rat;
	public DataTechnology dataTechDownlink;
	public DataTechnology dataTechUplink;
	public List<CellIdentity> cellIdentities;
	public Carrier carrier0;
	public Carrier carrier1;
	public Integer bcch;
	public Integer bsic;
	public Integer cqi;
	public Long eDchPackets;
	public Long eDchTraffic;
	public Integer ecio;
	public Long happyPackets;
	public Long hsDschNackPackets;
	public Long hsDschQam16Packets;
	public Long hsDschQam64Packets;
	public Long hsDschQpskPackets;
	public Long hsDschSchedPackets;
	public Long hsDschTraffic;
	public Long hsDschUplinkTotal;
	public Integer lteCqi;
	public Integer lteEarfcn;
	public Long ltePdsch16QamPackets;
	public Long ltePdschNackPackets;
	public Long ltePdschQam64Packets;
	public Long ltePdschQpskPackets;
	public Long ltePdschRbs;
	public Long ltePdschSchedPackets;
	public Long ltePdschSchedSubFrames;
	public Long ltePdschTraffic;
	public Integer ltePhysCellId;
	public Long ltePusch16QamPackets;
	public Long ltePuschBpskPackets;
	public Long ltePuschQam64Packets;
	public Long ltePuschQpskPackets;
	public Long ltePuschRbs;
	public Long ltePuschSchedPackets;
	public Long ltePuschTraffic;
	public Integer lteRsrp;
	public Integer lteRsrq;
	public Integer lteRssi;
	public Integer lteTxPower;
	public Integer numberOfCells;
	public Integer numberOfCodes;
	public Integer psc;
	public Integer psc410A;
	public Integer psc410B;
	public Integer psc410X;
	public Integer psc4110;
	public Integer psc564;
	public Integer rscp;
	public Integer rssi;
	public Integer rxLev;
	public Integer rxQual;
	public Integer servingGrant;
	public Integer servingGrantInitial;
	public Long ttisWith0Tbs;
	public Long ttisWith2Tbs;
	public Integer txPower;
	public Integer uarfcn;
	public Integer cellId;
	public Integer lac;
}
