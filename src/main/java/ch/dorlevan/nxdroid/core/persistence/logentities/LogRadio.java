package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Per second of a session: the radio technology and signal of the serving cell, and the radio counters of the modem.
 */
public class LogRadio extends Entity {

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(primaryKey = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();

	@Column(name = "carrier", type = Column.Type.Integer)
	public static final Object CARRIER = new Object();

	@Column(name = "secs_delta", type = Column.Type.Integer)
	public static final Object SECS_DELTA = new Object();

	@Column(name = "data_technology_downlink", type = Column.Type.Integer)
	public static final Object DATA_TECHNOLOGY_DOWNLINK = new Object();

	@Column(name = "data_technology_uplink", type = Column.Type.Integer)
	public static final Object DATA_TECHNOLOGY_UPLINK = new Object();

	@Column(name = "rx_lev", type = Column.Type.Integer)
	public static final Object RX_LEV = new Object();

	@Column(name = "rx_qual", type = Column.Type.Integer)
	public static final Object RX_QUAL = new Object();

	@Column(name = "bcch", type = Column.Type.Integer)
	public static final Object BCCH = new Object();

	@Column(name = "bsic", type = Column.Type.Integer)
	public static final Object BSIC = new Object();

	@Column(name = "tx_power", type = Column.Type.Integer)
	public static final Object TX_POWER = new Object();

	@Column(name = "uarfcn", type = Column.Type.Integer)
	public static final Object UARFCN = new Object();

	@Column(name = "psc", type = Column.Type.Integer)
	public static final Object PSC = new Object();

	@Column(name = "rssi", type = Column.Type.Integer)
	public static final Object RSSI = new Object();

	@Column(name = "ecio", type = Column.Type.Integer)
	public static final Object ECIO = new Object();

	@Column(name = "rscp", type = Column.Type.Integer)
	public static final Object RSCP = new Object();

	@Column(name = "cqi", type = Column.Type.Integer)
	public static final Object CQI = new Object();

	@Column(name = "number_of_cells", type = Column.Type.Integer)
	public static final Object NUMBER_OF_CELLS = new Object();

	@Column(name = "number_of_codes", type = Column.Type.Integer)
	public static final Object NUMBER_OF_CODES = new Object();

	@Column(name = "serving_grant", type = Column.Type.Integer)
	public static final Object SERVING_GRANT = new Object();

	@Column(name = "serving_grant_initial", type = Column.Type.Integer)
	public static final Object SERVING_GRANT_INITIAL = new Object();

	@Column(name = "psc_410a", type = Column.Type.Integer)
	public static final Object PSC410_A = new Object();

	@Column(name = "psc_410b", type = Column.Type.Integer)
	public static final Object PSC410_B = new Object();

	@Column(name = "psc_410x", type = Column.Type.Integer)
	public static final Object PSC410_X = new Object();

	@Column(name = "psc_4110", type = Column.Type.Integer)
	public static final Object PSC4110 = new Object();

	@Column(name = "psc_564", type = Column.Type.Integer)
	public static final Object PSC564 = new Object();

	@Column(name = "psc_tmp", type = Column.Type.Integer)
	public static final Object PSC_TMP = new Object();

	@Column(name = "rscp_tmp", type = Column.Type.Integer)
	public static final Object RSCP_TMP = new Object();

	@Column(name = "rx_lev_tmp", type = Column.Type.Integer)
	public static final Object RX_LEV_TMP = new Object();

	@Column(name = "lte_rsrp_tmp", type = Column.Type.Integer)
	public static final Object LTE_RSRP_TMP = new Object();

	@Column(name = "lte_rsrq_tmp", type = Column.Type.Integer)
	public static final Object LTE_RSRQ_TMP = new Object();

	@Column(name = "hs_dsch_qam16_packets", type = Column.Type.Long)
	public static final Object HS_DSCH_QAM16_PACKETS = new Object();

	@Column(name = "hs_dsch_qam64_packets", type = Column.Type.Long)
	public static final Object HS_DSCH_QAM64_PACKETS = new Object();

	@Column(name = "hs_dsch_qpsk_packets", type = Column.Type.Long)
	public static final Object HS_DSCH_QPSK_PACKETS = new Object();

	@Column(name = "hs_dsch_uplink_total", type = Column.Type.Long)
	public static final Object HS_DSCH_UPLINK_TOTAL = new Object();

	@Column(name = "hs_dsch_uplink_total_packets", type = Column.Type.Long)
	public static final Object HS_DSCH_UPLINK_TOTAL_PACKETS = new Object();

	@Column(name = "hs_dsch_sched_packets", type = Column.Type.Long)
	public static final Object HS_DSCH_SCHED_PACKETS = new Object();

	@Column(name = "hs_dsch_nack_packets", type = Column.Type.Long)
	public static final Object HS_DSCH_NACK_PACKETS = new Object();

	@Column(name = "hs_dsch_traffic", type = Column.Type.Long)
	public static final Object HS_DSCH_TRAFFIC = new Object();

	@Column(name = "e_dch_packets", type = Column.Type.Long)
	public static final Object E_DCH_PACKETS = new Object();

	@Column(name = "e_dch_traffic", type = Column.Type.Long)
	public static final Object E_DCH_TRAFFIC = new Object();

	@Column(name = "happy_packets", type = Column.Type.Long)
	public static final Object HAPPY_PACKETS = new Object();

	@Column(name = "ttis_with_codes", type = Column.Type.Long)
	public static final Object TTIS_WITH_CODES = new Object();

	@Column(name = "ttis_with_0_tbs", type = Column.Type.Long)
	public static final Object TTIS_WITH0_TBS = new Object();

	@Column(name = "ttis_with_1_tb_on_this_carrier", type = Column.Type.Long)
	public static final Object TTIS_WITH1_TB_ON_THIS_CARRIER = new Object();

	@Column(name = "ttis_with_2_tbs", type = Column.Type.Long)
	public static final Object TTIS_WITH2_TBS = new Object();

	@Column(name = "lte_rsrp", type = Column.Type.Integer)
	public static final Object LTE_RSRP = new Object();

	@Column(name = "lte_rsrq", type = Column.Type.Integer)
	public static final Object LTE_RSRQ = new Object();

	@Column(name = "lte_rssi", type = Column.Type.Integer)
	public static final Object LTE_RSSI = new Object();

	@Column(name = "lte_cqi", type = Column.Type.Integer)
	public static final Object LTE_CQI = new Object();

	@Column(name = "lte_earfcn", type = Column.Type.Integer)
	public static final Object LTE_EARFCN = new Object();

	@Column(name = "lte_phys_cell_id", type = Column.Type.Integer)
	public static final Object LTE_PHYS_CELL_ID = new Object();

	@Column(name = "lte_tx_power", type = Column.Type.Integer)
	public static final Object LTE_TX_POWER = new Object();

	@Column(name = "lte_pdsch16_qam_packets", type = Column.Type.Long)
	public static final Object LTE_PDSCH16_QAM_PACKETS = new Object();

	@Column(name = "lte_pdsch_qam64_packets", type = Column.Type.Long)
	public static final Object LTE_PDSCH_QAM64_PACKETS = new Object();

	@Column(name = "lte_pdsch_qpsk_packets", type = Column.Type.Long)
	public static final Object LTE_PDSCH_QPSK_PACKETS = new Object();

	@Column(name = "lte_pdsch_nack_packets", type = Column.Type.Long)
	public static final Object LTE_PDSCH_NACK_PACKETS = new Object();

	@Column(name = "lte_pdsch_sched_packets", type = Column.Type.Long)
	public static final Object LTE_PDSCH_SCHED_PACKETS = new Object();

	@Column(name = "lte_pdsch_sched_sub_frames", type = Column.Type.Long)
	public static final Object LTE_PDSCH_SCHED_SUB_FRAMES = new Object();

	@Column(name = "lte_pdsch_rbs", type = Column.Type.Long)
	public static final Object LTE_PDSCH_RBS = new Object();

	@Column(name = "lte_pdsch_traffic", type = Column.Type.Long)
	public static final Object LTE_PDSCH_TRAFFIC = new Object();

	@Column(name = "lte_pusch16_qam_packets", type = Column.Type.Long)
	public static final Object LTE_PUSCH16_QAM_PACKETS = new Object();

	@Column(name = "lte_pusch_qam64_packets", type = Column.Type.Long)
	public static final Object LTE_PUSCH_QAM64_PACKETS = new Object();

	@Column(name = "lte_pusch_qpsk_packets", type = Column.Type.Long)
	public static final Object LTE_PUSCH_QPSK_PACKETS = new Object();

	@Column(name = "lte_pusch_bpsk_packets", type = Column.Type.Long)
	public static final Object LTE_PUSCH_BPSK_PACKETS = new Object();

	@Column(name = "lte_pusch_sched_packets", type = Column.Type.Long)
	public static final Object LTE_PUSCH_SCHED_PACKETS = new Object();

	@Column(name = "lte_pusch_rbs", type = Column.Type.Long)
	public static final Object LTE_PUSCH_RBS = new Object();

	@Column(name = "lte_pusch_traffic", type = Column.Type.Long)
	public static final Object LTE_PUSCH_TRAFFIC = new Object();

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	public void setSessionId(Integer value) {
		this.set(SESSION_ID, value);
	}

	public Integer getSecsElapsed() {
		return (Integer) this.get(SECS_ELAPSED);
	}

	public void setSecsElapsed(Integer value) {
		this.set(SECS_ELAPSED, value);
	}

	public Integer getCarrier() {
		return (Integer) this.get(CARRIER);
	}

	public void setCarrier(Integer value) {
		this.set(CARRIER, value);
	}

	public Integer getSecsDelta() {
		return (Integer) this.get(SECS_DELTA);
	}

	public void setSecsDelta(Integer value) {
		this.set(SECS_DELTA, value);
	}

	public Integer getDataTechnologyDownlink() {
		return (Integer) this.get(DATA_TECHNOLOGY_DOWNLINK);
	}

	public void setDataTechnologyDownlink(Integer value) {
		this.set(DATA_TECHNOLOGY_DOWNLINK, value);
	}

	public Integer getDataTechnologyUplink() {
		return (Integer) this.get(DATA_TECHNOLOGY_UPLINK);
	}

	public void setDataTechnologyUplink(Integer value) {
		this.set(DATA_TECHNOLOGY_UPLINK, value);
	}

	public Integer getRxLev() {
		return (Integer) this.get(RX_LEV);
	}

	public void setRxLev(Integer value) {
		this.set(RX_LEV, value);
	}

	public Integer getRxQual() {
		return (Integer) this.get(RX_QUAL);
	}

	public void setRxQual(Integer value) {
		this.set(RX_QUAL, value);
	}

	public Integer getBcch() {
		return (Integer) this.get(BCCH);
	}

	public void setBcch(Integer value) {
		this.set(BCCH, value);
	}

	public Integer getBsic() {
		return (Integer) this.get(BSIC);
	}

	public void setBsic(Integer value) {
		this.set(BSIC, value);
	}

	public Integer getTxPower() {
		return (Integer) this.get(TX_POWER);
	}

	public void setTxPower(Integer value) {
		this.set(TX_POWER, value);
	}

	public Integer getUarfcn() {
		return (Integer) this.get(UARFCN);
	}

	public void setUarfcn(Integer value) {
		this.set(UARFCN, value);
	}

	public Integer getPsc() {
		return (Integer) this.get(PSC);
	}

	public void setPsc(Integer value) {
		this.set(PSC, value);
	}

	public Integer getRssi() {
		return (Integer) this.get(RSSI);
	}

	public void setRssi(Integer value) {
		this.set(RSSI, value);
	}

	public Integer getEcio() {
		return (Integer) this.get(ECIO);
	}

	public void setEcio(Integer value) {
		this.set(ECIO, value);
	}

	public Integer getRscp() {
		return (Integer) this.get(RSCP);
	}

	public void setRscp(Integer value) {
		this.set(RSCP, value);
	}

	public Integer getCqi() {
		return (Integer) this.get(CQI);
	}

	public void setCqi(Integer value) {
		this.set(CQI, value);
	}

	public Integer getNumberOfCells() {
		return (Integer) this.get(NUMBER_OF_CELLS);
	}

	public void setNumberOfCells(Integer value) {
		this.set(NUMBER_OF_CELLS, value);
	}

	public Integer getNumberOfCodes() {
		return (Integer) this.get(NUMBER_OF_CODES);
	}

	public void setNumberOfCodes(Integer value) {
		this.set(NUMBER_OF_CODES, value);
	}

	public Integer getServingGrant() {
		return (Integer) this.get(SERVING_GRANT);
	}

	public void setServingGrant(Integer value) {
		this.set(SERVING_GRANT, value);
	}

	public Integer getServingGrantInitial() {
		return (Integer) this.get(SERVING_GRANT_INITIAL);
	}

	public void setServingGrantInitial(Integer value) {
		this.set(SERVING_GRANT_INITIAL, value);
	}

	public Integer getPsc410A() {
		return (Integer) this.get(PSC410_A);
	}

	public void setPsc410A(Integer value) {
		this.set(PSC410_A, value);
	}

	public Integer getPsc410B() {
		return (Integer) this.get(PSC410_B);
	}

	public void setPsc410B(Integer value) {
		this.set(PSC410_B, value);
	}

	public Integer getPsc410X() {
		return (Integer) this.get(PSC410_X);
	}

	public void setPsc410X(Integer value) {
		this.set(PSC410_X, value);
	}

	public Integer getPsc4110() {
		return (Integer) this.get(PSC4110);
	}

	public void setPsc4110(Integer value) {
		this.set(PSC4110, value);
	}

	public Integer getPsc564() {
		return (Integer) this.get(PSC564);
	}

	public void setPsc564(Integer value) {
		this.set(PSC564, value);
	}

	public Integer getPscTmp() {
		return (Integer) this.get(PSC_TMP);
	}

	public void setPscTmp(Integer value) {
		this.set(PSC_TMP, value);
	}

	public Integer getRscpTmp() {
		return (Integer) this.get(RSCP_TMP);
	}

	public void setRscpTmp(Integer value) {
		this.set(RSCP_TMP, value);
	}

	public Integer getRxLevTmp() {
		return (Integer) this.get(RX_LEV_TMP);
	}

	public void setRxLevTmp(Integer value) {
		this.set(RX_LEV_TMP, value);
	}

	public Integer getLteRsrpTmp() {
		return (Integer) this.get(LTE_RSRP_TMP);
	}

	public void setLteRsrpTmp(Integer value) {
		this.set(LTE_RSRP_TMP, value);
	}

	public Integer getLteRsrqTmp() {
		return (Integer) this.get(LTE_RSRQ_TMP);
	}

	public void setLteRsrqTmp(Integer value) {
		this.set(LTE_RSRQ_TMP, value);
	}

	public Long getHsDschQam16Packets() {
		return (Long) this.get(HS_DSCH_QAM16_PACKETS);
	}

	public void setHsDschQam16Packets(Long value) {
		this.set(HS_DSCH_QAM16_PACKETS, value);
	}

	public void setHsDschQam16Packets(long value) {
		this.set(HS_DSCH_QAM16_PACKETS, Long.valueOf(value));
	}

	public Long getHsDschQam64Packets() {
		return (Long) this.get(HS_DSCH_QAM64_PACKETS);
	}

	public void setHsDschQam64Packets(Long value) {
		this.set(HS_DSCH_QAM64_PACKETS, value);
	}

	public void setHsDschQam64Packets(long value) {
		this.set(HS_DSCH_QAM64_PACKETS, Long.valueOf(value));
	}

	public Long getHsDschQpskPackets() {
		return (Long) this.get(HS_DSCH_QPSK_PACKETS);
	}

	public void setHsDschQpskPackets(Long value) {
		this.set(HS_DSCH_QPSK_PACKETS, value);
	}

	public void setHsDschQpskPackets(long value) {
		this.set(HS_DSCH_QPSK_PACKETS, Long.valueOf(value));
	}

	public Long getHsDschUplinkTotal() {
		return (Long) this.get(HS_DSCH_UPLINK_TOTAL);
	}

	public void setHsDschUplinkTotal(Long value) {
		this.set(HS_DSCH_UPLINK_TOTAL, value);
	}

	public void setHsDschUplinkTotal(long value) {
		this.set(HS_DSCH_UPLINK_TOTAL, Long.valueOf(value));
	}

	public Long getHsDschUplinkTotalPackets() {
		return (Long) this.get(HS_DSCH_UPLINK_TOTAL_PACKETS);
	}

	public void setHsDschUplinkTotalPackets(Long value) {
		this.set(HS_DSCH_UPLINK_TOTAL_PACKETS, value);
	}

	public void setHsDschUplinkTotalPackets(long value) {
		this.set(HS_DSCH_UPLINK_TOTAL_PACKETS, Long.valueOf(value));
	}

	public Long getHsDschSchedPackets() {
		return (Long) this.get(HS_DSCH_SCHED_PACKETS);
	}

	public void setHsDschSchedPackets(Long value) {
		this.set(HS_DSCH_SCHED_PACKETS, value);
	}

	public void setHsDschSchedPackets(long value) {
		this.set(HS_DSCH_SCHED_PACKETS, Long.valueOf(value));
	}

	public Long getHsDschNackPackets() {
		return (Long) this.get(HS_DSCH_NACK_PACKETS);
	}

	public void setHsDschNackPackets(Long value) {
		this.set(HS_DSCH_NACK_PACKETS, value);
	}

	public void setHsDschNackPackets(long value) {
		this.set(HS_DSCH_NACK_PACKETS, Long.valueOf(value));
	}

	public Long getHsDschTraffic() {
		return (Long) this.get(HS_DSCH_TRAFFIC);
	}

	public void setHsDschTraffic(Long value) {
		this.set(HS_DSCH_TRAFFIC, value);
	}

	public void setHsDschTraffic(long value) {
		this.set(HS_DSCH_TRAFFIC, Long.valueOf(value));
	}

	public Long getEDchPackets() {
		return (Long) this.get(E_DCH_PACKETS);
	}

	public void setEDchPackets(Long value) {
		this.set(E_DCH_PACKETS, value);
	}

	public void setEDchPackets(long value) {
		this.set(E_DCH_PACKETS, Long.valueOf(value));
	}

	public Long getEDchTraffic() {
		return (Long) this.get(E_DCH_TRAFFIC);
	}

	public void setEDchTraffic(Long value) {
		this.set(E_DCH_TRAFFIC, value);
	}

	public void setEDchTraffic(long value) {
		this.set(E_DCH_TRAFFIC, Long.valueOf(value));
	}

	public Long getHappyPackets() {
		return (Long) this.get(HAPPY_PACKETS);
	}

	public void setHappyPackets(Long value) {
		this.set(HAPPY_PACKETS, value);
	}

	public void setHappyPackets(long value) {
		this.set(HAPPY_PACKETS, Long.valueOf(value));
	}

	public Long getTtisWithCodes() {
		return (Long) this.get(TTIS_WITH_CODES);
	}

	public void setTtisWithCodes(Long value) {
		this.set(TTIS_WITH_CODES, value);
	}

	public void setTtisWithCodes(long value) {
		this.set(TTIS_WITH_CODES, Long.valueOf(value));
	}

	public Long getTtisWith0Tbs() {
		return (Long) this.get(TTIS_WITH0_TBS);
	}

	public void setTtisWith0Tbs(Long value) {
		this.set(TTIS_WITH0_TBS, value);
	}

	public void setTtisWith0Tbs(long value) {
		this.set(TTIS_WITH0_TBS, Long.valueOf(value));
	}

	public Long getTtisWith1TbOnThisCarrier() {
		return (Long) this.get(TTIS_WITH1_TB_ON_THIS_CARRIER);
	}

	public void setTtisWith1TbOnThisCarrier(Long value) {
		this.set(TTIS_WITH1_TB_ON_THIS_CARRIER, value);
	}

	public void setTtisWith1TbOnThisCarrier(long value) {
		this.set(TTIS_WITH1_TB_ON_THIS_CARRIER, Long.valueOf(value));
	}

	public Long getTtisWith2Tbs() {
		return (Long) this.get(TTIS_WITH2_TBS);
	}

	public void setTtisWith2Tbs(Long value) {
		this.set(TTIS_WITH2_TBS, value);
	}

	public void setTtisWith2Tbs(long value) {
		this.set(TTIS_WITH2_TBS, Long.valueOf(value));
	}

	public Integer getLteRsrp() {
		return (Integer) this.get(LTE_RSRP);
	}

	public void setLteRsrp(Integer value) {
		this.set(LTE_RSRP, value);
	}

	public Integer getLteRsrq() {
		return (Integer) this.get(LTE_RSRQ);
	}

	public void setLteRsrq(Integer value) {
		this.set(LTE_RSRQ, value);
	}

	public Integer getLteRssi() {
		return (Integer) this.get(LTE_RSSI);
	}

	public void setLteRssi(Integer value) {
		this.set(LTE_RSSI, value);
	}

	public Integer getLteCqi() {
		return (Integer) this.get(LTE_CQI);
	}

	public void setLteCqi(Integer value) {
		this.set(LTE_CQI, value);
	}

	public Integer getLteEarfcn() {
		return (Integer) this.get(LTE_EARFCN);
	}

	public void setLteEarfcn(Integer value) {
		this.set(LTE_EARFCN, value);
	}

	public Integer getLtePhysCellId() {
		return (Integer) this.get(LTE_PHYS_CELL_ID);
	}

	public void setLtePhysCellId(Integer value) {
		this.set(LTE_PHYS_CELL_ID, value);
	}

	public Integer getLteTxPower() {
		return (Integer) this.get(LTE_TX_POWER);
	}

	public void setLteTxPower(Integer value) {
		this.set(LTE_TX_POWER, value);
	}

	public Long getLtePdsch16QamPackets() {
		return (Long) this.get(LTE_PDSCH16_QAM_PACKETS);
	}

	public void setLtePdsch16QamPackets(Long value) {
		this.set(LTE_PDSCH16_QAM_PACKETS, value);
	}

	public void setLtePdsch16QamPackets(long value) {
		this.set(LTE_PDSCH16_QAM_PACKETS, Long.valueOf(value));
	}

	public Long getLtePdschQam64Packets() {
		return (Long) this.get(LTE_PDSCH_QAM64_PACKETS);
	}

	public void setLtePdschQam64Packets(Long value) {
		this.set(LTE_PDSCH_QAM64_PACKETS, value);
	}

	public void setLtePdschQam64Packets(long value) {
		this.set(LTE_PDSCH_QAM64_PACKETS, Long.valueOf(value));
	}

	public Long getLtePdschQpskPackets() {
		return (Long) this.get(LTE_PDSCH_QPSK_PACKETS);
	}

	public void setLtePdschQpskPackets(Long value) {
		this.set(LTE_PDSCH_QPSK_PACKETS, value);
	}

	public void setLtePdschQpskPackets(long value) {
		this.set(LTE_PDSCH_QPSK_PACKETS, Long.valueOf(value));
	}

	public Long getLtePdschNackPackets() {
		return (Long) this.get(LTE_PDSCH_NACK_PACKETS);
	}

	public void setLtePdschNackPackets(Long value) {
		this.set(LTE_PDSCH_NACK_PACKETS, value);
	}

	public void setLtePdschNackPackets(long value) {
		this.set(LTE_PDSCH_NACK_PACKETS, Long.valueOf(value));
	}

	public Long getLtePdschSchedPackets() {
		return (Long) this.get(LTE_PDSCH_SCHED_PACKETS);
	}

	public void setLtePdschSchedPackets(Long value) {
		this.set(LTE_PDSCH_SCHED_PACKETS, value);
	}

	public void setLtePdschSchedPackets(long value) {
		this.set(LTE_PDSCH_SCHED_PACKETS, Long.valueOf(value));
	}

	public Long getLtePdschSchedSubFrames() {
		return (Long) this.get(LTE_PDSCH_SCHED_SUB_FRAMES);
	}

	public void setLtePdschSchedSubFrames(Long value) {
		this.set(LTE_PDSCH_SCHED_SUB_FRAMES, value);
	}

	public void setLtePdschSchedSubFrames(long value) {
		this.set(LTE_PDSCH_SCHED_SUB_FRAMES, Long.valueOf(value));
	}

	public Long getLtePdschRbs() {
		return (Long) this.get(LTE_PDSCH_RBS);
	}

	public void setLtePdschRbs(Long value) {
		this.set(LTE_PDSCH_RBS, value);
	}

	public void setLtePdschRbs(long value) {
		this.set(LTE_PDSCH_RBS, Long.valueOf(value));
	}

	public Long getLtePdschTraffic() {
		return (Long) this.get(LTE_PDSCH_TRAFFIC);
	}

	public void setLtePdschTraffic(Long value) {
		this.set(LTE_PDSCH_TRAFFIC, value);
	}

	public void setLtePdschTraffic(long value) {
		this.set(LTE_PDSCH_TRAFFIC, Long.valueOf(value));
	}

	public Long getLtePusch16QamPackets() {
		return (Long) this.get(LTE_PUSCH16_QAM_PACKETS);
	}

	public void setLtePusch16QamPackets(Long value) {
		this.set(LTE_PUSCH16_QAM_PACKETS, value);
	}

	public void setLtePusch16QamPackets(long value) {
		this.set(LTE_PUSCH16_QAM_PACKETS, Long.valueOf(value));
	}

	public Long getLtePuschQam64Packets() {
		return (Long) this.get(LTE_PUSCH_QAM64_PACKETS);
	}

	public void setLtePuschQam64Packets(Long value) {
		this.set(LTE_PUSCH_QAM64_PACKETS, value);
	}

	public void setLtePuschQam64Packets(long value) {
		this.set(LTE_PUSCH_QAM64_PACKETS, Long.valueOf(value));
	}

	public Long getLtePuschQpskPackets() {
		return (Long) this.get(LTE_PUSCH_QPSK_PACKETS);
	}

	public void setLtePuschQpskPackets(Long value) {
		this.set(LTE_PUSCH_QPSK_PACKETS, value);
	}

	public void setLtePuschQpskPackets(long value) {
		this.set(LTE_PUSCH_QPSK_PACKETS, Long.valueOf(value));
	}

	public Long getLtePuschBpskPackets() {
		return (Long) this.get(LTE_PUSCH_BPSK_PACKETS);
	}

	public void setLtePuschBpskPackets(Long value) {
		this.set(LTE_PUSCH_BPSK_PACKETS, value);
	}

	public void setLtePuschBpskPackets(long value) {
		this.set(LTE_PUSCH_BPSK_PACKETS, Long.valueOf(value));
	}

	public Long getLtePuschSchedPackets() {
		return (Long) this.get(LTE_PUSCH_SCHED_PACKETS);
	}

	public void setLtePuschSchedPackets(Long value) {
		this.set(LTE_PUSCH_SCHED_PACKETS, value);
	}

	public void setLtePuschSchedPackets(long value) {
		this.set(LTE_PUSCH_SCHED_PACKETS, Long.valueOf(value));
	}

	public Long getLtePuschRbs() {
		return (Long) this.get(LTE_PUSCH_RBS);
	}

	public void setLtePuschRbs(Long value) {
		this.set(LTE_PUSCH_RBS, value);
	}

	public void setLtePuschRbs(long value) {
		this.set(LTE_PUSCH_RBS, Long.valueOf(value));
	}

	public Long getLtePuschTraffic() {
		return (Long) this.get(LTE_PUSCH_TRAFFIC);
	}

	public void setLtePuschTraffic(Long value) {
		this.set(LTE_PUSCH_TRAFFIC, value);
	}

	public void setLtePuschTraffic(long value) {
		this.set(LTE_PUSCH_TRAFFIC, Long.valueOf(value));
	}

}
