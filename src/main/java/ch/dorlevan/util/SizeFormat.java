/*
 * Formats a byte count as a KB, MB or GB string and can read the number back out. format2 picks
 * the largest unit the magnitude reaches and keeps the sign. Below a gigabyte it shows no
 * decimals, except under 1, where one decimal shows.
 */
package ch.dorlevan.util;

import java.text.DecimalFormat;
import java.util.Scanner;

public final class SizeFormat {
  public static float BYTE = 1.0F;
  public static float KILOBYTE = 1024.0F;
  public static float MEGABYTE = KILOBYTE * KILOBYTE;
  public static float GIGABYTE = MEGABYTE * 1024.0F;

  public static String format2(float value) {
    float sign = Math.signum(value);
    value = Math.abs(value);

    float kb = value / KILOBYTE;
    float mb = value / MEGABYTE;
    float gb = value / GIGABYTE;

    String unit = "KB";
    if (gb >= 1) {
      unit = "GB";
    } else if (mb >= 1) {
      unit = "MB";
    }

    if (gb >= 1) {
      value = gb;
    } else if (mb >= 1) {
      value = mb;
    } else {
      value = kb;
    }

    value = sign * value;

    DecimalFormat df = null;
    // For example, 512 gives "0.5 KB", 3145728 gives "3 MB", and 5368709120 gives "5 GB", with up
    // to two decimals.
    if (Math.abs(value) < 1) {
      df = new DecimalFormat("0.#");
    } else if (gb < 1) {
      df = new DecimalFormat("0");
    } else if (Math.abs(value) < 10) {
      df = new DecimalFormat("0.##");
    } else {
      df = new DecimalFormat("0.#");
    }

    return df.format(value) + " " + unit;
  }

  public static float parse(float value) {
    String format = format2(value);
    Scanner scanner = new Scanner(format);
    if (scanner.hasNextFloat()) {
      // Only the leading number is read back, so the unit is lost: 3145728 yields 3.
      return scanner.nextFloat();
    } else {
      return 0;
    }
  }
}
