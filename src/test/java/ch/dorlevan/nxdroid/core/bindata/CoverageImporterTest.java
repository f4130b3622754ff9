package ch.dorlevan.nxdroid.core.bindata;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtobufOutput;
import com.dyuproject.protostuff.Schema;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.persistence.CoverageDatabase2;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal2g1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal3g8000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal4g1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobalAggregated1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobalAggregated8000;
import ch.dorlevan.persistence.sqlite.EntityCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Coverage cells that the server sends as BinData (written here with protostuff's protobuf writer
 * under the field numbers of the app's BinData schema) are imported by the engine's importer into
 * the global coverage tables of their technology and precision, and read back from the file.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverageImporterTest {

	private static final String[] COLUMNS = { "longitude", "latitude", "precision", "sec2G", "sec3G", "sec4G",
			"totalRxLevDB", "totalRxLevDBRGB", "totalRSCPDB", "totalRSCPDBRGB", "totalRSRPDB", "totalRSRPDBRGB",
			"totalDB", "totalDBRGB" };

	@Rule
	public final EngineRun engine = new EngineRun();

	@Before
	public void startEngine() throws Exception {
		engine.start();
	}

	/** One blob of rows; each value is written as the schema's string, int or null entry. */
	private static byte[] binData(Object[]... rows) throws IOException {
		Schema<BinData> schema = BinData.<BinData>getSerializer();
		ProtobufOutput out = new ProtobufOutput(LinkedBuffer.allocate(512));
		out.writeUInt32(schema.getFieldNumber("_nBlobs"), 1, false);
		out.writeEnum(schema.getFieldNumber("_status"), 0, false);
		out.writeUInt32(schema.getFieldNumber("_colIdsNum"), COLUMNS.length, false);
		// the reader fills the column ids and the values of a row from the last one
		for (int i = COLUMNS.length - 1; i >= 0; i--) {
			out.writeString(schema.getFieldNumber("_colIdsVal"), COLUMNS[i], false);
		}
		out.writeUInt32(schema.getFieldNumber("_dataNum"), COLUMNS.length, false);
		for (Object[] row : rows) {
			for (int i = COLUMNS.length - 1; i >= 0; i--) {
				Object value = row[i];
				if (value == null) {
					out.writeBool(schema.getFieldNumber("_dataValNull"), true, false);
				} else if (value instanceof Integer) {
					out.writeInt32(schema.getFieldNumber("_dataValInt"), (Integer) value, false);
				} else {
					out.writeString(schema.getFieldNumber("_dataValStr"), (String) value, false);
				}
			}
		}
		return out.toByteArray();
	}

	private void importCells(byte[] data) {
		new CoverageImporter().importStream(new ByteArrayInputStream(data));
	}

	/** Writes the imported cells to the file as the tile loader does after a download. */
	private void flushCoverage() {
		CoverageDatabase2 db = engine.core.coreTasks.coverageDaos2;
		for (Object dao : Arrays.asList(db.coverage2g1000, db.coverage2g8000, db.coverage2g64000, db.coverage3g1000,
				db.coverage3g8000, db.coverage3g64000, db.coverage4g1000, db.coverage4g8000, db.coverage4g64000,
				db.coverageAggregated1000, db.coverageAggregated8000, db.coverageAggregated64000)) {
			((EntityCache<?>) dao).flushEntities();
		}
	}

	private static double level(int dbm) {
		return (dbm - (double) NxConfig.HeatMapRedThreshold) / (NxConfig.HeatMapGreenThreshold - NxConfig.HeatMapRedThreshold);
	}

	@Test
	public void cellsLandInTheTablesOfTheirTechnologiesAndPrecision() throws Exception {
		importCells(binData(
				// 2G and 4G measured in a 1000 block
				new Object[] { 7400000, 46900000, 1000, 5, 0, 2, "95", "FF0000", null, null, "80", "00FF00", "85", "FFFF00" },
				// only 3G in an 8000 block, without levels or colours
				new Object[] { "7408000", "46908000", "8000", "0", "3", "0", null, null, null, null, null, null, null, null },
				// a precision without a table
				new Object[] { 7401000, 46901000, 500, 1, 1, 1, "70", "FF0000", "70", "FF0000", "70", "FF0000", "70", "FF0000" }));
		flushCoverage();

		CoverageDatabase2 file = new CoverageDatabase2();
		file.openCoverageDatabase();
		try {
			assertEquals(1, file.coverage2g1000.findAll().size());
			CoverageGlobal2g1000 gsm = file.coverage2g1000.findById("2.7400000.46900000");
			assertEquals(Integer.valueOf(7400000), gsm.getLeft());
			assertEquals(Integer.valueOf(46900000), gsm.getBottom());
			assertEquals(Integer.valueOf(7401000), gsm.getRight());
			assertEquals(Integer.valueOf(46901000), gsm.getTop());
			assertEquals(level(-95), gsm.getDbValue(), 1e-9);
			assertEquals(Integer.valueOf(0xFF0000), gsm.getRGBValue());

			CoverageGlobal4g1000 lte = file.coverage4g1000.findById("2.7400000.46900000");
			assertEquals(level(-80), lte.getDbValue(), 1e-9);
			assertEquals(Integer.valueOf(0x00FF00), lte.getRGBValue());
			CoverageGlobalAggregated1000 all = file.coverageAggregated1000.findById("2.7400000.46900000");
			assertEquals(level(-85), all.getDbValue(), 1e-9);
			assertEquals(Integer.valueOf(0xFFFF00), all.getRGBValue());
			assertEquals(0, file.coverage3g1000.findAll().size());

			CoverageGlobal3g8000 umts = file.coverage3g8000.findById("5.7408000.46908000");
			assertEquals(Integer.valueOf(46916000), umts.getTop());
			assertNull(umts.getDbValue());
			assertNull(umts.getRGBValue());
			CoverageGlobalAggregated8000 all8000 = file.coverageAggregated8000.findById("5.7408000.46908000");
			assertNull(all8000.getDbValue());
			assertEquals(0, file.coverage2g8000.findAll().size());
			assertEquals(0, file.coverage4g8000.findAll().size());

			assertEquals(1, file.coverageAggregated1000.findAll().size());
			assertEquals(1, file.coverageAggregated8000.findAll().size());
			assertEquals(0, file.coverageAggregated64000.findAll().size());
		} finally {
			file.close();
		}
	}

	@Test
	public void brokenDataIsRejectedAsTheImporterSays() throws Exception {
		byte[] data = binData(new Object[] { 7400000, 46900000, 1000, 5, 0, 0, "95", "FF0000", null, null, null, null, "95", "FF0000" });

		// a stream cut short is not imported at all
		importCells(Arrays.copyOf(data, data.length - 3));
		flushCoverage();
		CoverageDatabase2 db = engine.core.coreTasks.coverageDaos2;
		assertEquals(0, db.coverage2g1000.findAll().size());
		assertEquals(0, db.coverageAggregated1000.findAll().size());

		// a row whose count is not a number ends the import there: the rows before it stay
		byte[] rows = binData(
				new Object[] { 7400000, 46900000, 1000, 5, 0, 0, "95", "FF0000", null, null, null, null, "95", "FF0000" },
				new Object[] { 7401000, 46900000, 1000, "many", 0, 0, "95", "FF0000", null, null, null, null, "95", "FF0000" },
				new Object[] { 7402000, 46900000, 1000, 5, 0, 0, "95", "FF0000", null, null, null, null, "95", "FF0000" });
		try {
			importCells(rows);
			fail("a count that is not a number stops the import");
		} catch (NumberFormatException expected) {
		}
		flushCoverage();
		assertEquals(1, db.coverage2g1000.findAll().size());
		assertEquals(Integer.valueOf(7400000), db.coverage2g1000.findAll().get(0).getLeft());
	}
}
