package ch.dorlevan.nxdroid.app.ui.map;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.geo.GeoUtil;
import ch.dorlevan.nxdroid.core.persistence.CoverageDatabase;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.Coverage3g;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.Coverage4g;
import ch.dorlevan.nxdroid.lib.Types;

import com.google.android.gms.maps.GoogleMap;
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
 * it draws and the map settings choose between this device's and the server's coverage.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private static final int ZOOM = 12; // below 14: the rows of level 4 (4000 microdegree cells)

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void layerChoicesChangeTheTileLayerThatDrawsTheCoverageRows() throws Exception {
		run.openMain();
		run.awaitRegistered();
		// one tile near La Paz: a 3G cell in its west part, a 4G cell in its east part
		int tileX = (int) Math.floor((-68.15 + 180.0) / 360.0 * (1 << ZOOM));
		double latRad = Math.toRadians(-16.5);
		int tileY = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * (1 << ZOOM));
		double[] bounds = GeoUtil.tileBounds(tileX, tileY, ZOOM); // min lat, min lon, max lat, max lon
		double lat = (bounds[0] + bounds[2]) / 2;
		double lon3g = bounds[1] + (bounds[3] - bounds[1]) * 0.25;
		double lon4g = bounds[1] + (bounds[3] - bounds[1]) * 0.75;
		CoverageDatabase rows = run.core.coreTasks.coverageDaos;
		Coverage3g cell3g = rows.coverage3gs.createEntity();
		fill(cell3g, lat, lon3g);
		rows.coverage3gs.cache(cell3g);
		rows.coverage3gs.flush();
		Coverage4g cell4g = rows.coverage4gs.createEntity();
		fill(cell4g, lat, lon4g);
		rows.coverage4gs.cache(cell4g);
		rows.coverage4gs.flush();

		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class,
				new Intent(run.app, MapActivity.class)).setup();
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
		shadowOf(Looper.getMainLooper()).idle();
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
