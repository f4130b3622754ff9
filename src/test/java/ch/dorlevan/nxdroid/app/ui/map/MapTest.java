package ch.dorlevan.nxdroid.app.ui.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.PopupWindow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.MainActivity;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.calllist.CallListFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.jobs.JobListFragment;
import ch.dorlevan.nxdroid.core.geo.GeoUtil;
import ch.dorlevan.nxdroid.core.persistence.CoverageDatabase;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.Coverage3g;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.Coverage4g;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.UserFeedback;
import ch.dorlevan.nxdroid.lib.reports.CallReport;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;
import stub.server.JobSpecs;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The coverage map as the drawer opens it, on the engine registered with the server's stand-in:
 * its tile layer draws the coverage rows the engine keeps, the layer buttons choose the technology
 * it draws, the map settings choose between this device's and the server's coverage (whose tiles
 * reach the map painted once the server has answered), and the reports sent and run where the
 * phone is show as a marker whose info window opens their details.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private static final int ZOOM = 12; // below 14: the rows of level 4 (4000 microdegree cells)
	private static final int NEAR = 15; // the my-location button's zoom: the server's cells of 1000 microdegrees

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void layersDrawTheCoverageAndTheReportsOpenFromTheirMarkers() throws Exception {
		run.server.setLicenseStatus(2, 3); // feedback in a session of its own, speed tests
		run.server.serveFile("down.bin", new byte[64 * 1024]);
		run.server.addJob(7, JobSpecs.spec(7, "Speed", 60, null, JobSpecs.httpDownload(run.server.fileUrl("down.bin"))));
		// one tile near La Paz: a 3G cell in its west part, a 4G cell in its east part
		int tileX = tileOf(-16.5, -68.15, ZOOM)[0];
		int tileY = tileOf(-16.5, -68.15, ZOOM)[1];
		double[] bounds = GeoUtil.tileBounds(tileX, tileY, ZOOM); // min lat, min lon, max lat, max lon
		double lat = (bounds[0] + bounds[2]) / 2;
		double lon3g = bounds[1] + (bounds[3] - bounds[1]) * 0.25;
		double lon4g = bounds[1] + (bounds[3] - bounds[1]) * 0.75;
		// the phone's fix in that tile; the server's coverage of a tile of zoom 15 around it, in its cells of
		// 1000 microdegrees: a 3G cell in its west part, a 4G cell in its east part (cells drawn from their corner)
		final int[] near = tileOf(lat, (lon3g + lon4g) / 2, NEAR);
		final double[] nearBounds = GeoUtil.tileBounds(near[0], near[1], NEAR);
		final double latFix = (nearBounds[0] + nearBounds[2]) / 2;
		final double lonFix = (nearBounds[1] + nearBounds[3]) / 2;
		double[] server3g = corner(latFix, nearBounds[1] + (nearBounds[3] - nearBounds[1]) * 0.25);
		double[] server4g = corner(latFix, nearBounds[1] + (nearBounds[3] - nearBounds[1]) * 0.75);
		run.server.addCoverage(serverCell(server3g, 0, 40, 0, "totalRSCPDB", "totalRSCPDBRGB"));
		run.server.addCoverage(serverCell(server4g, 0, 0, 40, "totalRSRPDB", "totalRSRPDBRGB"));
		run.start();
		run.awaitRegistered();
		CoverageDatabase rows = run.core.coreTasks.coverageDaos;
		Coverage3g cell3g = rows.coverage3gs.createEntity();
		fill(cell3g, lat, lon3g);
		rows.coverage3gs.cache(cell3g);
		rows.coverage3gs.flush();
		Coverage4g cell4g = rows.coverage4gs.createEntity();
		fill(cell4g, lat, lon4g);
		rows.coverage4gs.cache(cell4g);
		rows.coverage4gs.flush();

		// a feedback report sent at the fix and a speed test run there
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latFix);
		fix.setLongitude(lonFix);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		run.waitFor("the engine has the fix", new Callable<Boolean>() {
			public Boolean call() {
				return run.core.bufferStore.stableBucket.location != null && run.core.bufferStore.stableBucket.location.latitude != null;
			}
		});
		NxDroid.sharedInstance().notifyUserEvent(new UserFeedback(Types.UserFeedbackType.SlowConnection, null, null,
				new ch.dorlevan.nxdroid.lib.Location(latFix, lonFix, 0.0), false));
		assertTrue(NxDroid.sharedInstance().run(NxDroid.sharedInstance().getClientJobs().get(0)));
		run.waitFor("the speed test is stored", new Callable<Boolean>() {
			public Boolean call() {
				return !CycleReport.findAll(10).isEmpty() && run.core.services.jobExecutor.isIdle();
			}
		});

		// the drawer's map entry
		MainActivity main = run.openMain().get();
		((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.drawer_map, 0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), opened.getComponent().getClassName());
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, opened).setup();
		final MapActivity activity = controller.get();
		final MapFragment map = mapFragment(activity);
		// all technologies at first
		waitForOverlay(map, Types.OverlayType.LocalAggregated);
		TileProvider provider = onlyTileProvider(map.map);
		BufferedImage tile = image(provider.getTile(tileX, tileY, ZOOM));
		assertTrue("the 3G cell is drawn", alpha(tile, bounds, lat, lon3g) > 0);
		assertTrue("the 4G cell is drawn", alpha(tile, bounds, lat, lon4g) > 0);

		// the layer buttons: open them and choose 3G (the middle one)
		activity.findViewById(R.id.FabMenu).performClick();
		activity.findViewById(R.id.FabMiniMiddle).performClick();
		waitForOverlay(map, Types.OverlayType.Local3g);
		assertTrue("the same layer stays on the map", provider == onlyTileProvider(map.map));
		tile = image(provider.getTile(tileX, tileY, ZOOM));
		assertTrue("the 3G cell is drawn", alpha(tile, bounds, lat, lon3g) > 0);
		assertEquals("the 4G cell is not", 0, alpha(tile, bounds, lat, lon4g));

		// the map settings: global coverage, chosen from the heat map type's menu
		assertTrue(shadowOf(activity).clickMenuItem(R.id.map_toolbar_settings));
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapLayerControlActivity.class.getName(), settings.getComponent().getClassName());
		controller.pause();
		ActivityController<MapLayerControlActivity> control = Robolectric.buildActivity(MapLayerControlActivity.class,
				settings).setup();
		run.pump();
		Preference type = control.get().findPreference("HeatmapType");
		assertEquals(run.app.getString(R.string.my_coverage), type.getSummary().toString());
		ListView list = (ListView) control.get().findViewById(android.R.id.list);
		int row = 0;
		while (list.getAdapter().getItem(row) != type) {
			row++;
		}
		shadowOf(list).performItemClick(row);
		// the type's menu: the second entry
		PopupWindow popup = shadowOf(run.app).getLatestPopupWindow();
		ListView entries = (ListView) firstOf(popup.getContentView(), ListView.class);
		assertEquals(run.app.getString(R.string.global_coverage),
				((MenuItem) entries.getAdapter().getItem(1)).getTitle().toString());
		shadowOf(entries).performItemClick(1);
		assertEquals(run.app.getString(R.string.global_coverage), type.getSummary().toString());
		control.pause().stop().destroy();
		controller.resume();
		waitForOverlay(map, Types.OverlayType.Global3g);
		assertTrue(provider == onlyTileProvider(map.map));
		// the server's coverage is asked for; this device's rows are no longer drawn
		assertNull(provider.getTile(tileX, tileY, ZOOM));
		run.waitFor("the server is asked for its coverage", new Callable<Boolean>() {
			public Boolean call() {
				return !run.server.coverageRequests().isEmpty();
			}
		});

		// the my-location button: the map at the fix, zoom 15, where the server's coverage reaches the map painted
		final GoogleMap googleMap = map.map;
		run.waitFor("the map has the fix", new Callable<Boolean>() {
			public Boolean call() {
				return googleMap.getMyLocation() != null;
			}
		});
		firstOf(map.getView(), ImageButton.class).performClick();
		tile = mapTile(googleMap, near);
		assertTrue("the 3G cell is painted", alpha(tile, nearBounds, server3g[0], server3g[1]) > 0);
		assertEquals("the 4G cell is not", 0, alpha(tile, nearBounds, server4g[0], server4g[1]));
		// all technologies again: the bottom button
		activity.findViewById(R.id.FabMenu).performClick();
		activity.findViewById(R.id.FabMiniDown).performClick();
		waitForOverlay(map, Types.OverlayType.GlobalAggregated);
		tile = mapTile(googleMap, near);
		assertTrue("the 3G cell is painted", alpha(tile, nearBounds, server3g[0], server3g[1]) > 0);
		assertTrue("the 4G cell is painted", alpha(tile, nearBounds, server4g[0], server4g[1]) > 0);
		// 4G: the top button
		activity.findViewById(R.id.FabMenu).performClick();
		activity.findViewById(R.id.FabMiniUp).performClick();
		waitForOverlay(map, Types.OverlayType.Global4g);
		tile = mapTile(googleMap, near);
		assertEquals("the 3G cell is not painted", 0, alpha(tile, nearBounds, server3g[0], server3g[1]));
		assertTrue("the 4G cell is painted", alpha(tile, nearBounds, server4g[0], server4g[1]) > 0);

		// the feedback report and the speed test: one marker at the fix, its info window opens both
		run.waitFor("the reports are on the map", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return markers(googleMap).size() == 1;
			}
		});
		Marker marker = markers(googleMap).get(0);
		assertEquals(latFix, marker.getPosition().latitude, 1e-6);
		assertEquals(lonFix, marker.getPosition().longitude, 1e-6);
		Point at = googleMap.getProjection().toScreenLocation(marker.getPosition());
		tap(((ViewGroup) map.getView()).getChildAt(0), at.x, at.y - 10);
		TextView snippet = (TextView) map.getView().findViewById(R.id.Snippet);
		assertEquals("1 feedback report\n1 test", snippet.getText().toString());
		((View) snippet.getParent()).performClick();
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapDetailActivity.class.getName(), details.getComponent().getClassName());
		List<UserFeedbackReport> feedback = details.getParcelableArrayListExtra(MapDetailActivity.FEEDBACK_LIST_EXTRA);
		assertEquals(Types.UserFeedbackType.SlowConnection, feedback.get(0).getUserFeedbackType());
		List<CycleReport> tests = details.getParcelableArrayListExtra(MapDetailActivity.TEST_LIST_EXTRA);
		assertEquals("Speed", tests.get(0).getJobName());
		// the details: the test's row opens the test's details
		final MapDetailActivity detail = run.open(details);
		final JobListFragment jobList = fragmentOf(detail, JobListFragment.class);
		run.waitFor("the tests are listed", new Callable<Boolean>() {
			public Boolean call() {
				return jobList.getListAdapter() != null && jobList.getListAdapter().getCount() == 1;
			}
		});
		jobList.getListAdapter().getView(0, null, jobList.getListView()).performClick();
		Intent job = shadowOf(detail).getNextStartedActivity();
		assertEquals(MapJobDetailActivity.class.getName(), job.getComponent().getClassName());
		assertNotNull(run.open(job));
	}

	@Test
	public void detailsWithoutFeedbackShowTheTestsThenTheCalls() throws Exception {
		run.start();
		Parcel parcel = Parcel.obtain();
		parcel.writeString("Speed");
		parcel.writeValue(System.currentTimeMillis());
		parcel.writeString(Types.CycleStatus.Ok.name());
		parcel.writeInt(0); // no data technologies
		parcel.writeValue(-16.5);
		parcel.writeValue(-68.15);
		parcel.writeValue(10.0);
		parcel.writeInt(0); // no task reports
		// a call report: not roaming, when, direction, access and retainability, place, access time, duration
		for (Object value : new Object[] { (byte) 0, System.currentTimeMillis(), Types.CallDirection.Moc.ordinal(),
				Types.CallAccessStatus.Ok.ordinal(), Types.RetainabilityStatus.Drop.ordinal(), -16.5, -68.15, 10.0, 2000, 30000 }) {
			parcel.writeValue(value);
		}
		parcel.setDataPosition(0);
		Intent intent = new Intent(run.app, MapDetailActivity.class);
		intent.putParcelableArrayListExtra(MapDetailActivity.TEST_LIST_EXTRA,
				new ArrayList<CycleReport>(Arrays.asList(CycleReport.CREATOR.createFromParcel(parcel))));
		intent.putParcelableArrayListExtra(MapDetailActivity.CALL_LIST_EXTRA,
				new ArrayList<CallReport>(Arrays.asList(CallReport.CREATOR.createFromParcel(parcel))));
		parcel.recycle();

		MapDetailActivity detail = run.open(intent);
		PagerAdapter pages = ((ViewPager) detail.findViewById(R.id.viewpager)).getAdapter();
		assertEquals(2, pages.getCount());
		assertEquals("TESTS", pages.getPageTitle(0).toString());
		assertEquals("CALLS", pages.getPageTitle(1).toString());
		fragmentOf(detail, JobListFragment.class);
		fragmentOf(detail, CallListFragment.class);
	}

	/** A cell of the server's coverage (precision 1000) with the point in it, seen for 40 s on one technology. */
	private static Map<String, Object> serverCell(double[] corner, int sec2g, int sec3g, int sec4g, String db, String rgb) {
		Map<String, Object> cell = new LinkedHashMap<String, Object>();
		cell.put("mcc", 736);
		cell.put("mnc", 2);
		cell.put("latitude", (int) Math.round(corner[0] * 1E6));
		cell.put("longitude", (int) Math.round(corner[1] * 1E6));
		cell.put("precision", 1000);
		cell.put("sec2G", sec2g);
		cell.put("sec3G", sec3g);
		cell.put("sec4G", sec4g);
		cell.put(db, 80);
		cell.put(rgb, "00FF00");
		cell.put("totalDB", 80);
		cell.put("totalDBRGB", "00FF00");
		return cell;
	}

	/** A cell of level 4 around the point, with one sample of quality 0.9, as the engine logs it. */
	private static void fill(ch.dorlevan.persistence.Entity cell, double lat, double lon) throws Exception {
		int latE6 = (int) Math.round(lat * 1E6);
		int lonE6 = (int) Math.round(lon * 1E6);
		int left = Math.floorDiv(lonE6, 4000) * 4000;
		int bottom = Math.floorDiv(latE6, 4000) * 4000;
		Class<?> c = cell.getClass();
		c.getMethod("setKey", String.class).invoke(cell, "4." + left + "." + bottom);
		c.getMethod("setLevel", Integer.class).invoke(cell, 4);
		c.getMethod("setLevelIndex", Integer.class).invoke(cell, 0);
		c.getMethod("setNewTime", Integer.class).invoke(cell, (int) (System.currentTimeMillis() / 86400000L));
		c.getMethod("setLeft", Integer.class).invoke(cell, left);
		c.getMethod("setRight", Integer.class).invoke(cell, left + 4000);
		c.getMethod("setBottom", Integer.class).invoke(cell, bottom);
		c.getMethod("setTop", Integer.class).invoke(cell, bottom + 4000);
		c.getMethod("setNumCoverageOld", Integer.class).invoke(cell, 0);
		c.getMethod("setSumCoverageOld", Double.class).invoke(cell, 0.0);
		c.getMethod("setLatitudeSumOld", Double.class).invoke(cell, 0.0);
		c.getMethod("setLongitudeSumOld", Double.class).invoke(cell, 0.0);
		c.getMethod("setNumCoverageNew", Integer.class).invoke(cell, 1);
		c.getMethod("setSumCoverageNew", Double.class).invoke(cell, 0.9);
		c.getMethod("setLatitudeSumNew", Double.class).invoke(cell, (double) latE6);
		c.getMethod("setLongitudeSumNew", Double.class).invoke(cell, (double) lonE6);
	}

	/** The corner (latitude, longitude) of the server's cell of 1000 microdegrees that holds the point. */
	private static double[] corner(double lat, double lon) {
		return new double[] { Math.floorDiv((int) Math.round(lat * 1E6), 1000) / 1000.0,
				Math.floorDiv((int) Math.round(lon * 1E6), 1000) / 1000.0 };
	}

	/** The x and y of the map tile of the zoom that holds the point. */
	private static int[] tileOf(double lat, double lon, int zoom) {
		double latRad = Math.toRadians(lat);
		return new int[] { (int) Math.floor((lon + 180.0) / 360.0 * (1 << zoom)),
				(int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * (1 << zoom)) };
	}

	/** A finger's tap on the map's surface. */
	private static void tap(View surface, int x, int y) {
		long t = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static <T extends Fragment> T fragmentOf(FragmentActivity activity, Class<T> cls) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(fragment)) {
				return cls.cast(fragment);
			}
		}
		throw new AssertionError("no " + cls.getSimpleName() + " shown");
	}

	private static View firstOf(View view, Class<?> cls) {
		if (cls.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = firstOf(group.getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static MapFragment mapFragment(MapActivity activity) {
		MapLayerFragment layers = (MapLayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.MainContainer);
		return (MapFragment) layers.getChildFragmentManager().findFragmentById(R.id.MapViewContainer);
	}

	private void waitForOverlay(final MapFragment map, final Types.OverlayType type) throws Exception {
		run.waitFor("the map shows " + type, new Callable<Boolean>() {
			public Boolean call() {
				return map.overlayType == type;
			}
		});
	}

	/** The tile layers the map was given (what the map holds, as it would draw them). */
	@SuppressWarnings("unchecked")
	private static TileProvider onlyTileProvider(GoogleMap map) throws Exception {
		Field layers = GoogleMap.class.getDeclaredField("tileLayers");
		layers.setAccessible(true);
		List<Object> list = (List<Object>) layers.get(map);
		assertEquals("one tile layer on the map", 1, list.size());
		Field provider = list.get(0).getClass().getDeclaredField("provider");
		provider.setAccessible(true);
		return (TileProvider) provider.get(list.get(0));
	}

	/** The tile of zoom 15 that the map shows, once its tile layer has it. */
	@SuppressWarnings("unchecked")
	private BufferedImage mapTile(GoogleMap map, int[] tile) throws Exception {
		Field layers = GoogleMap.class.getDeclaredField("tileLayers");
		layers.setAccessible(true);
		final Object layer = ((List<Object>) layers.get(map)).get(0);
		Field tiles = layer.getClass().getDeclaredField("tiles");
		tiles.setAccessible(true);
		final Map<String, Tile> shown = (Map<String, Tile>) tiles.get(layer);
		final String key = tile[0] + "." + tile[1] + "." + NEAR;
		run.pump(); // a layer change clears the tiles it showed
		run.waitFor("the map shows the tile " + key, new Callable<Boolean>() {
			public Boolean call() {
				return shown.get(key) != null;
			}
		});
		return image(shown.get(key));
	}

	/** The markers on the map. */
	@SuppressWarnings("unchecked")
	private static List<Marker> markers(GoogleMap map) throws Exception {
		Field markers = GoogleMap.class.getDeclaredField("markers");
		markers.setAccessible(true);
		return new ArrayList<Marker>((List<Marker>) markers.get(map));
	}

	private static BufferedImage image(Tile tile) throws Exception {
		assertNotNull(tile);
		return ImageIO.read(new ByteArrayInputStream(tile.data));
	}

	/** The alpha of the tile's pixel at the position (degrees spread linearly over the tile, as drawn). */
	private static int alpha(BufferedImage tile, double[] bounds, double lat, double lon) {
		int x = (int) ((lon - bounds[1]) / (bounds[3] - bounds[1]) * 256);
		int y = (int) ((bounds[2] - lat) / (bounds[2] - bounds[0]) * 256);
		return (tile.getRGB(x, y) >>> 24) & 0xff;
	}
}
