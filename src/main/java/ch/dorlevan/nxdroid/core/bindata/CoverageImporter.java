/*
 * Reads one protobuf-encoded BinData message from a stream and turns each row of its first blob
 * into map tiles of radio coverage, written to 2G, 3G, 4G and aggregated tables at one of three
 * cell sizes. Each row's cells are paired with the first column-id array into a string map; from
 * it the code parses the technology flags, the lower-left corner and the cell size, builds a tile
 * key and box, and turns dB and hex colour columns into a normalised value and an RGB int. For
 * each nonzero flag it creates an entity through the matching DAO of the NxCore singleton, inserts
 * it and caches it. Parsing uses a per-thread protostuff buffer shared by all instances on that
 * thread.
 */
package ch.dorlevan.nxdroid.core.bindata;

import ch.dorlevan.util.Strings;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal2g1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal2g64000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal2g8000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal3g1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal3g64000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal3g8000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal4g1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal4g64000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal4g8000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobalAggregated1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobalAggregated64000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobalAggregated8000;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps no state between calls except the database handle and the per-thread parse buffer, so one
 * instance can run importStream repeatedly.
 */
public final class CoverageImporter
{
  /**
   * Works in three stages: decode the whole message into a new BinData, take column names from
   * colIds[0] and rows from blobs[0], then for each row store one tile per flagged technology plus
   * an aggregated tile. It returns early, storing nothing, when construction or decoding fails,
   * when there are no blobs, or when there are no column names. The stream is not closed here.
   */
  public final void importStream(InputStream stream)
  {
    String[] colIds;
    int length;
    int size;

    Object[] blob;
    Map<String, String> map;
    String str;

    int sec2G, sec3G, sec4G;
    // Boxed and nullable so that a tile whose dB or colour column is absent is stored with null,
    // not with 0.
    Integer totalDBRGB= null;
    Double totalDB= null;

    double totalDBRGBDouble;
    int totalDBDouble;

    int minY, minX, precision;

    String key;
    BinData data;
    try
    {
      // Any exception from BinData construction is printed and ends the import before the stream
      // is read.
      data= new BinData();
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
      return;
    }
    try
    {
      // Merges the protobuf-format bytes into data using the current thread's LinkedBuffer; an
      // IOException is printed and ends the import before any tile is written.
      com.dyuproject.protostuff.ProtobufIOUtil.mergeFrom(stream, data, BinData.getSerializer(), protoContext.get());
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return;
    }
    // With a blob count of zero the method falls through and does nothing.
    int bloblen= data.blobCount();
    if (bloblen > 0)
    {
    	// Only the first column-id array and the first blob are read; any further ones in the
    	// message are ignored.
    	if(data.colIds != null && data.colIds.length > 0)
    	{
    		colIds= data.colIds[0];
    	}
    	else
    	{
        colIds= null;
    	}
    	if(data.blobs != null && data.blobs.length > 0 && data.blobs[0] != null)
    	{
        size= data.blobs[0].size();
    	}
    	else
    	{
        size= 0;
    	}
    	// Without column names no row can be mapped to keys, so the import stops here even if rows
    	// exist.
    	if (colIds == null || colIds.length == 0)
    	{
    	  return;
    	}
    	// Every row is indexed from 0 to length-1, so each row is expected to hold at least as
    	// many cells as there are column names.
    	length= colIds.length;
      for (int i= 0; i < size; i++)
      {
      	if(i >= 0 && data.blobs != null && data.blobs.length > 0 && data.blobs[0] != null && data.blobs[0].size() > i)
      	{
        blob= data.blobs[0].get(i);
      	}
      	else
      	{
        blob= null;
      	}
        // A fresh map per row keeps values of one row from showing up in the next.
        map= new HashMap<String, String>();
        for (int j= 0; j < length; j++)
        {
        	if(blob[j] != null)
          {
        		str= blob[j].toString();
          }
          else
          {
            str= null;
          }
       
          // Null and empty cells are left out of the map, so map.get returns null for them and the
          // later presence checks treat them as missing.
          if (str != null && str.length() > 0)
          {
            map.put(colIds[j], str);
          }
        }
        // The three flags, the corner and the precision are required; Integer.parseInt throws
        // NumberFormatException on a missing or non-numeric value, which is not caught here and
        // ends the import at that row.
        sec2G= Integer.parseInt((String) map.get(sec2GKey));
        sec3G= Integer.parseInt((String) map.get(sec3GKey));
        sec4G= Integer.parseInt((String) map.get(sec4GKey));

        minY= Integer.parseInt(map.get(latitudeKey));
        minX= Integer.parseInt(map.get(longitudeKey));
        
        // The level in the key uses integer division by 500 and a base-2 log: precision 1000 gives
        // 1000/500 = 2, log2(2) = 1, plus 1, so a 1000 cell at longitude 600000 and latitude
        // 5200000 gets key "2.600000.5200000". A precision below 500 makes the quotient 0, so the
        // log is negative infinity and the int cast gives Integer.MIN_VALUE; a precision of 0
        // throws ArithmeticException from the division.
        precision= Integer.parseInt(map.get(precisionKey));

        // key is "<level>.<longitude>.<latitude>", the level being derived from the cell precision
        key= Strings.format("%s.%s.%s", 
        		(int)(Math.log(precision / 500) / Math.log(2) + 1),
        		minX,
        		minY);
        
        /* filling 2g coverage table */
        if (sec2G != 0)
        {
          // Reset before each technology so a dB or colour value from the previous technology or
          // row is not stored with this one.
          totalDB= null;
          totalDBRGB= null;
          if (map.get(totalRxLevDBKey) != null)
          {
            // The column holds a positive magnitude that is negated to a dB level, then scaled so
            // the red threshold maps to 0 and the green threshold to 1. With thresholds of -110
            // and -70, a column value of 90 gives (-90 + 110) / 40 = 0.5. Values beyond either
            // threshold give results below 0 or above 1, as nothing here clamps them.
            totalDBRGBDouble= (double) (Integer.parseInt((String) map.get(totalRxLevDBKey)) * -1);
            totalDB= (totalDBRGBDouble - NxConfig.HeatMapRedThreshold)
                / (NxConfig.HeatMapGreenThreshold - NxConfig.HeatMapRedThreshold);
          }
          if (map.get(totalRxLevDBRGBKey) != null)
          {
            // Parsed as base 16 without prefix, so "FF0000" becomes 16711680; a leading "#" or
            // "0x" would throw NumberFormatException.
            totalDBRGB= Integer.parseInt((String) map.get(totalRxLevDBRGBKey), 16);
          }
          // Only cell sizes 1000, 8000 and 64000 have tables; any other precision stores nothing
          // for this technology.
          switch (precision)
          {
            case 1000:
              // The box takes the parsed point as its bottom-left corner and precision as its
              // side, so minX 600000 with precision 1000 gives left 600000 and right 601000.
              CoverageGlobal2g1000 coverage1000 = database.coreTasks.coverageDaos2.coverage2g1000.createEntity();
              coverage1000.setKey(key);
              coverage1000.setBottom(minY);
              coverage1000.setLeft(minX);
              coverage1000.setTop(minY + precision);
              coverage1000.setRight(minX + precision);
              coverage1000.setDbValue(totalDB);
              coverage1000.setRGBValue(totalDBRGB);

              // Each entity is both inserted into its table and put into the DAO's cache, in that
              // order.
              database.coreTasks.coverageDaos2.coverage2g1000.insert(coverage1000);
              database.coreTasks.coverageDaos2.coverage2g1000.cache(coverage1000);
              break;
            case 8000:
              CoverageGlobal2g8000 coverage8000 = database.coreTasks.coverageDaos2.coverage2g8000.createEntity();
              coverage8000.setKey(key);
              coverage8000.setBottom(minY);
              coverage8000.setLeft(minX);
              coverage8000.setTop(minY + precision);
              coverage8000.setRight(minX + precision);
              coverage8000.setDbValue(totalDB);
              coverage8000.setRGBValue(totalDBRGB);
              database.coreTasks.coverageDaos2.coverage2g8000.insert(coverage8000);
              database.coreTasks.coverageDaos2.coverage2g8000.cache(coverage8000);
              break;
            case 64000:
              CoverageGlobal2g64000 coverage64000 = database.coreTasks.coverageDaos2.coverage2g64000.createEntity();
              coverage64000.setKey(key);
              coverage64000.setBottom(minY);
              coverage64000.setLeft(minX);
              coverage64000.setTop(minY + precision);
              coverage64000.setRight(minX + precision);
              coverage64000.setDbValue(totalDB);
              coverage64000.setRGBValue(totalDBRGB);

              database.coreTasks.coverageDaos2.coverage2g64000.insert(coverage64000);
              database.coreTasks.coverageDaos2.coverage2g64000.cache(coverage64000);
              break;
            default:
              break;
          }
        }
        
        /* filling 3g coverage table */
        if (sec3G != 0)
        {
          totalDB= null;
          totalDBRGB= null;
          // The 3G branch repeats the 2G steps with the RSCP columns and the 3G tables.
          if (map.get(totalRSCPDBKey) != null)
          {
            totalDBRGBDouble= (double) (Integer.parseInt((String) map.get(totalRSCPDBKey)) * -1);
            totalDB= (totalDBRGBDouble - NxConfig.HeatMapRedThreshold)
                / (NxConfig.HeatMapGreenThreshold - NxConfig.HeatMapRedThreshold);
          }
          if (map.get(totalRSCPDBRGBKey) != null)
          {
            totalDBRGB= Integer.parseInt((String) map.get(totalRSCPDBRGBKey), 16);
          }
          switch (precision)
          {
            case 1000:
              CoverageGlobal3g1000 coverage1000 = database.coreTasks.coverageDaos2.coverage3g1000.createEntity();
              coverage1000.setKey(key);
              coverage1000.setBottom(minY);
              coverage1000.setLeft(minX);
              coverage1000.setTop(minY + precision);
              coverage1000.setRight(minX + precision);
              coverage1000.setDbValue(totalDB);
              coverage1000.setRGBValue(totalDBRGB);

              database.coreTasks.coverageDaos2.coverage3g1000.insert(coverage1000);
              database.coreTasks.coverageDaos2.coverage3g1000.cache(coverage1000);
              break;
            case 8000:
              CoverageGlobal3g8000 coverage8000 = database.coreTasks.coverageDaos2.coverage3g8000.createEntity();
              coverage8000.setKey(key);
              coverage8000.setBottom(minY);
              coverage8000.setLeft(minX);
              coverage8000.setTop(minY + precision);
              coverage8000.setRight(minX + precision);
              coverage8000.setDbValue(totalDB);
              coverage8000.setRGBValue(totalDBRGB);
              database.coreTasks.coverageDaos2.coverage3g8000.insert(coverage8000);
              database.coreTasks.coverageDaos2.coverage3g8000.cache(coverage8000);
              break;
            case 64000:
              CoverageGlobal3g64000 coverage64000 = database.coreTasks.coverageDaos2.coverage3g64000.createEntity();
              coverage64000.setKey(key);
              coverage64000.setBottom(minY);
              coverage64000.setLeft(minX);
              coverage64000.setTop(minY + precision);
              coverage64000.setRight(minX + precision);
              coverage64000.setDbValue(totalDB);
              coverage64000.setRGBValue(totalDBRGB);

              database.coreTasks.coverageDaos2.coverage3g64000.insert(coverage64000);
              database.coreTasks.coverageDaos2.coverage3g64000.cache(coverage64000);
              break;
            default:
              break;
          }
        }
        
        /* filling 4g coverage table */
        if (sec4G != 0)
        {
          totalDB= null;
          totalDBRGB= null;
          // The 4G branch repeats the same steps with the RSRP columns and the 4G tables.
          if (map.get(totalRSRPDBKey) != null)
          {
            totalDBRGBDouble= (double) (Integer.parseInt((String) map.get(totalRSRPDBKey)) * -1);
            totalDB= (totalDBRGBDouble - NxConfig.HeatMapRedThreshold)
                / (NxConfig.HeatMapGreenThreshold - NxConfig.HeatMapRedThreshold);
          }
          if (map.get(totalRSRPDBRGBKey) != null)
          {
            totalDBRGB= Integer.parseInt((String) map.get(totalRSRPDBRGBKey), 16);
          }
          switch (precision)
          {
            case 1000:
              CoverageGlobal4g1000 coverage1000 = database.coreTasks.coverageDaos2.coverage4g1000.createEntity();
              coverage1000.setKey(key);
              coverage1000.setBottom(minY);
              coverage1000.setLeft(minX);
              coverage1000.setTop(minY + precision);
              coverage1000.setRight(minX + precision);
              coverage1000.setDbValue(totalDB);
              coverage1000.setRGBValue(totalDBRGB);

              database.coreTasks.coverageDaos2.coverage4g1000.insert(coverage1000);
              database.coreTasks.coverageDaos2.coverage4g1000.cache(coverage1000);
              break;
            case 8000:
              CoverageGlobal4g8000 coverage8000 = database.coreTasks.coverageDaos2.coverage4g8000.createEntity();
              coverage8000.setKey(key);
              coverage8000.setBottom(minY);
              coverage8000.setLeft(minX);
              coverage8000.setTop(minY + precision);
              coverage8000.setRight(minX + precision);
              coverage8000.setDbValue(totalDB);
              coverage8000.setRGBValue(totalDBRGB);
              database.coreTasks.coverageDaos2.coverage4g8000.insert(coverage8000);
              database.coreTasks.coverageDaos2.coverage4g8000.cache(coverage8000);
              break;
            case 64000:
              CoverageGlobal4g64000 coverage64000 = database.coreTasks.coverageDaos2.coverage4g64000.createEntity();
              coverage64000.setKey(key);
              coverage64000.setBottom(minY);
              coverage64000.setLeft(minX);
              coverage64000.setTop(minY + precision);
              coverage64000.setRight(minX + precision);
              coverage64000.setDbValue(totalDB);
              coverage64000.setRGBValue(totalDBRGB);

              database.coreTasks.coverageDaos2.coverage4g64000.insert(coverage64000);
              database.coreTasks.coverageDaos2.coverage4g64000.cache(coverage64000);
              break;
            default:
              break;
          }
        }
        
        /* filling aggregated coverage table */
        if((sec2G+sec3G+sec4G)!=0)
        {
          // An aggregated tile is written whenever the three flags do not sum to zero; for sec2G
          // 0, sec3G 2 and sec4G 0 the row yields one 3G tile and one aggregated tile.
          totalDB= null;
          totalDBRGB= null;
          if (map.get(totalDBKey) != null)
          {
            // Here the negated value is held in an int and cast to double only in the division,
            // which gives the same result as the double used by the other branches.
            totalDBDouble= Integer.parseInt((String) map.get(totalDBKey)) * -1;
            totalDB= ((double) totalDBDouble - NxConfig.HeatMapRedThreshold)
                / (NxConfig.HeatMapGreenThreshold - NxConfig.HeatMapRedThreshold);
          }
          if (map.get(totalDBRGBKey) != null)
          {
            totalDBRGB= Integer.parseInt((String) map.get(totalDBRGBKey), 16);
          }
          switch (precision)
          {
            case 1000:
              CoverageGlobalAggregated1000 coverage1000 = database.coreTasks.coverageDaos2.coverageAggregated1000.createEntity();
              coverage1000.setKey(key);
              coverage1000.setBottom(minY);
              coverage1000.setLeft(minX);
              coverage1000.setTop(minY + precision);
              coverage1000.setRight(minX + precision);
              coverage1000.setDbValue(totalDB);
              coverage1000.setRGBValue(totalDBRGB);

              database.coreTasks.coverageDaos2.coverageAggregated1000.insert(coverage1000);
              database.coreTasks.coverageDaos2.coverageAggregated1000.cache(coverage1000);
              break;
            case 8000:
              CoverageGlobalAggregated8000 coverage8000 = database.coreTasks.coverageDaos2.coverageAggregated8000.createEntity();
              coverage8000.setKey(key);
              coverage8000.setBottom(minY);
              coverage8000.setLeft(minX);
              coverage8000.setTop(minY + precision);
              coverage8000.setRight(minX + precision);
              coverage8000.setDbValue(totalDB);
              coverage8000.setRGBValue(totalDBRGB);
              database.coreTasks.coverageDaos2.coverageAggregated8000.insert(coverage8000);
              database.coreTasks.coverageDaos2.coverageAggregated8000.cache(coverage8000);
              break;
            case 64000:
              CoverageGlobalAggregated64000 coverage64000 = database.coreTasks.coverageDaos2.coverageAggregated64000.createEntity();
              coverage64000.setKey(key);
              coverage64000.setBottom(minY);
              coverage64000.setLeft(minX);
              coverage64000.setTop(minY + precision);
              coverage64000.setRight(minX + precision);
              coverage64000.setDbValue(totalDB);
              coverage64000.setRGBValue(totalDBRGB);

              database.coreTasks.coverageDaos2.coverageAggregated64000.insert(coverage64000);
              database.coreTasks.coverageDaos2.coverageAggregated64000.cache(coverage64000);
              break;
            default:
              break;
          }
        }
      }
    }
  }
  
  /**
   * These keys must match the column names in colIds exactly, since the row map is keyed by those
   * names.
   */
  final String longitudeKey= "longitude";
  final String latitudeKey= "latitude";
  /**
   * Handle to the NxCore singleton, set once by the constructor; every DAO used for tiles is
   * reached through it.
   */
  private NxCore database;
  final String mccKey= "mcc";
  final String mncKey= "mnc";
  final String sec2GKey= "sec2G";
  final String sec3GKey= "sec3G";
  final String sec4GKey= "sec4G";
  final String precisionKey= "precision";
  final String totalRxLevLinearKey= "totalRxLevLinear";
  final String totalRxLevDBKey= "totalRxLevDB";
  final String totalRxLevLinearRGBKey= "totalRxLevLinearRGB";
  final String totalRxLevDBRGBKey= "totalRxLevDBRGB";
  final String totalRSCPLinearKey= "totalRSCPLinear";
  final String totalRSCPDBKey= "totalRSCPDB";
  final String totalRSCPLinearRGBKey= "totalRSCPLinearRGB";
  final String totalRSCPDBRGBKey= "totalRSCPDBRGB";
  final String totalRSRPLinearKey= "totalRSRPLinear";
  final String totalRSRPDBKey= "totalRSRPDB";
  final String totalRSRPLinearRGBKey= "totalRSRPLinearRGB";
  final String totalRSRPDBRGBKey= "totalRSRPDBRGB";
  final String totalLinearKey= "totalLinear";
  final String totalLinearRGBKey= "totalLinearRGB";
  final String totalDBKey= "totalDB";
  final String totalDBRGBKey= "totalDBRGB";
  /**
   * One LinkedBuffer per thread, allocated lazily at DEFAULT_BUFFER_SIZE on the first get in that
   * thread, so imports running on different threads never share a buffer while decoding.
   */
  static final ThreadLocal<com.dyuproject.protostuff.LinkedBuffer> protoContext= new ThreadLocal<com.dyuproject.protostuff.LinkedBuffer>()
  {
    @Override
    public final com.dyuproject.protostuff.LinkedBuffer initialValue()
    {
      return com.dyuproject.protostuff.LinkedBuffer.allocate(com.dyuproject.protostuff.LinkedBuffer.DEFAULT_BUFFER_SIZE);
    }
  };

  /**
   * Binds the importer to the NxCore instance current at construction time.
   */
  public CoverageImporter()
  {
    database= NxCore.getInstance();
  }
}
