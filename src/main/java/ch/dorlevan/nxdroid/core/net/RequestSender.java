/*
 * Builds the client's HTTP calls to the server and sends them: installation validation, queue
 * notices for packets, log uploads, and plain or authorized GETs. The three POST/PUT methods parse
 * a base URL and rebuild it through withDefaultPort, which gives an explicit port and a path made
 * of the base path plus ids. Every method adds a Platform header, and the queue and authorized
 * calls also add an Authorization value from buildAuthHeader, before handing off to HttpTransfer.
 * URISyntaxException is logged and rethrown unchecked in every method; other IOExceptions from the
 * transfer reach the caller. All calls read shared state from the NxCore singleton held in core.
 */
package ch.dorlevan.nxdroid.core.net;

import android.util.Base64;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.http.HttpResponse;
import ch.dorlevan.nxdroid.core.http.HttpTransfer;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;
import ch.dorlevan.nxdroid.core.subscribers.UploadLogsSubscriber;
import ch.dorlevan.util.Strings;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public final class RequestSender
{
    /**
     * Singleton taken when the sender is created; it supplies device info, the error logger, the
     * shared transfer object and the subscribers.
     */
    NxCore core = NxCore.getInstance();

    /**
     * Replaces the URL's path with endpoint and makes the port explicit for http and https; other
     * protocols keep getPort(), where -1 means no port was given. Example: https with host srv and
     * no port gives -1, which becomes 443, while http with port 8080 keeps 8080. Callers start
     * endpoint with url.getFile(), which is the only reason the original path and query survive.
     */
    private static URL withDefaultPort(final URL url, final String endpoint) throws MalformedURLException
    {
        URL newUrl;
        int port = url.getPort();
        switch (url.getProtocol())
        {
        case "https":
            if (port == -1)
                port = 443;
            break;
        case "http":
            if (port == -1)
                port = 80;
            break;
        default:
            break;
        }
        newUrl = new URL(url.getProtocol(), url.getHost(), port, endpoint);
        return newUrl;
    }
    
    /**
     * Joins install id first, then user id, around a colon, and Base64-encodes the bytes in the
     * default charset; NO_WRAP keeps the result on one line, so it can be a header value. Install
     * id abc and user id 42 give abc:42, encoded as YWJjOjQy.
     */
    private static String buildAuthHeader(final Client client)
    {
    	String userAndInstallationId = client.getInstallId() + ":" + client.getUserId();
    	String authValue = "";
    	authValue += new String(Base64.encode(userAndInstallationId.getBytes(), Base64.NO_WRAP));
    	return authValue;
    }

    public HttpResponse validateInstallation(final Client client) throws IOException
    {
        try
        {
            // Model and manufacturer must be set before validation. The IllegalStateException is
            // unchecked and not caught below, so it reaches the caller.
            if (core.bufferStore.deviceInfo.model == null || core.bufferStore.deviceInfo.manufacturer == null)
            {
                throw new IllegalStateException("Model or Manufacturer not set");
            }

            String lic = "";
            if (NxConfig.QoE_Allowed)
            {
                lic += "";
                if (NxConfig.QoS_Allowed)
                    lic += "";
            }
            else if (NxConfig.QoS_Allowed)
            {
                lic += "";
            }

            // Fills the fields in order: user id as imsi, install id, model, manufacturer, the SIM
            // mcc/mnc from the current bucket's stable part as origin, the bufferStore mcc/mnc as
            // registered, then lic.
            final String requestXML = Strings.format(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data><resource>\n"
                    + "<field id=\"imsi\"><value>%s</value></field>\n"
                    + "<field id=\"installationId\"><value>%s</value></field>\n"
                    + "<field id=\"model\"><value>%s</value></field>\n"
                    + "<field id=\"manufacturer\"><value>%s</value></field>\n"
                    + "<field id=\"mccOrigin\"><value>%s</value></field>\n"
                    + "<field id=\"mncOrigin\"><value>%s</value></field>\n"
                    + "<field id=\"mccRegistered\"><value>%s</value></field>\n"
                    + "<field id=\"mncRegistered\"><value>%s</value></field>\n"
                    + "<field id=\"license\"><value>%s</value></field>\n"
                    + "</resource></data>",
                    client.getUserId(), client.getInstallId(), core.bufferStore.deviceInfo.model, core.bufferStore.deviceInfo.manufacturer,
                    core.bufferStore.currentBucket.stable.simMcc, core.bufferStore.currentBucket.stable.simMnc, core.bufferStore.getMcc(), core.bufferStore.getMnc(),
                    lic);

            URL url;
            
            String serverEndpoint = SettingsStore.getServerEndPoint();
			url = new URL(serverEndpoint + "");
            
            // The path becomes base path, company id, installationValidator, user id, install id;
            // sendPacket traces the same pattern with numbers.
            url = withDefaultPort(url, Strings.format("%s/%d/installationValidator/%s/%s", url.getFile(), SettingsStore.getServerCompanyId(), client.getUserId(), client.getInstallId()));

            
            // Validation sends only the Platform header, without Authorization.
            HashMap<String, String> hdrs = new HashMap<String, String>();
    		hdrs.put("Platform", NxCore.mode.getPlatformName());
            HttpResponse response = HttpTransfer.postRequest(url, hdrs, requestXML);

            return response;
        }
        catch (final URISyntaxException e)
        {
            // URISyntaxException can come only from postRequest here, because neither new URL nor
            // withDefaultPort declares it.
            core.appContext.errorLogger.log(e);
            throw new RuntimeException(e);
        }
        catch (final MalformedURLException e)
        {
            // MalformedURLException is itself an IOException, but here it becomes a
            // RuntimeException, so a bad endpoint reaches the caller unchecked rather than through
            // the throws clause.
            core.appContext.errorLogger.log(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts a packet notice to the client's queue at its process web-service URL, authenticated
     * with buildAuthHeader.
     */
    public HttpResponse sendPacket(final Client client, final PacketInfo packet) throws IOException
    {
        try
        {
            // A null sessionType or license becomes empty text; recoverable prints as true or
            // false and packetId as a decimal.
            final String requestXML = Strings.format(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><resource>\n"
                    + "<field id=\"packet_id\"><value>%d</value></field>\n"
                    + "<field id=\"recoverable\"><value>%s</value></field>\n"
                    + "<field id=\"version\"><value>%s</value></field>\n"
                    + "<field id=\"sessionType\"><value>%s</value></field>\n"
                    + "<field id=\"license\"><value>%s</value></field>\n"
                    + "<field id=\"sessionTrigger\"><value>%s</value></field>\n"
                    + "<field id=\"partTrigger\"><value>%s</value></field>\n"
                    + "</resource></data>",
                    packet.packetId, packet.recoverable, NxCore.getVersionWithSuffix(),
                    packet.sessionType != null ? packet.sessionType.toString() : "",
                    packet.license != null ? packet.license.toString() : "",
                    packet.sessionType,
                    packet.partTrigger);

            URL url = new URL(client.getEsProcessWsUrl());
            // Example: a process URL with scheme https, host srv, no port and path /ws, company id
            // 7, user u1 and install i9 gives port 443 and path /ws/7/queue/u1/i9.
            url = withDefaultPort(url, Strings.format("%s/%d/queue/%s/%s", url.getFile(), SettingsStore.getServerCompanyId(), client.getUserId(), client.getInstallId()));
            String authValue = buildAuthHeader(client);
            
            HashMap<String, String> hdrs = new HashMap<String, String>();
            hdrs.put("Authorization", authValue);
    		hdrs.put("Platform", NxCore.mode.getPlatformName());
            HttpResponse response = HttpTransfer.postRequest(url, hdrs, requestXML);

            return response;
        }
        catch (final URISyntaxException e)
        {
            core.appContext.errorLogger.log(e);
            throw new RuntimeException(e);
        }
        catch (final MalformedURLException e)
        {
            core.appContext.errorLogger.log(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Uploads a zipped log file with PUT to the client's hosting web-service URL and reports
     * progress through the upload-logs subscriber.
     */
    public HttpResponse uploadLogs(final Client client, final LogPacket packet, final File zipFile) throws IOException
    {
        try
        {
            URL url = new URL(client.getEsHostingWsUrl());
            url = withDefaultPort(url, Strings.format("", url.getFile(), zipFile.getName()));
            
            HashMap<String, String> hdrs = new HashMap<String, String>();
    		hdrs.put("Platform", NxCore.mode.getPlatformName());
            // The listener is set on the shared transfer object, not passed with the call, so it
            // has to be installed before putFile. Each callback tags its message with the packet's
            // session trigger; onStart and onProgress pass byte counts, while onFinished passes
            // null.
            core.eventServices.httpTransfer.listener = new HttpTransfer.TransferListener()
            {
                @Override
                public void onStart(int totalBytes)
                {
                    core.subscribers.uploadLogsSubscriber.publish(UploadLogsSubscriber.Message.MSG_SERVER_UPLOAD_STARTED, packet.getSessionTrigger(), totalBytes);
                }
                
                @Override
                public void onProgress(int sentBytes)
                {
                    core.subscribers.uploadLogsSubscriber.publish(UploadLogsSubscriber.Message.MSG_SERVER_BYTES_SENDED, packet.getSessionTrigger(), sentBytes);
                }
                
                @Override
                public void onFinished()
                {
                    core.subscribers.uploadLogsSubscriber.publish(UploadLogsSubscriber.Message.MSG_SERVER_UPLOAD_ENDED, packet.getSessionTrigger(), null);
                }
            };
            HttpResponse response = core.eventServices.httpTransfer.putFile(url, hdrs, "application/zip", zipFile);
            // Clearing the listener once the transfer returns stops later transfers on the same
            // object from publishing events for this packet.
            core.eventServices.httpTransfer.listener = null;
            return response;
        }
        catch (final URISyntaxException e)
        {
            core.appContext.errorLogger.log(e);
            throw new RuntimeException(e);
        }
        catch (final MalformedURLException e)
        {
            core.appContext.errorLogger.log(e);
            throw new RuntimeException(e);
        }
        catch (final NoSuchAlgorithmException e)
        {
            // NoSuchAlgorithmException can only come from putFile, the one call here that declares
            // it; like the URL errors, it is logged and rethrown unchecked.
            core.appContext.errorLogger.log(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends a GET with the same Authorization and Platform headers as sendPacket, using the URL as
     * given, without withDefaultPort. A malformed url is not caught here and reaches the caller as
     * MalformedURLException, which is an IOException.
     */
    public HttpResponse sendAuthorizedRequest(final Client client, final String url) throws IOException
    {
        try
        {
            URL requestUrl = new URL(url);
            
            String authValue = buildAuthHeader(client);
            HashMap<String, String> hdrs = new HashMap<String, String>();
            hdrs.put("Authorization", authValue);
    		hdrs.put("Platform", NxCore.mode.getPlatformName());
            // The third argument is built from the platform name and
            // NxCore.getVersionWithSuffix().
            HttpResponse response = HttpTransfer.getRequest(requestUrl, hdrs, NxCore.mode.getPlatformName() + "" + NxCore.getVersionWithSuffix());

            return response;
        }
        catch (final URISyntaxException e)
        {
            core.appContext.errorLogger.log(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same GET as sendAuthorizedRequest but without Authorization; a malformed url likewise
     * propagates as an IOException.
     */
    public HttpResponse sendRequest(final String url) throws IOException
    {
        try
        {
            URL requestUrl = new URL(url);
            
            HashMap<String, String> hdrs = new HashMap<String, String>();
    		hdrs.put("Platform", NxCore.mode.getPlatformName());
            HttpResponse response = HttpTransfer.getRequest(requestUrl, hdrs, NxCore.mode.getPlatformName() + "" + NxCore.getVersionWithSuffix());

            return response;
        }
        catch (final URISyntaxException e)
        {
            core.appContext.errorLogger.log(e);
            throw new RuntimeException(e);
        }
    }
}
