package ch.dorlevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class UtilRulesTest {

	@Test
	public void datesPrintGmtAndCountWholeSeconds() {
		assertEquals("1970-01-01 01:00:00", Dates.formatTimestamp("0", 3600L));
		assertEquals("", Dates.formatTimestamp(null, 0));
		assertEquals("1970-01-01 00:00:01.500", Dates.formatMillis(1500));
		assertEquals(655, Dates.millisUntilNextSecond(12345));
		assertEquals(1000, Dates.millisUntilNextSecond(2000));
		assertEquals(4, Dates.secondsBetween(5999, "1001"));
	}

	@Test
	public void sizesChooseTheirUnit() {
		assertEquals("0.5 KB", SizeFormat.format2(512));
		assertEquals("2 KB", SizeFormat.format2(2048));
		assertEquals("3 MB", SizeFormat.format2(3 * SizeFormat.MEGABYTE));
		assertEquals("2.5 GB", SizeFormat.format2(2.5F * SizeFormat.GIGABYTE));
		assertEquals("-2 KB", SizeFormat.format2(-2048));
		assertEquals(3F, SizeFormat.parse(3 * SizeFormat.MEGABYTE), 0F);
	}

	@Test
	public void statisticsAndFormatsStayLocaleFree() {
		assertEquals(1.0, Statistics.stdDev(Arrays.asList(2, 4)), 1e-9);
		assertTrue(Double.isNaN(Statistics.stdDev(Collections.singletonList(1))));
		assertEquals("1.50", Strings.format("%.2f", 1.5));
		assertEquals("0aff", Strings.toHex(Strings.hexToBytes("0aff")));
	}
}
