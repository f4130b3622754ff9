package ch.dorlevan.nxdroid.core.net.parsers;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.net.QueueStatus;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class QueueStatusParser
{
    private NxCore core = NxCore.getInstance();

    /**
     * Parses queue status XML retrieved from the server into a
     * {@link QueueStatus} object.
     * 
     * @param data The XML data holding a queue status response
     * @return The {@link QueueStatus} object parsed from the XML data
     * @throws IOException
     */
    public QueueStatus parseQueueStatus(final String data) throws IOException
    {
        QueueStatus result = null;
        try
        {
            result = new QueueStatus();

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // External entities and DTDs read as empty, so a reply cannot pull in local files or other URLs.
            db.setEntityResolver(new EntityResolver()
            {
                @Override
                public InputSource resolveEntity(final String publicId, final String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            Document xml = db.parse(new InputSource(new StringReader(data)));

            result.securedMsgCount = core.eventServices.xPathHelper.evaluateInteger(
                    "/data/resource/field[@id='securedMsgInDB']/value/text()", xml);
            result.expectedMsgIdInQueue = core.eventServices.xPathHelper.evaluateInteger(
                    "/data/resource/field[@id='expectedMsgIdInQueue']/value/text()", xml);
        }
        catch (final SAXException e)
        {
            result = null;
            core.appContext.errorLogger.log(e.toString());
        }
        catch (final ParserConfigurationException e)
        {
            throw new RuntimeException(e);
        }
        catch (final XPathExpressionException e)
        {
            throw new RuntimeException(e);
        }
        return result;
    }

}
