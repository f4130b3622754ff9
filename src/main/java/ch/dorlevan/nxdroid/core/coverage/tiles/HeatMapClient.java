/*
 * Asks the server for passive heat-map coverage inside a latitude/longitude box and stores the
 * returned tiles. requestHeatMap builds filter, projection and grouping XML and sends them with
 * credentials as request headers through sendRequest. It then reads the body with the binary
 * importer, or with a CoverageHandler SAX parse when binaryFormat is false, and maps the outcome
 * to a Result code.
 */
package ch.dorlevan.nxdroid.core.coverage.tiles;

import android.util.Base64;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.bindata.CoverageImporter;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public final class HeatMapClient {
	private NxCore core = NxCore.getInstance();
	
	/**
	 * True as initialized, so the request carries bindata=true and the body goes to
	 * CoverageImporter.
	 */
	private boolean binaryFormat = true;
	
	private CoverageXmlParser xmlParser = new CoverageXmlParser();
	private CoverageImporter binaryParser = new CoverageImporter();

	/**
	 * Int codes returned by requestHeatMap; values() returns a copy, so callers cannot change the
	 * shared array.
	 */
	public static final class Result {
		public static final int SUCCESS = 1, NETWORK_ERROR = 2, TEMPORARY_ERROR = 3, PERMANENT_ERROR = 4;
		
		private static final int[] VALUES = { SUCCESS, NETWORK_ERROR, TEMPORARY_ERROR, PERMANENT_ERROR };
		
		public static int[] values() {
			return VALUES.clone();
		}
		
		protected Result() {}
	}
	
	private final class Response2 {
		public int statusCode;
		public InputStream body;
	}
	
	/**
	 * Every entry of fields is sent as an HTTP request header; there is no request body. For error
	 * statuses the body is left null, so the caller can classify the status.
	 */
	private Response2 sendRequest(URL url, HashMap<String, String> fields) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		Response2 response = new Response2();
		connection.setRequestProperty("Host", url.getHost());
		for (String key : fields.keySet()) {
			connection.setRequestProperty(key, fields.get(key));
		}
		// getResponseCode sends the request (GET, the default method) and waits for the status.
		response.statusCode = connection.getResponseCode();
		if (response.statusCode < 400) {
			response.body = new BufferedInputStream(connection.getInputStream());
		}
		return response;
	}

	public final int requestHeatMap(int minLatitude, int maxLatitude, int minLongitude, int maxLongitude, int timestamp,
			int precisionMask, Client client) {
		// Timestamps below 1 are raised to 1, and the month window starts 12 earlier, floored at
		// 1. Timestamp 30 asks for months 18 to 30 inclusive; timestamp 5 asks for months 1 to 5.
		if (timestamp <= 0) {
			timestamp = 1;
		}

		int monthStart = timestamp - 12;

		if (monthStart <= 0) {
			monthStart = 1;
		}

		double latitudeRange = (double) maxLatitude - minLatitude;
		double longitudeRange = (double) maxLongitude - minLongitude;
		// The row limit is 1.5 times the number of precisionMask cells in the box, truncated: an
		// 8000 by 16000 box with mask 1000 gives 8 * 16 * 1.5 = 192.
		int noOfTiles = (int) ((latitudeRange / precisionMask * longitudeRange / precisionMask) * 1.5);

		// Latitude and longitude bounds are strict, while month bounds are inclusive. The
		// comparators are XML-escaped because the filters are XML text.
		String xmlFilters = "<filters>" + "   <filter column=\"latitude\" comparator=\"&gt;\"><value>"
				+ String.valueOf(minLatitude) + "</value></filter>"
				+ "   <filter column=\"latitude\" comparator=\"&lt;\"><value>" + String.valueOf(maxLatitude)
				+ "</value></filter>" + "   <filter column=\"longitude\" comparator=\"&gt;\"><value>"
				+ String.valueOf(minLongitude) + "</value></filter>" + "    <filter column=\"longitude\" comparator=\"&lt;\"><value>"
				+ String.valueOf(maxLongitude) + "</value></filter>" + "   <filter column=\"month\" comparator=\"&lt;=\"><value>"
				+ String.valueOf(timestamp) + "</value></filter>" + "   <filter column=\"month\" comparator=\"&gt;=\"><value>"
				+ String.valueOf(monthStart) + "</value></filter>" + "</filters>";
		
		URL url;
		
		try {
			// A malformed endpoint is logged and rethrown unchecked instead of returned as a
			// Result.
			url = new URL(SettingsStore.getServerEndPoint() + '/' + SettingsStore.getServerCompanyId() + "/heatMaps/passive");
		} catch (MalformedURLException e1) {
			core.appContext.errorLogger.log(e1);
			throw new RuntimeException(e1);
		}

		// NO_WRAP keeps the Base64 of "installId:userId" free of line breaks, which a header value
		// cannot contain.
		String authcode = "NxRay " + new String(Base64.encode((client.getInstallId() + ":" + client.getUserId()).getBytes(), Base64.NO_WRAP));

		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("precisionMask", String.valueOf(precisionMask));
		fields.put("platform", NxCore.mode.getPlatformName());
		fields.put("Authorization", authcode);
		fields.put("filters", xmlFilters);
		fields.put("projections", "<projections>"
				+ "   <projection function=\"sum\" column=\"sec2G\" alias=\"sec2G\" />"
				+ "   <projection function=\"sum\" column=\"totalRxLevLinear\" alias=\"totalRxLevLinear\" />"
				+ "   <projection function=\"sum\" column=\"totalRxLevDB\" alias=\"totalRxLevDB\" />"
				+ "   <projection function=\"sum\" column=\"sec3G\" alias=\"sec3G\" />"
				+ "   <projection function=\"sum\" column=\"totalRSCPLinear\" alias=\"totalRSCPLinear\" />"
				+ "   <projection function=\"sum\" column=\"totalRSCPDB\" alias=\"totalRSCPDB\" />"
				+ "   <projection function=\"sum\" column=\"sec4G\" alias=\"sec4G\" />"
				+ "   <projection function=\"sum\" column=\"totalRSRPLinear\" alias=\"totalRSRPLinear\" />"
				+ "   <projection function=\"sum\" column=\"totalRSRPDB\" alias=\"totalRSRPDB\" />"
				+ "   <projection column=\"precision\" alias=\"precision\" />"
				+ "</projections>");
		fields.put("groups", "<groups>" + "   <group column=\"mcc\" alias=\"mcc\" />" 
				+ "   <group column=\"mnc\" alias=\"mnc\" />"
				+ "   <group column=\"latitude\" alias=\"latitude\" />"
				+ "   <group column=\"longitude\" alias=\"longitude\" />" + "</groups>");
		fields.put("limit", String.valueOf(noOfTiles));
		if (binaryFormat) {
			fields.put("bindata", "true");
		}
		
		Response2 response = null;
		
		try {
			// Any failure to connect or to read the status becomes NETWORK_ERROR.
			response = sendRequest(url, fields);
		} catch (Exception e) {
			core.appContext.errorLogger.log(e);
			return Result.NETWORK_ERROR;
		}
		
		// Only status 200 with a body is parsed. Other statuses of 500 and above give
		// TEMPORARY_ERROR, and the rest give PERMANENT_ERROR.
		if (response.statusCode == 200 && response.body != null) {

			// Parse
			try {
				if (binaryFormat) {
					binaryParser.importStream(response.body);
				} else {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					CoverageXmlParser.CoverageHandler handler = xmlParser.new CoverageHandler();
					factory.newSAXParser().parse(new InputSource(response.body), handler);
				}
			} catch (Exception e) {
				// A parse failure, including a NumberFormatException thrown by the handler, closes
				// the stream and reports TEMPORARY_ERROR.
				core.appContext.errorLogger.log(e);

				try {
					response.body.close();
				} catch (IOException e2) {
					core.appContext.errorLogger.log(e2);
				}

				core.appContext.errorLogger.log("Temporary Server Error: Parse error");
				return Result.TEMPORARY_ERROR;
			}

			try {
				response.body.close();
			} catch (IOException e) {
				core.appContext.errorLogger.log(e);
			}
			return Result.SUCCESS;
		} else {
			if (response.statusCode >= 500) {
				core.appContext.errorLogger.log("Temporary Server Error: " + Integer.toString(response.statusCode));
				return Result.TEMPORARY_ERROR;
			} else {
				core.appContext.errorLogger.log("Permanent Server Error: " + Integer.toString(response.statusCode));
				return Result.PERMANENT_ERROR;
			}
		}
	}
}
