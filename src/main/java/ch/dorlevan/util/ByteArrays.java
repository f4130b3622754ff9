/*
 * Search and parse ASCII text held in byte arrays. indexOf finds a subsequence. parseDigits reads
 * an unsigned decimal over a range. parseNextLong skips leading spaces, takes the token up to the
 * next space, handles a leading minus and passes the digits to parseDigits.
 */
package ch.dorlevan.util;

public final class ByteArrays {
  /**
   * Returns the index just past the first match of smallerArray at or after offset, or -1.
   */
  public static int indexOf(byte[] outerArray, byte[] smallerArray, int offset) {
    int size = smallerArray.length;

    // Returns -1 when the pattern cannot fit after offset; an empty pattern at a valid offset
    // matches at once and returns offset.
    if (offset > outerArray.length || offset + size > outerArray.length) {
      return -1;
    }

    boolean match = true;
    for (int i = offset; i <= outerArray.length - size; i++) {
      match = true;
      for (int j = 0; j < size; j++) {
        if (outerArray[i + j] != smallerArray[j]) {
          match = false;
          break;
        }
      }
      if (match) {
        return i + size;
      }
    }

    return -1;
  }

  public static long parseDigits(byte[] a, int start, int end) {
    int l = a.length;

    if (start < 0) {
      start = 0;
    }

    if (end > l) {
      end = l;
    }

    long result = 0L;
    long tenfactor = 1L;
    // Walks from the last digit backwards, multiplying the place value by ten each step: bytes
    // "407" give 7*1 + 0*10 + 4*100 = 407, and an empty range gives 0.
    for (int i = end - 1; i >= start; i--) {
      long digit = a[i] - 48L;
      if (digit < 0L || digit > 9L) {
        throw new NumberFormatException(new String(a, start, end - start));
      }
      result += digit * tenfactor;
      tenfactor *= 10L;
    }

    return result;
  }

  /**
   * Parses the next space-delimited number from indices[0] on and stores
   * the token's start and end (or -1) back into indices.
   */
  public static long parseNextLong(byte[] a, int[] indices) {
    int start = indices[0];
    int end = -1;

    int l = a.length;

    int i = indices[0];
    while (i < l) {
      if (a[i] != ' ') {
        start = i;
        i = start + 1;
        while (i < l) {
          if (a[i] == ' ') {
            end = i;
            break;
          }
          i++;
        }
        break;
      }
      i++;
    }

    indices[0] = start;
    indices[1] = end;

    if (start < 0) {
      start = 0;
    }

    if (end < 0 || end > l) {
      end = l;
    }

    // start only reaches the array end when indices[0] was already there; an all-space remainder
    // instead fails in parseDigits with NumberFormatException.
    if (start >= l) {
      throw new ArrayIndexOutOfBoundsException();
    }

    boolean isNegative = false;
    // A lone "-" leaves an empty range, which parseDigits returns as 0.
    if (a[start] == '-') {
      isNegative = true;
      start++;
    }

    long r = parseDigits(a, start, end);

    return isNegative ? -r : r;
  }
}
