/*
 * Fetches a URL's body as a string when run as a Callable. call makes a blocking HTTP request and
 * returns the body, or null when the status is not 200 or an I/O error occurs. Errors go to the
 * optional logger instead of being thrown.
 */
package ch.dorlevan.nxdroid.wall.scheduling;

import ch.dorlevan.log.Logger;
import ch.dorlevan.util.Strings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public final class JsonDownloader implements Callable {
    private final Logger listener;
    private final String url;

    public JsonDownloader(String url, Logger logger) {
        this.url = url;
        this.listener = logger;
    }

    private String download() {
        BufferedInputStream bufferedInputStream = null;
        HttpURLConnection httpURLConnection = null;
        String body = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(this.url).openConnection();
            httpURLConnection.setRequestProperty("Content-type", "application/json");
            // Only status 200 reads a body; any other code, including other 2xx codes, returns
            // null without logging.
            if (httpURLConnection.getResponseCode() == 200) {
                bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                body = Strings.readFully(bufferedInputStream);
            }
        } catch (IOException e3) {
            logError("[JSONDownloader] Error downloading content: " + e3.getMessage());
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    logError("[JSONDownloader] Error closing connection stream: " + e.getMessage());
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return body;
    }

    /**
     * The logger may be null, in which case the message is dropped.
     */
    private void logError(String message) {
        if (this.listener != null) {
            this.listener.log(message);
        }
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        return download();
    }
}
