/*
 * Draws weighted points as a 256×256 PNG heat-map tile. renderTile places each point in pixel
 * space relative to the tile bounds from GeoUtil. It keeps a point only if it carries a weight
 * (alpha mode) or a color (any other mode). renderPixels then sweeps the tile, blends every
 * covering point with a smooth radial falloff and encodes the pixels. Alpha mode turns the
 * weighted mean intensity into a red-yellow-green color, and other modes average HSV components.
 * When nothing is drawn, a copy of a prebuilt transparent PNG is used, so every returned entry
 * holds a tile.
 */
package ch.dorlevan.nxdroid.core.tiles.render;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.tiles.TileEntry;
import ch.dorlevan.nxdroid.core.tiles.TileRenderer;
import ch.dorlevan.nxdroid.core.tiles.WeightedPoint;
import ch.dorlevan.nxdroid.core.geo.GeoPoint;
import ch.dorlevan.nxdroid.core.geo.GeoUtil;

import com.google.android.gms.maps.model.Tile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Renders in a specific {@link ColorMode}
 */
public final class BitmapTileRenderer implements TileRenderer {

    /**
     * Built once in the constructor and copied for each tile that has no drawn pixel.
     */
    private byte[] emptyTile;

    public static final class ColorMode {
        public static final int HUE_MODE = 1;
        public static final int ALPHA_MODE = 2;

        protected ColorMode() {}
    }

	private int colorMode;

	public BitmapTileRenderer(int colorMode) {
		super();
		this.colorMode = colorMode;

        int tileSize = 256;
        int[] pixels = new int[tileSize * tileSize];
        Arrays.fill(pixels, 0);
        // The zero pixels make the image fully transparent; the bitmap is recycled once its PNG
        // bytes are kept.
        Bitmap image = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        image.setPixels(pixels, 0, tileSize, 0, 0, tileSize, tileSize);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        this.emptyTile = stream.toByteArray();
        try {
        	stream.close();
		} catch (IOException e) {
            NxCore.getInstance().appContext.logger.log(e);
		}
        image.recycle();

	}

    private final class HeatPoint {
        public int radiusSquared, radius;
        public int centerX, centerY;
        public Rect bounds;
        public int intensity;
        public float hue, saturation, brightness;
    }

    /**
     * Sweeps rows top to bottom, keeping the points whose box covers the row and, per row, the
     * points covering each column, so a pixel only tests nearby points. Returns PNG bytes, or null
     * if no pixel got any weight.
     */
    private byte[] renderPixels(HeatPoint[] heatPoints) {
        // Build array of pixel intensities
        int tileWidth = 256;
        int tileHeight = 256;
        int[] pixels = new int[tileWidth * tileHeight];
        // topBounds[y] holds points whose box starts at row y and bottomBounds[y] those ending
        // there; leftBounds and rightBounds do the same for columns and are rebuilt whenever the
        // row set changes.
        List<HeatPoint>[] topBounds = new List[tileHeight];
        List<HeatPoint>[] bottomBounds = new List[tileHeight];
        List<HeatPoint>[] leftBounds = new List[tileWidth];
        List<HeatPoint>[] rightBounds = new List[tileWidth];
        boolean transparent = true;

        int blankColor = Color.argb(0, 0, 0, 0);
        for(HeatPoint h : heatPoints) {
            // Boxes wholly outside the tile are skipped. A box starting above the tile is filed at
            // row 0, and one ending at or below the last row gets no bottom entry, so it stays
            // active to the end.
            if(h.bounds.top >= tileHeight || h.bounds.bottom < 0 || h.bounds.left >= tileWidth || h.bounds.right < 0)
                continue;
            int t = h.bounds.top < 0 ? 0 : h.bounds.top;
            int b = h.bounds.bottom;
            List<HeatPoint> l = topBounds[t];
            if(l == null)
                topBounds[t] = l = new LinkedList<HeatPoint>();
            l.add(h);
            if(b < tileHeight) {
                l = bottomBounds[b];
                if(l == null)
                    bottomBounds[b] = l = new LinkedList<HeatPoint>();
                l.add(h);
            }
        }
        HashSet<HeatPoint> activeRows = new HashSet<HeatPoint>();
        HeatPoint[][] pointsByX = new HeatPoint[tileWidth][];
        HashSet<HeatPoint> activeCols = new HashSet<HeatPoint>();
        // Every column starts out sharing one empty array, so rows before the first box are
        // blanked in a single fill.
        Arrays.fill(pointsByX, new HeatPoint[0]);
        // index is the first pixel of row y (y * 256) whenever a row begins.
        for(int y = 0, index = 0; y < tileHeight; ++y) {
            boolean lastValid = false;
            // Removing before adding makes a point active for rows top to bottom - 1; the skipped
            // bottom row lies at least one radius from the center, where the falloff is zero.
            if(bottomBounds[y] != null) {
                lastValid = true;
                activeRows.removeAll(bottomBounds[y]);
            }
            if(topBounds[y] != null) {
                lastValid = true;
                activeRows.addAll(topBounds[y]);
            }
            HeatPoint[] activeArray;
            // Columns are re-bucketed only when the active rows changed; otherwise pointsByX from
            // the previous row still fits.
            if(lastValid) {
                Arrays.fill(leftBounds, null);
                Arrays.fill(rightBounds, null);
                for(HeatPoint h : activeRows) {
                    int l = h.bounds.left;
                    int r = h.bounds.right;
                    if(l < 0)
                        l = 0;
                    List<HeatPoint> hl = leftBounds[l];
                    if(hl == null)
                        leftBounds[l] = hl = new LinkedList<HeatPoint>();
                    hl.add(h);
                    if(r < tileWidth) {
                        hl = rightBounds[r];
                        if(hl == null)
                            rightBounds[r] = hl = new LinkedList<HeatPoint>();
                        hl.add(h);
                    }
                }

                activeCols.clear();
                activeArray = new HeatPoint[0];
                // Same remove-then-add sweep over columns; a new array is made only where the set
                // changes, so unchanged neighbouring columns share one array instance.
                for(int x = 0; x < tileWidth; ++x) {
                    lastValid = false;
                    if(rightBounds[x] != null) {
                        lastValid = true;
                        activeCols.removeAll(rightBounds[x]);
                    }
                    if(leftBounds[x] != null) {
                        lastValid = true;
                        activeCols.addAll(leftBounds[x]);
                    }
                    if(lastValid) {
                        activeArray = new HeatPoint[activeCols.size()];
                        activeCols.toArray(activeArray);
                    }
                    pointsByX[x] = activeArray;
                }
            }

            activeArray = new HeatPoint[activeRows.size()];
            activeRows.toArray(activeArray);

            // Runs of columns sharing the same empty array are filled blank in one go
            int x = 0;
            int currentIndex;
            while(true) {
                if(x >= tileWidth) {
                    currentIndex = index;
                    break;
                }
                HeatPoint[] hp = pointsByX[x];
                currentIndex = index;
                if(hp.length == 0) {
                    // Compares references: the run stops at the first column holding a different
                    // array, even another empty one, so a blank stretch may be filled in several
                    // pieces.
                    while(x < tileWidth && pointsByX[x] == hp) {
                        ++x;
                        ++currentIndex;
                    }
                    Arrays.fill(pixels, index, currentIndex, blankColor);
                    if(x >= tileWidth)
                        break;
                }

                if(this.colorMode == ColorMode.HUE_MODE) {
                    float maxH = 0, minH = 360;
                    float totalWeight = 0.0f, totalIntensity = 0.0f, hSum = 0.0f, sSum = 0.0f, vSum = 0.0f;
                    for (HeatPoint h : hp) {
                        int d = (x - h.centerX) * (x - h.centerX) + (y - h.centerY) * (y - h.centerY);
                        if (h.radiusSquared >= d) {
                            double a = 1.0f - (Math.sqrt(d) / h.radius);
                            // Smootherstep 6a^5 - 15a^4 + 10a^3 with a = 1 - distance/radius:
                            // weight 1 at the center, 0.5 at half the radius and 0 at the edge,
                            // with zero slope at both ends.
                            double k = a * a * a * (a * (a * 6 - 15) + 10);
                            totalIntensity += k;
                            hSum += h.hue * k;
                            sSum += h.saturation * k;
                            vSum += h.brightness * k;
                            totalWeight += k;
                            maxH = Math.max(maxH, h.hue);
                            minH = Math.min(minH, h.hue);
                        }
                    }
                    if (totalWeight > 0) {
                        // Summed falloff times 128, then capped, so opacity reaches at most about
                        // half: one point seen at half radius gives 64, and two overlapping
                        // centers give 256, cut to 128.
                        int alpha = (int) (totalIntensity * 128);
                        if (alpha > 128)
                            alpha = 128;
                        float[] hsv = new float[]{hSum / totalWeight, sSum / totalWeight, vSum / totalWeight};
                        if (hsv[0] > (maxH + 1.0f) || hsv[0] < (minH - 1.0f))  {
                            hsv[0] = 360.0f - hsv[0];
                        }
                        pixels[currentIndex] = Color.HSVToColor(alpha, hsv);
                        transparent = false;
                    } else {
                        pixels[currentIndex] = blankColor;
                    }
                } else {
                    float totalWeight = 0.0f, totalIntensity = 0.0f, avgIntensity = 0.0f;
                    for (HeatPoint h : hp) {
                        int d = (x - h.centerX) * (x - h.centerX) + (y - h.centerY) * (y - h.centerY);
                        if (h.radiusSquared >= d) {
                            double a = 1.0f - (Math.sqrt(d) / h.radius);
                            double k = a * a * a * (a * (a * 6 - 15) + 10);
                            totalIntensity += k;
                            avgIntensity += k * h.intensity;
                            totalWeight += k;
                        }
                    }

                    if (totalWeight > 0) {
                        avgIntensity /= totalWeight;
                        int r, g;
                        // Intensity 0..255 maps red to yellow to green: 50 gives r 255, g 100; 200
                        // gives r 110, g 255; blue stays 0.
                        if (avgIntensity > 255.0 / 2.0) {
                            r = (int) ((255.0f - avgIntensity) * 2.0f);
                            g = 255;
                        } else {
                            r = 255;
                            g = (int) (avgIntensity * 2.0f);
                        }

                        int alpha = (int) (totalIntensity * 128);
                        if (alpha > 128)
                            alpha = 128;

                        pixels[currentIndex] = (alpha << 24) | (r << 16) | (g << 8);
                        transparent = false;
                    } else {
                        pixels[currentIndex] = blankColor;
                    }
                }
                index = currentIndex + 1;
                ++x;
            }
            // On exit currentIndex is this row's end, the start of the next row.
            index = currentIndex;
        }

        byte[] tile = null;
		// A tile with no weighted pixel returns null so renderTile can substitute the empty PNG.
		if(!transparent) {
            Bitmap image = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
            image.setPixels(pixels, 0, tileWidth, 0, 0, tileWidth, tileHeight);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            tile = stream.toByteArray();
            try {
                stream.close();
            } catch (IOException e) {
                NxCore.getInstance().appContext.logger.log(e);
            }
            image.recycle();
        } else {
        	tile = null;
        }
        return tile;
    }

    @Override
    public final TileEntry renderTile(List<WeightedPoint> weightedPoints, int xCoord, int yCoord, int zoom) {

        // Renders a set of points as a heat map.
        double[] boundaries = GeoUtil.tileBounds(xCoord, yCoord, zoom);

        int left = (int) (boundaries[0] * 1E6);
        int bottom = (int) (boundaries[1] * 1E6);
        int right = (int) (boundaries[2] * 1E6);
        int top = (int) (boundaries[3] * 1E6);

        GeoPoint tileCoord = new GeoPoint(right - left, top - bottom);

        List<HeatPoint> heatPoints = new LinkedList<HeatPoint>();
        for(WeightedPoint weightedPoint : weightedPoints) {
            // The bounds were scaled by 1E6 to match GeoPoint's E6 units. Offsets are taken from
            // right for latitudeE6 and from bottom for longitudeE6. Each center is then its offset
            // divided by the matching tileCoord field times 256, so an offset of half the span
            // gives pixel 128.
            int y = weightedPoint.point.longitudeE6 - bottom;
            int x = right - weightedPoint.point.latitudeE6;

            GeoPoint internalCoord = new GeoPoint(x, y);

            HeatPoint h = new HeatPoint();
            // Radius in E6 units is divided by the tileCoord.latitudeE6 span, times 256, then
            // truncated: radius 1000 over a 10000 span gives 25 pixels and no boost. The boost
            // multiplies by 1.5 and truncates again, so 10 becomes 15 and 7 becomes 10, while 0
            // stays 0.
            int radiusInPixels = (int) (((double) weightedPoint.radius / tileCoord.latitudeE6) * 256);
            // Boost small radii if needed
            if(radiusInPixels < 25)
                radiusInPixels *= 1.5;
            h.centerX = (int) (((float) internalCoord.longitudeE6 / tileCoord.longitudeE6) * 256);
            h.centerY = (int) (((float) internalCoord.latitudeE6 / tileCoord.latitudeE6) * 256);
            h.bounds = new Rect(h.centerX - radiusInPixels, h.centerY - radiusInPixels, h.centerX + radiusInPixels, h.centerY + radiusInPixels);
            h.radiusSquared = radiusInPixels * radiusInPixels;
            h.radius = radiusInPixels;

            if(this.colorMode == ColorMode.ALPHA_MODE) {
                if (weightedPoint.weight == null)
                    continue;
                // Weight is scaled to 0..255 when it lies in 0..1, e.g. 0.5 gives 127.
                h.intensity = (int) (weightedPoint.weight * 255);
                heatPoints.add(h);
            } else {
                if (weightedPoint.color == null)
                    continue;
                float[] hsv = new float[3];
                Color.colorToHSV(weightedPoint.color, hsv);
                h.hue = hsv[0];
                h.saturation = hsv[1];
                h.brightness = hsv[2];
                heatPoints.add(h);
            }
        }

        Tile tile = null;
        if(!heatPoints.isEmpty()) {
            byte[] pixels = renderPixels(heatPoints.toArray(new HeatPoint[heatPoints.size()]));
            if(pixels != null)
                tile = new Tile(256, 256, pixels);
        }

        if(tile == null) {
            // Each Tile gets its own copy of the prebuilt bytes.
            byte[] clone = Arrays.copyOf(emptyTile, emptyTile.length);
            tile = new Tile(256, 256, clone);
        }

        return new TileEntry(xCoord, yCoord, zoom, tile);
    }
}
