package ch.dorlevan.nxdroid.app.ui.common;

import java.text.DecimalFormat;
import java.util.Scanner;

/**
 * Formats bytes
 *
 */
public final class ByteFormatter {

    /**
     * Converts bytes to text.
     *
     * @param bytesSize  size in bytes.
     * @return converted text, never null.
     */
    public static String formatSize(float bytesSize) {
        // The unit is chosen on the absolute value, and the sign is put back at the end.
        float sign = Math.signum(bytesSize);
        bytesSize = Math.abs(bytesSize);
        String sizeUnit;
        float value = bytesSize / KILO_UNIT;
        float megaValue = bytesSize / MEGA_UNIT;
        float gigaValue = bytesSize / GIGA_UNIT;
        if (gigaValue >= 1.0f) {
            value = gigaValue;
            sizeUnit = GIGA_SIZE_UNIT;
        } else if (megaValue >= 1.0f) {
            value = megaValue;
            sizeUnit = MEGA_SIZE_UNIT;
        } else {
            sizeUnit = KILO_SIZE_UNIT;
        }
        value *= sign;

        DecimalFormat formatter;
        // Below 1 GB, values of 1 or more print as whole numbers. For example, 1536 bytes is 1.5
        // KB and shows as "2 KB", while 512 bytes shows as "0.5 KB".
        if (value < 1.0f) {
            formatter = new DecimalFormat(DECIMALS_1);
        } else if (gigaValue < 1.0f) {
            formatter = new DecimalFormat(DECIMALS_0);
        } else if (value < 10.0f) {
            formatter = new DecimalFormat(DECIMALS_1_2);
        } else {
            formatter = new DecimalFormat(DECIMALS_1);
        }
        // DecimalFormat uses the default locale's decimal separator, and parseSize reads it back
        // with a Scanner on the same locale.
        String formattedValue = formatter.format(value);

        return formattedValue + SPACE + sizeUnit;
    }

    /**
     * Formats the bytes and parses the number back from the text. <br/>
     * See #formatSize.
     *
     * @param bytes  size in bytes.
     * @return the formatted number in its unit, or 0 if it cannot be parsed.
     */
    public static float parseSize(float bytes) {
        float value;
        String s = formatSize(bytes);
        Scanner parser = new Scanner(s);
        // Only the number is kept and the unit is dropped, so 1536 bytes gives 2.0.
        if (parser.hasNextFloat()) {
            value = parser.nextFloat();
        } else {
            value = 0.0f;
        }
        return value;
    }

    // Constants
    public static float BYTE_UNIT = 1;
    public static float KILO_UNIT = 1024;
    /**
     * Computed once at class load from KILO_UNIT's value at that time. KILO_UNIT must stay
     * declared above these lines.
     */
    public static float MEGA_UNIT = KILO_UNIT * KILO_UNIT;
    public static float GIGA_UNIT = KILO_UNIT * KILO_UNIT * KILO_UNIT;
    private static final String DECIMALS_1 = "0.#";
    private static final String DECIMALS_1_2 = "0.##";
    private static final String DECIMALS_0 = "0";
    private static final String SPACE = " ";
    private static final String KILO_SIZE_UNIT = "KB";
    private static final String MEGA_SIZE_UNIT = "MB";
    private static final String GIGA_SIZE_UNIT = "GB";


}
