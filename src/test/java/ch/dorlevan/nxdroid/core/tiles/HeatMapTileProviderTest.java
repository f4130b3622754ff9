package ch.dorlevan.nxdroid.core.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.android.gms.maps.model.Tile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.coverage.heatmap.CoverageLoader;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.Coverage4g;
import ch.dorlevan.nxdroid.core.tiles.render.BitmapTileRenderer;
import ch.dorlevan.persistence.Repository;

/**
 * The local 4G coverage map (NxDroid.setOverlay with Local4g): coverage cells in the app's
 * coverage database, rendered into map tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class HeatMapTileProviderTest {
	private static final int ZOOM = 13;
	/** The coarsest cells (level 4) are 4000 millionths of a degree wide; map zooms below 14 show them. */
	private static final int LEVEL = 4;
	private static final int CELL = 4000;

	@Rule
	public final EngineRun run = new EngineRun();

	private static final double WORLD = 256.0 * (1 << ZOOM);

	/** Longitude at a pixel column of the world map at ZOOM. */
	private static double lon(double worldX) {
		return worldX / WORLD * 360 - 180;
	}

	/** Latitude at a pixel row of the world map at ZOOM (Web Mercator). */
	private static double lat(double worldY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / WORLD))));
	}

	/**
	 * A cell as the passive sessions store it, with samples taken at one point: a window of older
	 * samples and one of newer samples, each of the given quality (0 = red threshold, 1 = green).
	 */
	private static void addCell(Repository<Coverage4g> cells, double lat, double lon, int oldSamples, double oldQuality,
			int newSamples, double newQuality) {
		int latE6 = (int) (lat * 1E6);
		int lonE6 = (int) (lon * 1E6);
		int left = Math.floorDiv(lonE6, CELL) * CELL;
		int bottom = Math.floorDiv(latE6, CELL) * CELL;
		Coverage4g cell = cells.createEntity();
		cell.setKey(LEVEL + "." + left + "." + bottom);
		cell.setLevel(LEVEL);
		cell.setLevelIndex(0);
		cell.setNewTime(0);
		cell.setLeft(left);
		cell.setRight(left + CELL);
		cell.setBottom(bottom);
		cell.setTop(bottom + CELL);
		cell.setNumCoverageOld(oldSamples);
		cell.setSumCoverageOld(oldQuality * oldSamples);
		cell.setLatitudeSumOld((double) latE6 * oldSamples);
		cell.setLongitudeSumOld((double) lonE6 * oldSamples);
		cell.setNumCoverageNew(newSamples);
		cell.setSumCoverageNew(newQuality * newSamples);
		cell.setLatitudeSumNew((double) latE6 * newSamples);
		cell.setLongitudeSumNew((double) lonE6 * newSamples);
		cells.cache(cell);
	}

	private static Bitmap decode(Tile tile) {
		assertNotNull(tile);
		assertEquals(256, tile.width);
		Bitmap image = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
		assertNotNull(image);
		return image;
	}

	@Test
	public void coverageCellsOfTheTileAreRenderedFromRedToGreen() throws Exception {
		run.start();
		Repository<Coverage4g> cells = run.core.coreTasks.coverageDaos.coverage4gs;
		// a tile over La Paz: good coverage at its pixel (64, 64), bad at (192, 192), and at (64, 192)
		// a cell whose older samples were bad and newer ones good
		int x = 2545, y = 4476;
		addCell(cells, lat(y * 256 + 64), lon(x * 256 + 64), 0, 0, 3, 1.0);
		addCell(cells, lat(y * 256 + 192), lon(x * 256 + 192), 0, 0, 2, 0.0);
		addCell(cells, lat(y * 256 + 64), lon(x * 256 + 192), 2, 0.0, 2, 1.0);

		HeatMapTileProvider provider = new HeatMapTileProvider(new CoverageLoader(HeatMapController.ZoomLevel.ZOOM_FAR),
				new BitmapTileRenderer(BitmapTileRenderer.ColorMode.ALPHA_MODE));
		Bitmap tile = decode(provider.getTile(x, y, ZOOM));

		int good = tile.getPixel(64, 64);
		assertTrue(Integer.toHexString(good), Color.alpha(good) > 100 && Color.green(good) > 200 && Color.red(good) < 50);
		int bad = tile.getPixel(192, 192);
		assertTrue(Integer.toHexString(bad), Color.alpha(bad) > 100 && Color.red(bad) > 200 && Color.green(bad) < 50);
		int mixed = tile.getPixel(192, 64);
		assertTrue(Integer.toHexString(mixed), Color.alpha(mixed) > 100 && Color.red(mixed) > 200 && Color.green(mixed) > 200);
		assertEquals(0, Color.alpha(tile.getPixel(128, 128)));

		// a tile without cells is blank
		Bitmap empty = decode(provider.getTile(x + 2, y, ZOOM));
		for (int i = 0; i < 256; i += 15) {
			assertEquals(0, Color.alpha(empty.getPixel(i, i)));
		}
	}
}
