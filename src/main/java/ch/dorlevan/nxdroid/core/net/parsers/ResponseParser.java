/*
 * Turns XML replies from the server into model objects with an XmlPullParser, walking events until
 * END_DOCUMENT and choosing by element name, depth and first attribute. parseServerInfo fills a
 * CellInfo and parseClientConfig a ConfigSettings from field elements at depth 3, two levels below
 * the root. parseClientConfig hands depth-3 fields lists to parseJobs or parseOperators, which
 * read depth-4 resources and depth-5 fields and return on the closing fields tag, so the outer
 * loop resumes after the list. readValue is shared by all of them and expects the parser on the
 * start tag of a value element. A pull-parser error logs and gives null, while IOException
 * propagates.
 */
package ch.dorlevan.nxdroid.core.net.parsers;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.CellInfo;
import ch.dorlevan.nxdroid.core.model.ConfigSettings;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.net.JobInfo;
import ch.dorlevan.nxdroid.core.net.OperatorInfo;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ResponseParser
{
    /**
     * Used only to log parse errors.
     */
    private NxCore core = NxCore.getInstance();
    
    /**
     * Starts at the current event, normally the start tag of the fields list, and builds one
     * OperatorInfo per depth-4 resource, whose id is the resource's first attribute. Values come
     * from depth-5 field elements chosen by their first attribute.
     */
    private static List<OperatorInfo> parseOperators(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        List<OperatorInfo> operators = new LinkedList<OperatorInfo>();
        OperatorInfo provider = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
            case XmlPullParser.START_TAG:
                if (parser.getName().equals("resource") && parser.getDepth() == 4)
                {
                    provider = new OperatorInfo();
                    provider.id = Integer.parseInt(parser.getAttributeValue(0));
                }
                if (parser.getName().equals("field") && parser.getDepth() == 5)
                {
                    if (parser.getAttributeValue(0)
                            .equals("operatorDisplayName"))
                    {
                        // nextTag moves from the field start tag to its value child so readValue
                        // can read the text; a field with no value child yields null.
                        parser.nextTag();
                        provider.displayName = readValue(parser);
                    }
                    else if (parser.getAttributeValue(0)
                            .equals(""))
                    {
                        parser.nextTag();
                        provider.operatorCode = readValue(parser);
                    }
                    else if (parser.getAttributeValue(0)
                            .equals(""))
                    {
                        parser.nextTag();
                        provider.operatorCountry = readValue(parser);
                    }
                    else if (parser.getAttributeValue(0)
                            .equals("operatorFullName"))
                    {
                        parser.nextTag();
                        provider.fullName = readValue(parser);
                    }
                }
                break;
            case XmlPullParser.END_TAG:
                // An operator is added only when its resource closes, and provider is then reset
                // so the next resource starts fresh.
                if (parser.getName().equals("resource") && parser.getDepth() == 4)
                {
                    if (provider != null)
                    {
                        operators.add(provider);
                        provider = null;
                    }
                }
                else if (parser.getName().equals("fields") && parser.getDepth() == 3)
                {
                    return operators;
                }
                break;
            }
            eventType = parser.next();
        }
        // Reached only when the document ends without a closing depth-3 fields tag.
        return operators;
    }

    /**
     * Same walk as parseOperators, but it builds JobInfo entries and converts each license text
     * through License2.fromString.
     */
    private static List<JobInfo> parseJobs(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        List<JobInfo> jobs = new LinkedList<JobInfo>();
        JobInfo job = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
            case XmlPullParser.START_TAG:
                if (parser.getName().equals("resource") && parser.getDepth() == 4)
                {
                    job = new JobInfo();
                    // The job id is the resource's first attribute; non-numeric text makes
                    // parseInt throw NumberFormatException.
                    job.id = Integer.parseInt(parser.getAttributeValue(0));
                }
                if (parser.getName().equals("field") && parser.getDepth() == 5)
                {
                    if (parser.getAttributeValue(0)
                            .equals("lastUpdate"))
                    {
                        parser.nextTag();
                        job.lastUpdate = readValue(parser);
                    }
                    else if (parser.getAttributeValue(0).equals(
                            "license"))
                    {
                        parser.nextTag();
                        job.license = License2.fromString(readValue(parser));
                    }
                    else if (parser.getAttributeValue(0).equals(
                            "jobDetailsUrl"))
                    {
                        parser.nextTag();
                        job.jobDetailsUrl = readValue(parser);
                    }
                }
                break;
            case XmlPullParser.END_TAG:
                if (parser.getName().equals("resource") && parser.getDepth() == 4)
                {
                    if (job != null)
                    {
                        jobs.add(job);
                        job = null;
                    }
                }
                else if (parser.getName().equals("fields") && parser.getDepth() == 3)
                {
                    // Stops on the list's own end tag so the outer loop in parseClientConfig can
                    // read the fields that follow.
                    return jobs;
                }
                break;
            }
            eventType = parser.next();
        }
        return jobs;
    }

    /**
     * Expects the parser on a start tag. For a value element, nextText returns its text (empty for
     * an empty element) and ends on the value end tag. Any other position, such as the field end
     * tag that nextTag reaches on a field without a value, returns null and leaves the parser
     * where it is.
     */
    private static String readValue(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String type = null;
        if (parser.getName().equals("value"))
        {
            type = parser.nextText();
            // nextText normally ends on END_TAG already, so this step moves on only if it did not.
            if (parser.getEventType() != XmlPullParser.END_TAG)
                parser.nextTag();
        }
        return type;
    }
    
    /**
     * 
     * @param data Http response data
     * @return The parsed cell info data
     * @throws IOException
     */
    public CellInfo parseServerInfo(final String data) throws IOException
    {
    	// cell is created before the loop, so a reply that has none of the known fields still
    	// yields an empty CellInfo rather than null.
    	CellInfo cell = null;	
    	try
    	{
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		factory.setNamespaceAware(true);
    		XmlPullParser parser = factory.newPullParser();
    		parser.setInput(new StringReader(data));
    		int eventType = parser.getEventType();
    		cell = new CellInfo();
    		while (eventType != XmlPullParser.END_DOCUMENT)
    		{
    			switch (eventType)
    			{
    				case XmlPullParser.START_TAG:
    					// Only depth-3 fields count; fields with the same ids at other depths are
    					// ignored.
    					if (parser.getName().equals("field") && parser.getDepth() == 3)
    					{
    						// Matching uses the first attribute's value only, so the id must be
    						// the first attribute. Example: a field with id timeZoneOffset and
    						// value 120 sets serverTimezoneOffset to 120.
    						if (parser.getAttributeValue(0).
    							equals("serverGMTTimestamp"))
    						{
    							parser.nextTag();
    							cell.serverGmtTimestamp = readValue(parser);
    						}
    						else if (parser.getAttributeValue(
    							0).equals("securedMsgInDB"))
    						{
    							parser.nextTag();
    							// Integer fields run parseInt on readValue's result, so a missing
    							// value or non-numeric text throws NumberFormatException, which
    							// this method does not catch.
    							cell.securedPacketId = Integer.parseInt(readValue(parser));
    						}
    						else if (parser.getAttributeValue(
    							0).equals("timeZoneOffset"))
    						{
    							parser.nextTag();
    							cell.serverTimezoneOffset = Integer.parseInt(readValue(parser));
    						}
    						else if (parser.getAttributeValue(
    							0).equals("ESHostingWSUrl"))
    						{
    							parser.nextTag();
    							cell.esHostingWsUrl = readValue(parser);
    						}
    						else if (parser.getAttributeValue(
    							0).equals("ESProcessWSUrl"))
    						{
    							parser.nextTag();
    							cell.esProcessWsUrl = readValue(parser);
    						}
    						else if (parser.getAttributeValue(
    							0).equals("expectedMsgInQueue"))
    						{
    							parser.nextTag();
    							cell.expectedPacketId = Integer.parseInt(readValue(parser));
    						}
    						else if (parser.getAttributeValue(
    							0).equals("userProfileUrl"))
    						{
    							parser.nextTag();
    							cell.userProfileUrl = readValue(parser);
    						}
    						else if (parser.getAttributeValue(
    							0).equals("clientId"))
    						{
    							parser.nextTag();
    							cell.clientId = readValue(parser);
    						}
    						else if (parser.getAttributeValue(
    							0).equals("qoeStatus"))
    						{
    							parser.nextTag();
    							// The qoeStatus and qosStatus integers are stored in licenseData
    							// and licenseName.
    							cell.licenseData = Integer.parseInt(readValue(parser));
    						}
    						else if (parser.getAttributeValue(
    							0).equals("qosStatus"))
    						{
    							parser.nextTag();
    							cell.licenseName = Integer.parseInt(readValue(parser));
    						}
    					}
    					break;
    			}
    			eventType = parser.next();
    		}
    	}
    	catch (final XmlPullParserException e)
    	{
    		// A malformed document discards any fields already read and returns null after
    		// logging; IOException from the reader is not caught.
    		cell = null;
    		core.appContext.errorLogger.log(e.toString());
    	}
    	return cell;
    }
    
    /**
     * 
     * @param data Http response data
     * @return The parsed config object
     * @throws IOException
     */
    public ConfigSettings parseClientConfig(final String data) throws IOException
    {
    	ConfigSettings cfg = null;
    	try
    	{
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		factory.setNamespaceAware(true);
    		XmlPullParser parser = factory.newPullParser();
    		parser.setInput(new StringReader(data));
    		int eventType = parser.getEventType();
    		// Fields absent from the reply keep the values a new ConfigSettings starts with.
    		cfg = new ConfigSettings();
    		while (eventType != XmlPullParser.END_DOCUMENT)
    		{
    			switch (eventType)
    			{
    			case XmlPullParser.START_TAG:
    				// A single field and a fields list can both sit at depth 3, and only the
    				// element name tells them apart.
    				if (parser.getName().equals("field") 
    					&& parser.getDepth() == 3)
    				{
    					if (parser.getAttributeValue(0).
    						equals("activeLicense"))
    					{
    						parser.nextTag();
    						// Boolean.valueOf gives true only for text equal to true, ignoring
    						// case; any other text or a missing value gives false.
    						cfg.activeLicense = Boolean.valueOf(readValue(parser));
    					}
    					else if (parser.getAttributeValue(0).
    						equals("activeLayer3Pcap"))
    					{
    						parser.nextTag();
    						cfg.activeLayer3Pcap = Boolean.valueOf(readValue(parser));
    					}
    					else if (parser.getAttributeValue(0).
    						equals("activeIpPcap"))
    					{
    						parser.nextTag();
    						cfg.activeIpPcap = Boolean.valueOf(readValue(parser));
    					}
    					else if (parser.getAttributeValue(0).
    						equals("passiveLicense"))
    					{
    						parser.nextTag();
    						cfg.passiveLicense = Boolean.valueOf(readValue(parser));
    					}
    					else if (parser.getAttributeValue(0).
    						equals("TTL"))
    					{
    						parser.nextTag();
    						cfg.staticRefreshPeriod = Integer.parseInt(readValue(parser));
    					}
    					else if (parser.getAttributeValue(0).
    						equals("activityRadioUploadThreshold"))
    					{
    						parser.nextTag();
    						cfg.radioUploadThreshold = Integer.parseInt(readValue(parser));
    					}
    					else if (parser.getAttributeValue(0).
    						equals("activityRadioDownloadThreshold"))
    					{
    						parser.nextTag();
    						cfg.radioDownloadThreshold = Integer.parseInt(readValue(parser));
    					}
    					else if (parser.getAttributeValue(0).
    						equals("activityIpDownloadThreshold"))
    					{
    						parser.nextTag();
    						cfg.ipDownloadThreshold = Integer.parseInt(readValue(parser));
    					}
    					else if (parser.getAttributeValue(0).
    						equals("activityIpUploadThreshold"))
    					{
    						parser.nextTag();
    						cfg.ipUploadThreshold = Integer.parseInt(readValue(parser));
    					}
    					else if (parser.getAttributeValue(0).
    						equals("automaticUpdate"))
    					{
    						parser.nextTag();
    						cfg.automaticUpdate = Boolean.valueOf(readValue(parser));
    					}
    					else if (parser.getAttributeValue(0).
    						equals("versionFileURL"))
    					{
    						parser.nextTag();
    						cfg.versionFileUrl = readValue(parser);
    					}
    					else if (parser.getAttributeValue(0).
    						equals("versionNumber"))
    					{
    						parser.nextTag();
    						cfg.version = readValue(parser);
    					}
    					else if (parser.getAttributeValue(0).
    						equals("batteryProfiling"))
    					{
    						parser.nextTag();
    						final String profilingAllowed = readValue(parser);
    						// Unlike the plain booleans above, empty or missing text leaves
    						// profileActivated as it is instead of setting false.
    						if (profilingAllowed != null && profilingAllowed.length() > 0)
    							cfg.profileActivated = Boolean.valueOf(profilingAllowed);
    					}
    					else if (parser.getAttributeValue(0).
    						equals("gpsQuotaEnabled"))
    					{
    						parser.nextTag();
    						final String quotaActive = readValue(parser);
    						if (quotaActive != null && quotaActive.length() > 0)
    							cfg.gpsQuotaEnabled = Boolean.valueOf(quotaActive);
    					}
    					else if (parser.getAttributeValue(0).
    						equals("gpsHourQuota"))
    					{
    						parser.nextTag();
    						final String hourQuotaData = readValue(parser);
    						// The null check keeps the current value when the field has no value
    						// element, but empty text still reaches parseInt and throws
    						// NumberFormatException.
    						if (hourQuotaData != null)
    							cfg.gpsHourQuota = Integer.parseInt(hourQuotaData);
    					}
    					else if (parser.getAttributeValue(0).
    						equals("gpsDayQuota"))
    					{
    						parser.nextTag();
    						final String dayQuotaData = readValue(parser);
    						if (dayQuotaData != null)
    							cfg.gpsDayQuota = Integer.parseInt(dayQuotaData);
    					}
    					else if (parser.getAttributeValue(0).
    						equals("gpsLowBatteryValue"))
    					{
    						parser.nextTag();
    						final String lowValue = readValue(parser);
    						if (lowValue != null)
    							cfg.gpsLowBatteryValue = Integer.parseInt(lowValue);
    					}
    					else if (parser.getAttributeValue(0).
    						equals("operatorWhiteListEnabled"))
    					{
    						parser.nextTag();
    						cfg.operatorWhiteListEnabled = Boolean.valueOf(readValue(parser));
    					}
    					else if (parser.getAttributeValue(0).
    						equals("allowHeatMapRequests"))
    					{
    						parser.nextTag();
    						// HeatMapSetting.parse gets the raw text, which is null when the field
    						// has no value element.
    						cfg.allowHeatMapRequests = Config.HeatMapSetting.parse(readValue(parser));
    					}
    					else if (parser.getAttributeValue(0).
    						equals("idUserProfile"))
    					{
    						parser.nextTag();
    						cfg.userProfile = Integer.parseInt(readValue(parser));
    					}
    					else if (parser.getAttributeValue(0).
    						equals("batteryDrainageEventPercentage"))
    					{
    						parser.nextTag();
    						final String batteryPercentage = readValue(parser);
    						if (batteryPercentage != null)
    							cfg.batteryDrainageEventPercentage = Integer.parseInt(batteryPercentage);
    					}
    					else if (parser.getAttributeValue(0).
    						equals("batteryDrainageEventPeriod"))
    					{
    						parser.nextTag();
    						final String batteryPeriod = readValue(parser);
    						if (batteryPeriod != null)
    							cfg.batteryDrainageEventPeriod = Integer.parseInt(batteryPeriod);
    					}
    					else if (parser.getAttributeValue(0).
    						equals("smsSessionDuration"))
    					{
    						parser.nextTag();
    						final String smsDuration = readValue(parser);
    						if (smsDuration != null)
    							cfg.smsSessionDuration = Integer.parseInt(smsDuration);
    					}
    					else if (parser.getAttributeValue(0).
    						equals("debugLevel"))
    					{
    						parser.nextTag();
    						final String debugLevel = readValue(parser);
    						if (debugLevel != null)
    							cfg.debugLevel = Integer.parseInt(debugLevel);
    					}
    					else if (parser.getAttributeValue(0).
    						equals("debugTime"))
    					{
    						parser.nextTag();
    						final String debugTime = readValue(parser);
    						if (debugTime != null)
    							cfg.diagnosticLogSeconds = Integer.parseInt(debugTime);
    					}
    				}
    				else if (parser.getName().equals("fields")
    					&& parser.getDepth() == 3)
    				{
    					// The sub-parsers start on this start tag and return on its end tag, so
    					// the next() below steps past the whole list. A list with any other first
    					// attribute is not parsed, and its depth-5 fields fail the depth-3 test
    					// and are skipped.
    					if (parser.getAttributeValue(0).equals("jobs"))
    					{
    						cfg.jobs = parseJobs(parser);
    					}
    					else if (parser.getAttributeValue(0).
    						equals("operatorWhiteList"))
    					{
    						cfg.operators = parseOperators(parser);
    					}
    				}
    				break;
    			}
    			eventType = parser.next();
    		}
    	}
    	catch (final XmlPullParserException e)
    	{
    		// Any pull-parser error drops the partly filled config and returns null.
    		cfg = null;
    		core.appContext.errorLogger.log(e.toString());
    	}
    	return cfg;
    }
}
