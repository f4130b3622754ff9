/*
 * Expands @string/ and @color/ references embedded in resource text, looks up strings by a
 * prefixed name, and loads app icons scaled down to the screen density's icon size.
 * resolveResourceRefs replaces string references first, then color references. Replacement text is
 * scanned again, so nested references resolve too. The result is parsed as HTML if it contains
 * '<'.
 */
package ch.dorlevan.nxdroid.icons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ResourceUtils {

    /**
     * How many cycles of resource reference replacement do we have before we give up
     */
    private static int maxResolveIterations = 256;

    public static CharSequence getStringById(Context context, int id) {
        return resolveResourceRefs(context, context.getResources().getString(id));
    }

    /**
     * Returns null for null or empty input. Otherwise it returns a String, or a Spanned when the
     * text contains '<'.
     */
    public static CharSequence resolveResourceRefs(Context context, String input) {
        CharSequence ret = input;
        Resources res = context.getResources();
        String pack = context.getPackageName();
        if (input != null && input.length() > 0) {
            String pattern = "(@string/[a-zA-Z0-9_.]+)";
            Pattern r = Pattern.compile(pattern);

            Matcher m = r.matcher(ret.toString());

            int resolveIterations = ResourceUtils.maxResolveIterations;
            // find(0) restarts from the beginning on every pass, and each pass replaces all
            // occurrences of one reference. The 256-pass cap stops a string that contains its own
            // reference from looping forever.
            while (m.find(0) && resolveIterations > 0) {
                String readm = m.group(1);
                // Looked up without the leading '@' ("string/name"), a form every resource table
                // resolves.
                int id = res.getIdentifier(readm.substring(1), "string", pack);
                String replacement = "";
                // An unknown name (id 0) is removed from the text, so "a @string/missing b"
                // becomes "a  b".
                if (id != 0) {
                    replacement = res.getString(id);
                }
                ret = ret.toString().replace(readm, replacement);
                m = r.matcher(ret.toString());
                resolveIterations--;
            }
            pattern = "(@color/[a-zA-Z0-9_.]+)";
            r = Pattern.compile(pattern);
            m = r.matcher(ret.toString());

            String defaultColor = "#ff00ff";
            resolveIterations = ResourceUtils.maxResolveIterations;
            while (m.find(0) && resolveIterations > 0) {
                String readm = m.group(1);
                int id = res.getIdentifier(readm.substring(1), "color", pack);
                String replacement = defaultColor;
                if (id != 0) {
                    replacement = res.getString(id);
                    // If the value is longer than 7 characters, a "#ff" prefix is shortened to
                    // "#": "#ff3366cc" becomes "#3366cc", while "#803366cc" stays unchanged.
                    if (replacement.length() > 7) {
                        replacement = replacement.replace("#ff", "#");
                    }
                }
                ret = ret.toString().replace(readm, replacement);
                m = r.matcher(ret.toString());
                resolveIterations--;
            }
            if (ret.toString().contains("<")) {
                ret = android.text.Html.fromHtml(ret.toString());
            }
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Looks up the resource named "StringName_" plus the name, e.g. "foo" becomes
     * string/StringName_foo. It returns "StringName Not Found: foo" if the context, its resources
     * or the package name are null, or if no such resource exists. Unlike getStringById, it does
     * not resolve embedded references.
     */
    public static String getStringByName(Context ctx, String name) {
        String ret = "StringName Not Found: " + name;
        String jmRef = "@string/StringName_" + name;
        if (ctx != null) {
            Resources res = ctx.getResources();
            String pack = ctx.getPackageName();
            if (res != null && pack != null) {
                int resid = res.getIdentifier(jmRef.substring(1), "string", pack);
                if (resid != 0) {
                    ret = res.getString(resid);
                }
            }
        }
        return ret;
    }

    /**
     * A bitmap icon wider or taller than the density's size is rescaled to a square: 36 px for
     * low, 48 for medium, 72 for high, 96 for xhigh and 120 otherwise. For example, a 192x192 icon
     * becomes 72x72 at DENSITY_HIGH, while a 48x48 icon is kept. Non-bitmap icons become the
     * default activity icon, and an unknown package returns null.
     */
    public static Drawable getScaledAppIcon(PackageManager manager, Resources resources, String appPackage, int densityDpi) {
        Drawable icon = null;
        try {
            icon = manager.getApplicationIcon(appPackage);
            if (icon != null && icon instanceof BitmapDrawable) {
                Bitmap iconBmp = ((BitmapDrawable) icon).getBitmap();
                int w = iconBmp.getWidth();
                int h = iconBmp.getHeight();
                switch (densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        if (w > 36 || h > 36) {
                            Bitmap scaled = Bitmap.createScaledBitmap(iconBmp, 36, 36, true);
                            icon = new BitmapDrawable(resources, scaled);
                        }
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        if (w > 48 || h > 48) {
                            Bitmap scaled = Bitmap.createScaledBitmap(iconBmp, 48, 48, true);
                            icon = new BitmapDrawable(resources, scaled);
                        }
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        if (w > 72 || h > 72) {
                            Bitmap scaled = Bitmap.createScaledBitmap(iconBmp, 72, 72, true);
                            icon = new BitmapDrawable(resources, scaled);
                        }
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        if (w > 96 || h > 96) {
                            Bitmap scaled = Bitmap.createScaledBitmap(iconBmp, 96, 96, true);
                            icon = new BitmapDrawable(resources, scaled);
                        }
                        break;
                    default:
                        if (w > 120 || h > 120) {
                            Bitmap scaled = Bitmap.createScaledBitmap(iconBmp, 120, 120, true);
                            icon = new BitmapDrawable(resources, scaled);
                        }
                }
            } else {
                icon = manager.getDefaultActivityIcon();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }
}
