/*
 * Builds the file provider name by appending ".provider" to the package name.
 */
package fm.fmphoto.imagepicker.util;

import android.content.Context;

public class ProviderUtil {
    public static String getFileProviderName(Context context) {
        return context.getPackageName() + ".provider";
    }
}
