/*
 * Shows the auto-update details screen: a description whose resource references are resolved
 * through ResourceUtils, and a web view that loads an HTML page picked by language. onCreate
 * builds the page URL from the default locale's language code and hands it to UpdateUrlTask. The
 * task probes that URL off the main thread, then loads either that page or the English one on the
 * main thread. Nothing is requested when the language code is empty.
 */
package ch.dorlevan.nxdroid.app.wall.details;

import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.icons.ResourceUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Detail page for Auto update of apps wall card. Presents predefined document for the device language if it exists.
 */
public class AutoAppUpdatesActivity extends SectionActivity {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_app_updates_activity);

        setToolbarTitle(R.string.auto_update_apps_detail_title);

        TextView autoUpdateDescription = (TextView) findViewById(R.id.auto_update_description_change);
        autoUpdateDescription.setText(ResourceUtils.resolveResourceRefs(getApplicationContext(), getResources().getString(R.string.auto_update_apps_detail_description_change)));

        webView = (WebView) findViewById(R.id.auto_update_web_view);
        // Overview mode together with a wide viewport makes the page fit the screen width instead
        // of opening zoomed in.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        String language = Locale.getDefault().getLanguage();

        if ((language != null) && (!language.isEmpty())) {
            // For example, with language "de" the task probes appautoupdate-de.html on the same
            // host and path.
            new UpdateUrlTask().execute("http://cdn.example" +
                    "/config/appautoupdate/appautoupdate-" + language + ".html");
        }
    }

    private final class UpdateUrlTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return checkUrl(params);
        }

        @Override
        protected void onPostExecute(String newUrl) {
            // A null result means the probe threw an IOException or answered with a status other
            // than 200, so the English page is shown instead.
            if (newUrl != null) {

                String language = Locale.getDefault().getLanguage();

                if ((language != null) && (!language.isEmpty())) {
                    webView.loadUrl(newUrl);
                }

            } else {
                webView.loadUrl("http://cdn.example" +
                        "/config/appautoupdate/appautoupdate-en.html");
            }
        }

        private String checkUrl(String... url) {
            String urlString = url[0];

            try {
                URL u = new URL(urlString);
                HttpURLConnection huc = (HttpURLConnection) u.openConnection();
                huc.setUseCaches(false);
                huc.setDoInput(true);
                huc.setDoOutput(false);
                // A HEAD request reads only the status line and headers, so the page body is not
                // downloaded just to test that it exists.
                huc.setRequestMethod("HEAD");
                huc.setRequestProperty("Accept-Encoding", "");
                // Redirects are not followed, so a 301 or 302 counts as not 200 and leads to the
                // English fallback.
                huc.setInstanceFollowRedirects(false);
                int statusCode;
                try {
                    huc.connect();
                    statusCode = huc.getResponseCode();
                } finally {
                    // disconnect runs in finally, so the connection is released even when connect
                    // or getResponseCode throws. That exception still reaches the outer catch, and
                    // null is returned.
                    huc.disconnect();
                }

                if (statusCode == 200) {
                    return urlString;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
