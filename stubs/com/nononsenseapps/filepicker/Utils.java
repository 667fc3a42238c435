// Stand-in for the file picker library's Utils (stubs/): only appendPath, which PickerFragment calls.
package com.nononsenseapps.filepicker;

public class Utils {
    /** Joins a folder and a name with one slash between them (a "scheme://" in the folder stays). */
    public static String appendPath(String first, String second) {
        if (first.endsWith("/")) first = first.substring(0, first.length() - 1);
        if (second.startsWith("/")) second = second.substring(1);
        return first + "/" + second;
    }
}
