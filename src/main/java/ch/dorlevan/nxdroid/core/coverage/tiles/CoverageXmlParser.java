/*
 * Turns an XML coverage response into stored heat-map tiles through a SAX handler whose callbacks
 * share state for one resource at a time. startElement opens a field map when a resource begins
 * and records each field's id. characters collects text only while a resource is open, and
 * endElement copies each value's text into its field. When the resource closes, endElement
 * converts the collected fields into tiles. One tile is inserted and cached for each of sec2G,
 * sec3G and sec4G that is non-zero, plus an aggregate tile, each through the DAO that matches the
 * tile's precision.
 */
package ch.dorlevan.nxdroid.core.coverage.tiles;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal2g1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal2g64000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal2g8000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal3g1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal3g64000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal3g8000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal4g1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal4g64000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal4g8000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobalAggregated1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobalAggregated64000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobalAggregated8000;

import ch.dorlevan.util.Strings;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class CoverageXmlParser {

	/**
	 * Inner non-static class, so an instance is made from a CoverageXmlParser instance, as in
	 * xmlParser.new CoverageHandler(). One handler holds the state of one parse. It relies on SAX
	 * calling startDocument before any text arrives, because that is where textBuffer is created.
	 */
	public final class CoverageHandler extends DefaultHandler {
		
		/**
		 * Maps field id to raw text for the resource being parsed. It is null while outside any
		 * resource element, and characters and endElement then ignore their input.
		 */
		private HashMap<String, String> resourceFields;
		/**
		 * Text accumulated since the last reset; it is emptied when a value starts and after every
		 * end tag inside a resource.
		 */
		private StringBuilder textBuffer;

		/**
		 * Text of the last value element seen. It is reset to "" when a field starts, so a field
		 * without a value stores nothing.
		 */
		private String currentValue;
		/**
		 * Id attribute of the current field, used as the map key; a repeated id overwrites the
		 * earlier entry.
		 */
		private String currentFieldId;
		
		/**
		 * resource, field and value are matched against element local names; the other strings are
		 * field ids read from resourceFields.
		 */
		final String longitudeKey = "longitude";
		final String latitudeKey = "latitude";
		final String mccKey = "mcc";
		final String mncKey = "mnc";
		final String sec2gKey = "sec2G";
		final String sec3gKey = "sec3G";
		final String sec4gKey = "sec4G";
		final String precisionKey = "precision";
		final String totalRxLevLinearKey = "totalRxLevLinear";
		final String totalRxLevDbKey = "totalRxLevDB";
		final String totalRxLevLinearRgbKey = "totalRxLevLinearRGB";
		final String totalRxLevDbRgbKey = "totalRxLevDBRGB";
		final String totalRscpLinearKey = "totalRSCPLinear";
		final String totalRscpDbKey = "totalRSCPDB";
		final String totalRscpLinearRgbKey = "totalRSCPLinearRGB";
		final String totalRscpDbRgbKey = "totalRSCPDBRGB";
		final String totalRsrpLinearKey = "totalRSRPLinear";
		final String totalRsrpDbKey = "totalRSRPDB";
		final String totalRsrpLinearRgbKey = "totalRSRPLinearRGB";
		final String totalRsrpDbRgbKey = "totalRSRPDBRGB";
		final String totalLinearKey = "totalLinear";
		final String totalLinearRgbKey = "totalLinearRGB";
		final String totalDbKey = "totalDB";
		final String totalDbRgbKey = "totalDBRGB";
		final String resourceKey = "resource";
		final String fieldKey = "field";		
		final String valueKey = "value";

		/**
		 * Singleton core whose coreTasks.coverageDaos2 holds the tile DAOs written to in
		 * endElement.
		 */
		private NxCore core;
		
		public CoverageHandler() {
			core = NxCore.getInstance();
		}
		
		@Override
		public final void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);

			// SAX may split one text node over several calls, and each call appends to the same
			// buffer.
			if (resourceFields != null) {
				textBuffer.append(ch, start, length);
			}
		}

		@Override
		public final void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);

			if (resourceFields != null) {
				if (localName.equals(valueKey)) {
					// Holds all text since the value element started.
					currentValue = textBuffer.toString();

				} else if (localName.equals(fieldKey)) {
					// Empty values are skipped, so such a field reads as null below and the
					// matching tile value stays null.
					if (currentValue != null && currentValue.length() > 0) {
						resourceFields.put(currentFieldId, currentValue);
					}

				} else if (localName.equals(resourceKey)) {
					// These six ids must be present as decimal integers. Integer.parseInt throws
					// NumberFormatException on a missing (null) or non-numeric entry, and that
					// ends the whole parse.
					int sec2gPassive = Integer.parseInt(resourceFields.get(sec2gKey));
					int sec3gPassive = Integer.parseInt(resourceFields.get(sec3gKey));
					int sec4gPassive = Integer.parseInt(resourceFields.get(sec4gKey));

					int latitude = Integer.parseInt(resourceFields.get(latitudeKey));
					int longitude = Integer.parseInt(resourceFields.get(longitudeKey));
					int precision = Integer.parseInt(resourceFields.get(precisionKey));

					// 2G
					if (sec2gPassive != 0) {
						// Both stay null when the resource lacks the matching field, and the tile
						// then stores null.
						Double totalRxLevDBnormalized = null;
						Integer totalRxLevDBRGB = null;
						int mip;

						if (resourceFields.get(totalRxLevDbKey) != null) {
							// The field holds the level without its sign, so it is negated: "85"
							// becomes -85.0. The next line maps it linearly so that
							// HeatMapRedThreshold gives 0.0 and HeatMapGreenThreshold gives 1.0.
							// Nothing clamps the result, so levels beyond the thresholds fall
							// below 0 or above 1.
							double totalRxLevDB = Integer.parseInt(resourceFields.get(totalRxLevDbKey)) * -1;
							totalRxLevDBnormalized = (totalRxLevDB - NxConfig.HeatMapRedThreshold) / (NxConfig.HeatMapGreenThreshold - NxConfig.HeatMapRedThreshold);
						}

						if (resourceFields.get(totalRxLevDbRgbKey) != null) {
							// The colour is parsed as hexadecimal, so "FF8000" becomes 16744448.
							totalRxLevDBRGB = Integer.parseInt(resourceFields.get(totalRxLevDbRgbKey), 16);
						}

						// Mip
						mip = (int) ((Math.log(precision / 500) / Math.log(2)) + 1.0);

						// mip is log2(precision / 500) + 1, using integer division and truncated
						// to int: 1000 gives 2, 8000 gives 5 and 64000 gives 8. The key joins mip,
						// longitude and latitude, e.g. "5.8000.464000" for precision 8000 at
						// longitude 8000, latitude 464000.
						String key = Strings.format("%s.%s.%s", mip, longitude, latitude);

						// Only precisions 1000, 8000 and 64000 have a tile DAO; any other
						// precision stores no tile here. The tile extends precision units up and
						// right from its bottom-left corner: precision 8000 at (8000, 464000)
						// gives right 16000 and top 472000.
						switch (precision) {
						case 1000:
							CoverageGlobal2g1000 tile2g1000 = core.coreTasks.coverageDaos2.coverage2g1000.createEntity();
							tile2g1000.setKey(key);
							tile2g1000.setBottom(latitude);
							tile2g1000.setLeft(longitude);
							tile2g1000.setTop(latitude + precision);
							tile2g1000.setRight(longitude + precision);
							tile2g1000.setDbValue(totalRxLevDBnormalized);
							tile2g1000.setRGBValue(totalRxLevDBRGB);
							// The tile is inserted into storage first and then cached through the
							// same DAO.
							core.coreTasks.coverageDaos2.coverage2g1000.insert(tile2g1000);
							core.coreTasks.coverageDaos2.coverage2g1000.cache(tile2g1000);
							break;
						case 8000:
							CoverageGlobal2g8000 tile2g8000 = core.coreTasks.coverageDaos2.coverage2g8000.createEntity();
							tile2g8000.setKey(key);
							tile2g8000.setBottom(latitude);
							tile2g8000.setLeft(longitude);
							tile2g8000.setTop(latitude + precision);
							tile2g8000.setRight(longitude + precision);
							tile2g8000.setDbValue(totalRxLevDBnormalized);
							tile2g8000.setRGBValue(totalRxLevDBRGB);
							core.coreTasks.coverageDaos2.coverage2g8000.insert(tile2g8000);
							core.coreTasks.coverageDaos2.coverage2g8000.cache(tile2g8000);
							break;
						case 64000:
							CoverageGlobal2g64000 tile2g64000 = core.coreTasks.coverageDaos2.coverage2g64000.createEntity();
							tile2g64000.setKey(key);
							tile2g64000.setBottom(latitude);
							tile2g64000.setLeft(longitude);
							tile2g64000.setTop(latitude + precision);
							tile2g64000.setRight(longitude + precision);
							tile2g64000.setDbValue(totalRxLevDBnormalized);
							tile2g64000.setRGBValue(totalRxLevDBRGB);
							core.coreTasks.coverageDaos2.coverage2g64000.insert(tile2g64000);					
							core.coreTasks.coverageDaos2.coverage2g64000.cache(tile2g64000);
							break;
						}
					}
					// 3G
					if (sec3gPassive != 0) {
						// Same steps as the 2G block, using the totalRSCPDB and totalRSCPDBRGB
						// fields and the 3G tile DAOs.
						Double totalRSCPDBnormalized = null;
						Integer totalRSCPDBRGB = null;
						int mip;

						if (resourceFields.get(totalRscpDbKey) != null) {
							double totalRSCPDB = Integer.parseInt(resourceFields.get(totalRscpDbKey)) * -1;
							totalRSCPDBnormalized = (totalRSCPDB - NxConfig.HeatMapRedThreshold) / (NxConfig.HeatMapGreenThreshold - NxConfig.HeatMapRedThreshold);
						}

						if (resourceFields.get(totalRscpDbRgbKey) != null) {
							totalRSCPDBRGB = Integer.parseInt(resourceFields.get(totalRscpDbRgbKey), 16);
						}

						// Mip
						mip = (int) ((Math.log(precision / 500) / Math.log(2)) + 1.0);

						String key = Strings.format(	"%s.%s.%s", mip, longitude, latitude);

						switch (precision) {
						case 1000:
							CoverageGlobal3g1000 tile3g1000 = core.coreTasks.coverageDaos2.coverage3g1000.createEntity();
							tile3g1000.setKey(key);
							tile3g1000.setBottom(latitude);
							tile3g1000.setLeft(longitude);
							tile3g1000.setTop(latitude + precision);
							tile3g1000.setRight(longitude + precision);
							tile3g1000.setDbValue(totalRSCPDBnormalized);
							tile3g1000.setRGBValue(totalRSCPDBRGB);
							core.coreTasks.coverageDaos2.coverage3g1000.insert(tile3g1000);
							core.coreTasks.coverageDaos2.coverage3g1000.cache(tile3g1000);
							break;
						case 8000:
							CoverageGlobal3g8000 tile3g8000 = core.coreTasks.coverageDaos2.coverage3g8000.createEntity();
							tile3g8000.setKey(key);
							tile3g8000.setBottom(latitude);
							tile3g8000.setLeft(longitude);
							tile3g8000.setTop(latitude + precision);
							tile3g8000.setRight(longitude + precision);
							tile3g8000.setDbValue(totalRSCPDBnormalized);
							tile3g8000.setRGBValue(totalRSCPDBRGB);
							core.coreTasks.coverageDaos2.coverage3g8000.insert(tile3g8000);
							core.coreTasks.coverageDaos2.coverage3g8000.cache(tile3g8000);
							break;
						case 64000:
							CoverageGlobal3g64000 tile3g64000 = core.coreTasks.coverageDaos2.coverage3g64000.createEntity();
							tile3g64000.setKey(key);
							tile3g64000.setBottom(latitude);
							tile3g64000.setLeft(longitude);
							tile3g64000.setTop(latitude + precision);
							tile3g64000.setRight(longitude + precision);
							tile3g64000.setDbValue(totalRSCPDBnormalized);
							tile3g64000.setRGBValue(totalRSCPDBRGB);
							core.coreTasks.coverageDaos2.coverage3g64000.insert(tile3g64000);					
							core.coreTasks.coverageDaos2.coverage3g64000.cache(tile3g64000);	
							break;
						}
					}

					// 4G
					if (sec4gPassive != 0) {
						// Same steps as the 2G block, using the totalRSRPDB and totalRSRPDBRGB
						// fields and the 4G tile DAOs.
						Double totalRSRPDBnormalized = null;
						Integer totalRSRPDBRGB = null;
						int mip;

						if (resourceFields.get(totalRsrpDbKey) != null) {
							double totalRSRPDB = Integer.parseInt(resourceFields.get(totalRsrpDbKey)) * -1;
							totalRSRPDBnormalized = (totalRSRPDB - NxConfig.HeatMapRedThreshold) / (NxConfig.HeatMapGreenThreshold - NxConfig.HeatMapRedThreshold);
						}

						if (resourceFields.get(totalRsrpDbRgbKey) != null) {
							totalRSRPDBRGB = Integer.parseInt(resourceFields.get(totalRsrpDbRgbKey), 16);
						}

						// Mip
						mip = (int) ((Math.log(precision / 500) / Math.log(2)) + 1.0);

						String key = Strings.format("%s.%s.%s", mip, longitude, latitude);

						switch (precision) {
						case 1000:
							CoverageGlobal4g1000 lte1000 = core.coreTasks.coverageDaos2.coverage4g1000.createEntity();
							lte1000.setKey(key);
							lte1000.setBottom(latitude);
							lte1000.setLeft(longitude);
							lte1000.setTop(latitude + precision);
							lte1000.setRight(longitude + precision);
							lte1000.setDbValue(totalRSRPDBnormalized);
							lte1000.setRGBValue(totalRSRPDBRGB);
							core.coreTasks.coverageDaos2.coverage4g1000.insert(lte1000);
							core.coreTasks.coverageDaos2.coverage4g1000.cache(lte1000);
							break;
						case 8000:
							CoverageGlobal4g8000 lte8000 = core.coreTasks.coverageDaos2.coverage4g8000.createEntity();
							lte8000.setKey(key);
							lte8000.setBottom(latitude);
							lte8000.setLeft(longitude);
							lte8000.setTop(latitude + precision);
							lte8000.setRight(longitude + precision);
							lte8000.setDbValue(totalRSRPDBnormalized);
							lte8000.setRGBValue(totalRSRPDBRGB);
							core.coreTasks.coverageDaos2.coverage4g8000.insert(lte8000);
							core.coreTasks.coverageDaos2.coverage4g8000.cache(lte8000);
							break;
						case 64000:
							CoverageGlobal4g64000 lte64000 = core.coreTasks.coverageDaos2.coverage4g64000.createEntity();
							lte64000.setKey(key);
							lte64000.setBottom(latitude);
							lte64000.setLeft(longitude);
							lte64000.setTop(latitude + precision);
							lte64000.setRight(longitude + precision);
							lte64000.setDbValue(totalRSRPDBnormalized);
							lte64000.setRGBValue(totalRSRPDBRGB);
							core.coreTasks.coverageDaos2.coverage4g64000.insert(lte64000);					
							core.coreTasks.coverageDaos2.coverage4g64000.cache(lte64000);
							break;
						}
					}

					// Local Aggregated
					if (sec2gPassive + sec3gPassive + sec4gPassive != 0) {
						// The aggregate tile is written when the three sec values sum to non-zero,
						// using totalDB and totalDBRGB. For example, sec values 0, 3, 0 store a 3G
						// tile and an aggregate tile, but no 2G or 4G tile.
						Double totalDBnormalized = null;
						Integer totalDBRGB = null;

						int mip;

						if (resourceFields.get(totalDbKey) != null) {
							double totalDB = Integer.parseInt(resourceFields.get(totalDbKey)) * -1;
							totalDBnormalized = (totalDB - NxConfig.HeatMapRedThreshold) / (NxConfig.HeatMapGreenThreshold - NxConfig.HeatMapRedThreshold);
						}

						if (resourceFields.get(totalDbRgbKey) != null) {
							totalDBRGB = Integer.parseInt(resourceFields.get(totalDbRgbKey), 16);
						}

						// Mip
						mip = (int) ((Math.log(precision / 500) / Math.log(2)) + 1.0);

						String key = Strings.format("%s.%s.%s", mip, longitude, latitude);

						switch (precision) {
						case 1000:
							CoverageGlobalAggregated1000 tileAggregated1000 = core.coreTasks.coverageDaos2.coverageAggregated1000.createEntity();
							tileAggregated1000.setKey(key);
							tileAggregated1000.setBottom(latitude);
							tileAggregated1000.setLeft(longitude);
							tileAggregated1000.setTop(latitude + precision);
							tileAggregated1000.setRight(longitude + precision);
							tileAggregated1000.setDbValue(totalDBnormalized);
							tileAggregated1000.setRGBValue(totalDBRGB);
							core.coreTasks.coverageDaos2.coverageAggregated1000.insert(tileAggregated1000);
							core.coreTasks.coverageDaos2.coverageAggregated1000.cache(tileAggregated1000);
							break;
						case 8000:
							CoverageGlobalAggregated8000 tileAggregated8000 = core.coreTasks.coverageDaos2.coverageAggregated8000.createEntity();
							tileAggregated8000.setKey(key);
							tileAggregated8000.setBottom(latitude);
							tileAggregated8000.setLeft(longitude);
							tileAggregated8000.setTop(latitude + precision);
							tileAggregated8000.setRight(longitude + precision);
							tileAggregated8000.setDbValue(totalDBnormalized);
							tileAggregated8000.setRGBValue(totalDBRGB);
							core.coreTasks.coverageDaos2.coverageAggregated8000.insert(tileAggregated8000);
							core.coreTasks.coverageDaos2.coverageAggregated8000.cache(tileAggregated8000);
							break;
						case 64000:
							CoverageGlobalAggregated64000 tileAggregated64000 = core.coreTasks.coverageDaos2.coverageAggregated64000.createEntity();
							tileAggregated64000.setKey(key);
							tileAggregated64000.setBottom(latitude);
							tileAggregated64000.setLeft(longitude);
							tileAggregated64000.setTop(latitude + precision);
							tileAggregated64000.setRight(longitude + precision);
							tileAggregated64000.setDbValue(totalDBnormalized);
							tileAggregated64000.setRGBValue(totalDBRGB);
							core.coreTasks.coverageDaos2.coverageAggregated64000.insert(tileAggregated64000);					
							core.coreTasks.coverageDaos2.coverageAggregated64000.cache(tileAggregated64000);
							break;
						}
					}

					// Clearing the map marks the resource as finished: text and end tags are
					// ignored until the next resource element starts.
					resourceFields = null; // Parsing done
				}

				// The buffer is emptied after every closing tag inside a resource and again when a
				// value element starts, so each value holds only its own text.
				textBuffer.setLength(0);
			}
		}

		@Override
		public final void startDocument() throws SAXException {
			super.startDocument();

			textBuffer = new StringBuilder();
		}

		@Override
		public final void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);

			// Each resource gets a fresh map, so fields never carry over from one resource to the
			// next.
			if (localName.equals(resourceKey)) {
				resourceFields = new HashMap<String, String>();
			} else if (localName.equals(fieldKey)) {
				currentValue = "";
				// Attributes.getValue returns null when the element has no id attribute.
				currentFieldId = attributes.getValue("id");
			} else if (localName.equals(valueKey)) {
				// Text before the value element is whitespace between tags, so it is dropped.
				textBuffer.setLength(0);
			}
		}
	}
}
