/*
 * Builds heat-map points for one map tile from stored coverage rows. fetchTiles maps the tile zoom
 * z to a database level from 1 to 4. collectCoverage then queries each repository chosen in the
 * constructor for rows of that level that overlap the tile's bounds widened by a margin. It
 * averages each row into one point and a coverage value in [0, 1], and sums these per point in
 * Accumulator objects. fetchTiles turns each accumulated point into a WeightedPoint holding the
 * mean value and a level-dependent intensity. Entity fields and getters are reached by reflection,
 * so every repository's entity class must expose them under the names used here.
 */
package ch.dorlevan.nxdroid.core.coverage.heatmap;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.geo.GeoPoint;
import ch.dorlevan.nxdroid.core.geo.GeoUtil;
import ch.dorlevan.nxdroid.core.persistence.CoverageDatabase;
import ch.dorlevan.nxdroid.core.tiles.HeatMapController;
import ch.dorlevan.nxdroid.core.tiles.HeatMapTileProvider;
import ch.dorlevan.nxdroid.core.tiles.TileSource;
import ch.dorlevan.nxdroid.core.tiles.WeightedPoint;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.Repository;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/** Loads coverage values and calculates the heat map */
public final class CoverageLoader implements TileSource {
    private NxCore core = NxCore.getInstance(); 
    /**
     * Repositories that collectCoverage queries in list order; assigned only in the constructor.
     */
    private List<Repository<?>> mappings;
	
    public CoverageLoader(int zoomLevel) {
		CoverageDatabase instance = NxCore.getInstance().coreTasks.coverageDaos;
	
        mappings = new ArrayList<Repository<?>>();
		// A zoomLevel matching none of the three constants selects all three repositories, so one
		// tile then merges rows from each of them.
		if (zoomLevel == HeatMapController.ZoomLevel.ZOOM_NEAR) {
            mappings.add(instance.coverage2gs); 
		} else if (zoomLevel == HeatMapController.ZoomLevel.ZOOM_MID) {
		    mappings.add(instance.coverage3gs);
		} else if (zoomLevel == HeatMapController.ZoomLevel.ZOOM_FAR) {
		    mappings.add(instance.coverage4gs);
		} else {
		    mappings.add(instance.coverage2gs);
		    mappings.add(instance.coverage3gs);
		    mappings.add(instance.coverage4gs);
		}
	}

    private HashMap<GeoPoint, Accumulator> collectCoverage(final int x,
            final int y, final int zoom, int dbZoomLevel)
            throws IllegalAccessException, InstantiationException,
            NoSuchFieldException, NoSuchMethodException,
            InvocationTargetException {
        HashMap<GeoPoint, Accumulator> coverageMap = new HashMap<GeoPoint, CoverageLoader.Accumulator>();
        for (int i = 0; i < mappings.size(); i++) {

            Repository<?> repository2 = mappings.get(i);
            Object coverageObj = null;

            final Class<?> entityClass = repository2.getEntityClass();
            // newInstance needs a public no-argument constructor; this instance is used only to
            // read the column-naming fields below.
            coverageObj = entityClass.newInstance();

            /* The tile defintion */
            double[] bounds = GeoUtil.tileBounds(x, y, zoom);
            // Degrees are scaled by 1E6 and truncated to integer micro-degrees. tileBounds returns
            // [min lat, min lon, max lat, max lon], so top receives the minimum latitude, right
            // the minimum longitude, bottom the maximum latitude and left the maximum longitude.
            int top = (int) (bounds[0] * 1E6);
            int right = (int) (bounds[1] * 1E6);
            int bottom = (int) (bounds[2] * 1E6);
            int left = (int) (bounds[3] * 1E6);

            // Margin in micro-degrees that widens the search window and doubles per level: level 1
            // gives 500, level 2 gives 1000, level 3 gives 2000 and level 4 gives 4000.
            int scaleFactor = (int) (500.0 * Math.pow(2, dbZoomLevel - 1));
            
            Query query = new Query();
            Criterion<?> c = repository2.newCriteria();

            // The value of the public LEVEL field, read from the fresh instance, is what the
            // criterion compares against; TOP, LEFT, RIGHT and BOTTOM below work the same way.
            Field levelField = entityClass.getField("LEVEL");
            query.addAndCondition(c.equalTo(levelField.get(coverageObj), dbZoomLevel));

            // The five AND-ed conditions keep rows of this level whose TOP exceeds top minus the
            // margin, LEFT is below left plus it, RIGHT exceeds right minus it and BOTTOM is below
            // bottom plus it.
            query.addAndCondition(c.greaterThan(entityClass.getField("TOP").get(coverageObj), top + scaleFactor * -1));
            query.addAndCondition(c.lessThan(entityClass.getField("LEFT").get(coverageObj), left + scaleFactor * 1));

            query.addAndCondition(c.greaterThan(entityClass.getField("RIGHT").get(coverageObj), right + scaleFactor * -1));
            query.addAndCondition(c.lessThan(entityClass.getField("BOTTOM").get(coverageObj), bottom + scaleFactor * 1));

            List<?> dbAnswer = repository2.find(query);
            for (Object coverage : dbAnswer) {

                // Getters are looked up by exact name on each row's runtime class; a missing one
                // throws NoSuchMethodException, which fetchTiles turns into an empty result.
                Method getNumCoverageNew = coverage.getClass().getMethod(
                        "getNumCoverageNew");
                Method getNumCoverageOld = coverage.getClass().getMethod(
                        "getNumCoverageOld");
                Method getSumCoverageNew = coverage.getClass().getMethod(
                        "getSumCoverageNew");
                Method getSumCoverageOld = coverage.getClass().getMethod(
                        "getSumCoverageOld");
                Method getLongitudeSumOld = coverage.getClass().getMethod(
                        "getLongitudeSumOld");                                    
                Method getLatitudeSumOld = coverage.getClass().getMethod(
                    "getLatitudeSumOld");
                Method getLongitudeSumNew = coverage.getClass().getMethod(
                    "getLongitudeSumNew");                                    
                Method getLatitudeSumNew = coverage.getClass().getMethod(
                    "getLatitudeSumNew");                                    

                /* We get doubles and ints from db and convert it to our needs */
                double sumCoverageNew = (Double) getSumCoverageNew.invoke(
                        coverage);
                // The casts unbox the returned wrappers, so a null getter result throws
                // NullPointerException, which fetchTiles also catches.
                double sumCoverageOld = (Double) getSumCoverageOld.invoke(
                        coverage);
                int numCoverageNew = (Integer) getNumCoverageNew.invoke(coverage);
                int numCoverageOld = (Integer) getNumCoverageOld.invoke(coverage);
                
                double longitudeSumOld = (Double) getLongitudeSumOld.invoke(coverage);
                double latitudeSumOld = (Double) getLatitudeSumOld.invoke(coverage);
                double longitudeSumNew = (Double) getLongitudeSumNew.invoke(coverage);
                double latitudeSumNew = (Double) getLatitudeSumNew.invoke(coverage);                

                double longitudeTmpSum = 0;  
                double latitudeTmpSum = 0;
                double coverageTmpSum = 0;
                
                // Old and new sums are pooled only when their count is positive, then divided by
                // the combined count. Example: 2 old readings summing 1.2 and 3 new summing 2.4
                // give (1.2 + 2.4) / 5 = 0.72, and the coordinate sums are averaged the same way.
                if (numCoverageOld > 0) {
                	longitudeTmpSum += longitudeSumOld; 	                
                	latitudeTmpSum += latitudeSumOld;
                	coverageTmpSum += sumCoverageOld;
                }
                
                if (numCoverageNew > 0) {
                	longitudeTmpSum += longitudeSumNew; 	                
                	latitudeTmpSum += latitudeSumNew;
                	coverageTmpSum += sumCoverageNew;
                }
                
                int numGridCoverages = numCoverageOld + numCoverageNew;
                // With no readings at all, the sums stay 0 and are not divided, so such a row
                // yields coverage 0 at key (0, 0).
                if (numGridCoverages > 0){ 
                	longitudeTmpSum /= numGridCoverages;
                	latitudeTmpSum /= numGridCoverages;	 
                	coverageTmpSum /= numGridCoverages;
                }
                
                // The averaged coordinates are truncated to int. Rows that land on the same
                // integer latitude and longitude share one map entry only if GeoPoint's equals and
                // hashCode treat them as equal.
                GeoPoint key = new GeoPoint((int)latitudeTmpSum, (int)longitudeTmpSum);
                				
                // Clamp to [0, 1]: a mean of 1.3 becomes 1 and -0.2 becomes 0.
                if (coverageTmpSum > 1) {
                    coverageTmpSum = 1;
                } else if (coverageTmpSum < 0) {
                	coverageTmpSum = 0;
                }               
                
                /* Look for sum and count of this cluster. Store value for later
                 * average calculation. */
                Accumulator storedCoverage = coverageMap.get(key);
                // The first row at a key creates its accumulator, so every stored entry ends with
                // a count of at least 1.
                if (storedCoverage == null) {
                    storedCoverage = new Accumulator();
                    coverageMap.put(key, storedCoverage);
                }
                storedCoverage.sum += coverageTmpSum;
                storedCoverage.count++;
            }
        }        
        return coverageMap;
    }
    
    /**
     * Running sum and row count of clamped coverage values for one point; fetchTiles divides them
     * to get the mean.
     */
    private final class Accumulator {
        double sum;
        int count;

        Accumulator() {
            this.sum = 0;
            this.count = 0;
        }
    };

    @Override
    public final List<WeightedPoint> fetchTiles(int x, int y, int z,
            long sampleVersion, HeatMapTileProvider.FetchToken token) {
        List<WeightedPoint> results = new LinkedList<WeightedPoint>();

        int dbZoomLevel;

        // Tile zoom to database level: below 14 uses level 4, 14 uses 3, 15 uses 2, and 16 or more
        // uses 1. Example: z = 12 gives level 4.
        if (z < 14) {
            dbZoomLevel = ZoomLevel.LEVEL_4.level;
        } else if (z == 14) {
            dbZoomLevel = ZoomLevel.LEVEL_3.level;
        } else if (z == 15) {
            dbZoomLevel = ZoomLevel.LEVEL_2.level;
		} else {
		    dbZoomLevel = ZoomLevel.LEVEL_1.level; 
		}
        
        HashMap<GeoPoint, Accumulator> dbAnswers;
        try {
            // Any exception from the reflective query, including a failed lookup or unboxing, is
            // swallowed and yields an empty list instead of an error.
            dbAnswers = collectCoverage(x, y, z, dbZoomLevel);
        } catch (Exception e) {
            dbAnswers = null;
        }

        if (dbAnswers != null) {
        	/* For each stored point the average coverage and the
    	     * intensity are calculated. */
           for (GeoPoint key : dbAnswers.keySet()) { 
        	   Accumulator value = dbAnswers.get(key);
        	   double sum = value.sum;
               int count = value.count;
               // count is at least 1 for every entry, so this mean is defined, and averaging
               // clamped values keeps it within [0, 1].
               double value1 = sum / count;                              
               // Same formula as the search margin: level 4 gives 500 * 2^3 = 4000.
               double intensity = 500.0 * Math.pow(2, dbZoomLevel - 1);
               results.add(new WeightedPoint(key, value1, (int) intensity));
           }        
        }
        return results;
    }

	@Override
	public final boolean isReady() {
		// Reports readiness unconditionally, since all loading happens synchronously inside
		// fetchTiles.
		return true;
	}

	/**
	 * Holds no resources of its own, so there is nothing to release.
	 */
	@Override
	public final void release() {
	}
}
