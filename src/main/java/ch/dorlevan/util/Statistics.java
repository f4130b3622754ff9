/*
 * Population standard deviation, dividing by n rather than n-1; a null collection or fewer than
 * two values give NaN. For example, 2 and 4 have mean 3 and give sqrt((1+1)/2) = 1.
 */
package ch.dorlevan.util;

import java.util.Collection;

public final class Statistics {
  public static <T extends Number> double stdDev(Collection<T> s) {
    if (s != null && s.size() >= 2) {
      double sum = 0;
      double mean = Double.NaN;
      if (s != null && s.size() >= 2) {
        for (T d : s) {
          sum += d.doubleValue();
        }
        mean = sum / s.size();
      }
      sum = 0;
      for (T d : s) {
        sum += Math.pow(mean - d.doubleValue(), 2);
      }
      return Math.sqrt(sum / s.size());
    }
    return Double.NaN;
  }
}
