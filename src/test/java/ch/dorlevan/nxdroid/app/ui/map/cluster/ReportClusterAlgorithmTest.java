package ch.dorlevan.nxdroid.app.ui.map.cluster;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The map's clustering of feedback reports: reports within 100 screen pixels of a report that
 * starts a cluster join it (at whole zoom levels), a lone report stays a marker of its own, a
 * cluster sits at the mean of its reports, and a report goes to the nearer of two clusters. A test's
 * marker shows the means of its results, the same at each render.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportClusterAlgorithmTest {

	@Test
	public void reportsClusterByTheirScreenDistance() {
		ReportClusterAlgorithm<ClusterItem> algorithm = new ReportClusterAlgorithm<ClusterItem>();
		// at zoom 10 the 100 pixel square spans 0.137 degrees of longitude
		UserFeedbackReportItem a = item(0.0, 0.0);
		UserFeedbackReportItem b = item(0.0, 0.05);
		UserFeedbackReportItem far = item(0.0, 1.0);
		algorithm.addItems(Arrays.<ClusterItem>asList(a, b, far));

		Set<? extends Cluster<ClusterItem>> clusters = algorithm.getClusters(10);
		assertEquals(2, clusters.size());
		Cluster<ClusterItem> pair = clusterOf(clusters, a);
		assertEquals(new HashSet<ClusterItem>(Arrays.<ClusterItem>asList(a, b)), new HashSet<ClusterItem>(pair.getItems()));
		assertEquals(0.025, pair.getPosition().longitude, 1e-9);
		Cluster<ClusterItem> alone = clusterOf(clusters, far);
		assertEquals(1, alone.getSize());
		assertEquals(far.getPosition(), alone.getPosition());
		// fractions of a zoom level cluster as the whole level; far out, all three are one
		assertEquals(2, algorithm.getClusters(10.9).size());
		assertEquals(3, algorithm.getClusters(2).iterator().next().getSize());

		algorithm.removeItem(b);
		assertEquals(2, algorithm.getClusters(10).size());
		assertEquals(Arrays.<ClusterItem>asList(a, far), new ArrayList<ClusterItem>(algorithm.getItems()));
		algorithm.clearItems();
		assertTrue(algorithm.getClusters(10).isEmpty());
	}

	@Test
	public void aReportGoesToTheNearerCluster() {
		ReportClusterAlgorithm<ClusterItem> algorithm = new ReportClusterAlgorithm<ClusterItem>();
		UserFeedbackReportItem x = item(0.0, 0.0);
		UserFeedbackReportItem y = item(0.0, 0.05); // in reach of x and of z, nearer to z
		UserFeedbackReportItem z = item(0.0, 0.09);
		algorithm.addItems(Arrays.<ClusterItem>asList(x, y, z));

		Set<? extends Cluster<ClusterItem>> clusters = algorithm.getClusters(10);
		assertEquals(Arrays.<ClusterItem>asList(x), new ArrayList<ClusterItem>(clusterOf(clusters, x).getItems()));
		assertEquals(new HashSet<ClusterItem>(Arrays.<ClusterItem>asList(y, z)),
				new HashSet<ClusterItem>(clusterOf(clusters, z).getItems()));
	}

	@Test
	public void aTestsMarkerShowsItsPingAndUdpMeansAtEachRender() throws Exception {
		SectionActivity activity = Robolectric.buildActivity(SectionActivity.class).get();
		Constructor<GoogleMap> newMap = GoogleMap.class.getDeclaredConstructor(Context.class, GoogleMapOptions.class);
		newMap.setAccessible(true);
		GoogleMap map = newMap.newInstance(activity, null);
		ReportClusterRenderer renderer = new ReportClusterRenderer(activity, map, new ClusterManager<ClusterItem>(activity, map));
		Parcel parcel = Parcel.obtain();
		parcel.writeString("Ping and UDP");
		parcel.writeValue(System.currentTimeMillis());
		parcel.writeString(Types.CycleStatus.Ok.name());
		parcel.writeInt(0); // no data technologies
		parcel.writeValue(0.0);
		parcel.writeValue(0.0);
		parcel.writeValue(10.0);
		parcel.writeInt(0); // the task reports: ReportLoader's sums are set below
		parcel.setDataPosition(0);
		CycleReportItem item = new CycleReportItem(CycleReport.CREATOR.createFromParcel(parcel), activity);
		parcel.recycle();
		item.pingExecuted = 2;
		item.pingRttCount = 2;
		item.pingRttSum = 100;
		item.udpExecuted = 1;
		item.udpRttCount = 1;
		item.udpRttSum = 30;

		// rendered again as a cluster splits or the zoom changes
		for (int render = 0; render < 2; render++) {
			MarkerOptions options = new MarkerOptions();
			renderer.onBeforeClusterItemRendered(item, options);
			assertEquals("Ping: 50 ms average, 0 failed\nUDP: 30 ms average, 0 failed", options.getSnippet());
		}
	}

	/** A feedback report made here, at the position, as the map's loader wraps it. */
	private static UserFeedbackReportItem item(double latitude, double longitude) {
		Parcel parcel = Parcel.obtain();
		parcel.writeValue(Types.UserFeedbackType.SlowConnection.ordinal());
		parcel.writeValue(Types.UserFeedbackCategory.Data.ordinal());
		parcel.writeValue(latitude);
		parcel.writeValue(longitude);
		parcel.writeValue(10.0);
		parcel.writeValue(System.currentTimeMillis());
		parcel.writeValue(null);
		parcel.setDataPosition(0);
		UserFeedbackReport report = UserFeedbackReport.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return new UserFeedbackReportItem("Slow connection", "Data", report);
	}

	private static Cluster<ClusterItem> clusterOf(Set<? extends Cluster<ClusterItem>> clusters, ClusterItem item) {
		for (Cluster<ClusterItem> cluster : clusters) {
			if (cluster.getItems().contains(item)) {
				return cluster;
			}
		}
		throw new AssertionError("no cluster holds " + item.getPosition());
	}
}
