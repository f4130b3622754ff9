/*
 * Turns clusters of report items into map markers. Single items get an icon for their type, a
 * snippet and a timestamp title. Groups get a generated icon showing the event count over a
 * background chosen by which report types they contain. Cycle report items are summarised from the
 * sums and counts that the loader gathered, which are turned into means at render time. One icon
 * generator, given the inflated cluster layout in the constructor, is reused for every group, so
 * its background carries over between calls.
 */
package ch.dorlevan.nxdroid.app.ui.map.cluster;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.Collection;

public final class ReportClusterRenderer extends DefaultClusterRenderer<ClusterItem> {
    private IconGenerator iconGenerator;
    private Context context;

    public ReportClusterRenderer(Context con, GoogleMap map, ClusterManager<ClusterItem> clusterManager) {
        super(con, map, clusterManager);
        context = con;
        iconGenerator = new IconGenerator(context);
        // The context must be a SectionActivity, since its layout inflater is reached through a
        // cast; any other context throws ClassCastException here.
        View clusterLayout = (((SectionActivity) context).getLayoutInflater()).inflate(R.layout.cluster_layout, null);
        iconGenerator.setContentView(clusterLayout);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
        // Items of any other type leave the marker options unchanged.
        if (item instanceof CallReportItem) {
            CallReportItem rep = (CallReportItem) item;
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_dropcall));
            markerOptions.snippet(rep.context.getString(R.string.failed_call));
            markerOptions.title(rep.formatTimestamp());
        }
        else if (item instanceof UserFeedbackReportItem) {
            UserFeedbackReportItem rep = (UserFeedbackReportItem) item;
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_feedback));
            // The snippet is the localized feedback text the loader chose, which is empty for
            // feedback types it does not map.
            markerOptions.snippet(rep.feedbackText);
            markerOptions.title(rep.formatTimestamp());
        }
        else if (item instanceof CycleReportItem) {
            CycleReportItem rep = (CycleReportItem) item;
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_event));
            // The fallback text depends on the single task's type, which the loader sets only for
            // cycles with exactly one task report, and it is shown only if no summary line is
            // built below.
            String title = null;

            if (rep.singleTaskType != null) {
                switch (rep.singleTaskType) {
                    case Ftp:
                        title = "Ftp: -";
                        break;
                    case Http:
                    case HttpStreams:
                        title = "Http: -";
                        break;
                    case Ping:
                        // The ping and UDP fallbacks show the failed repetition totals that the
                        // loader accumulated.
                        title = "Ping RTT: -, Failed: " + rep.pingFailed;
                        break;
                    case Browsing:
                        title = "Web Browsing: -";
                        break;
                    case MocCall:
                    case MtcCall:
                        title = "Call: -";
                        break;
                    case VideoStreaming:
                        title = "Videostreaming: -";
                        break;
                    case SmsA:
                        title = "Sms: -";
                        break;
                    case Udp:
                        title = "Udp RTT: -, Failed: " + rep.udpFailed;
                        break;
                }

            }
            else
                title = "All tasks failed";

            StringBuilder b = new StringBuilder();
            // Turns copies of the sums into means, so the item keeps its sums for the next render.
            // When a count is zero, its sum is used unchanged.
            long ftpUpload = rep.ftpUploadSum, ftpDownload = rep.ftpDownloadSum, httpUpload = rep.httpUploadSum, httpDownload = rep.httpDownloadSum;
            long pingRtt = rep.pingRttSum, browsingDuration = rep.browsingDurationSum, videoStreaming = rep.videoStreamingSum, sms = rep.smsSum, udpRtt = rep.udpRttSum;
            // For example, a ping sum of 90 over 3 measurements gives 30; the sums are long, so
            // integer division truncates.
            if (rep.ftpUploadCount > 0)
                ftpUpload /= rep.ftpUploadCount;
            if (rep.ftpDownloadCount > 0)
                ftpDownload /= rep.ftpDownloadCount;
            if (rep.httpUploadCount > 0)
                httpUpload /= rep.httpUploadCount;
            if (rep.httpDownloadCount > 0)
                httpDownload /= rep.httpDownloadCount;
            if (rep.pingRttCount > 0)
                pingRtt /= rep.pingRttCount;
            if (rep.browsingDurationCount > 0)
                browsingDuration /= rep.browsingDurationCount;
            if (rep.videoStreamingSuccessCount > 0)
                videoStreaming /= rep.videoStreamingSuccessCount;
            if (rep.smsSuccessCount > 0)
                sms /= rep.smsSuccessCount;
            if (rep.udpRttCount > 0)
                udpRtt /= rep.udpRttCount;

            // The FTP and HTTP means are divided by 1000 with integer division before formatting,
            // so a mean of 2500 is passed as 2.
            if (rep.ftpTaskCount > 0 && (rep.ftpDownloadCount > 0 || rep.ftpUploadCount > 0))
                b.append(String.format(rep.context.getString(R.string.ftp_avg), ftpDownload / 1000, ftpUpload / 1000));
            if (rep.httpTaskCount > 0) {
                // A separator goes before each later section whenever earlier text exists, keeping
                // one section per line.
                if (b.length() > 0) b.append("\n");
                if (rep.httpDownloadCount > 0 || rep.httpUploadCount > 0)
                    b.append(String.format(rep.context.getString(R.string.http_avg), httpDownload / 1000, httpUpload / 1000));
            }
            // Ping is shown whenever any repetition ran, even if no positive RTT was counted, in
            // which case the sum is passed undivided.
            if (rep.pingExecuted > 0) {
                if (b.length() > 0) b.append("\n");
                b.append(String.format(rep.context.getString(R.string.ping_avg), pingRtt, rep.pingFailed));
            }
            if (rep.browsingTaskCount > 0) {
                if (b.length() > 0) b.append("\n");
                // Float division keeps the fraction, so 2500 becomes 2.5.
                if (rep.browsingDurationCount > 0)
                    b.append(String.format(rep.context.getString(R.string.webbrowsing_avg), (float) browsingDuration / 1000));
            }
            if (rep.callExecuted > 0) {
                if (b.length() > 0) b.append("\n");
                // Produces two lines, failed accesses and failed retains, each over the calls
                // executed.
                b.append(rep.context.getString(R.string.failed_calls_access)).append(rep.callFailedAccess).append("/").append(rep.callExecuted).append("\n").append(rep.context.getString(R.string.failed_calls_retainable)).append(rep.callFailedRetain).append("/").append(rep.callExecuted);
            }
            if (rep.videoStreamingTaskCount > 0) {
                if (b.length() > 0) b.append("\n");
                // This mean is the summed averages divided by the number of tasks that had a
                // successful repetition, as the loader counts them.
                if (rep.videoStreamingSuccessCount > 0)
                    b.append(String.format(rep.context.getString(R.string.video_streaming_avg), videoStreaming / 1000.0));
            }
            if (rep.smsTaskCount > 0) {
                if (b.length() > 0) b.append("\n");
                if (rep.smsSuccessCount > 0)
                    b.append(String.format(rep.context.getString(R.string.sms_avg), sms));
            }
            if (rep.udpExecuted > 0) {
                if (b.length() > 0) b.append("\n");
                if (rep.udpRttCount > 0)
                    b.append(String.format(rep.context.getString(R.string.udp_avg), udpRtt, rep.udpFailed));
            }

            // The built summary takes precedence over the fallback title whenever it holds any
            // text.
            markerOptions.snippet(b.length() > 0 ? b.toString() : title);
            markerOptions.title(rep.formatTimestamp());
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<ClusterItem> cluster, MarkerOptions markerOptions) {
        // Items are split into three lists by type; items of other types are counted nowhere,
        // including the total.
        Collection<UserFeedbackReportItem> feedbackItems = new ArrayList<UserFeedbackReportItem>();
        Collection<CallReportItem> callReports = new ArrayList<CallReportItem>();
        Collection<CycleReportItem> cycleReports = new ArrayList<CycleReportItem>();
        Resources r = context.getResources();
        String title = r.getString(R.string.multiple_events);
        // These flags record which types are present; their combination picks one of seven
        // backgrounds, and if none is set the generator keeps the background of the previous
        // group.
        boolean callSection = false;
        boolean cycleSection = false;
        boolean feedbackSection = false;
        StringBuilder b = new StringBuilder();

        for (ClusterItem item : cluster.getItems()) {
            if (item instanceof CallReportItem)
                callReports.add((CallReportItem) item);
            else if (item instanceof UserFeedbackReportItem)
                feedbackItems.add((UserFeedbackReportItem) item);
            else if (item instanceof CycleReportItem)
                cycleReports.add((CycleReportItem) item);
        }

        int size = callReports.size();
        if (size > 0) {
            // Each count becomes a plural-aware line; for example, 1 selects the singular form and
            // 3 the plural, and the count also fills the format.
            b.append(context.getResources().getQuantityString(R.plurals.failed_calls_format, size, size));
            callSection = true;
        }

        size = feedbackItems.size();
        if (size > 0) {
            if (b.length() > 0) b.append("\n");
            b.append(context.getResources().getQuantityString(R.plurals.feedback_events_format, size, size));
            feedbackSection = true;
        }

        size = cycleReports.size();
        if (size > 0) {
            if (b.length() > 0) b.append("\n");
            b.append(context.getResources().getQuantityString(R.plurals.test_events_format, size, size));
            cycleSection = true;
        }

        // Select correct background drawable
        if (cycleSection && feedbackSection && callSection)
            iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_3));
        else if (cycleSection && feedbackSection)
            iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_2_tf));
        else if (cycleSection && callSection)
            iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_2_tc));
        else if (feedbackSection && callSection)
            iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_2_fc));
        else if (feedbackSection)
            iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_1_f));
        else if (callSection)
            iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_1_c));
        else if (cycleSection)
            iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_1_t));

        // Set total number of events
        int eventsSise = feedbackItems.size() + callReports.size() + cycleReports.size();
        // Totals above 99 are capped, so 150 events show as 99+.
        Bitmap icon = iconGenerator.makeIcon(eventsSise > 99 ? "99+" : String.valueOf(eventsSise));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        // The snippet lists the per-type lines, while the title is a fixed multiple-events text.
        markerOptions.snippet(b.toString());
        markerOptions.title(title);
    }

    /**
     * Because the algorithm returns lone items as one-item clusters, those are drawn through
     * onBeforeClusterItemRendered instead.
     */
    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Render as a cluster only when it holds more than one item.
        return cluster.getSize() > 1;
    }
}
