package com.galvitra.fadeinmobile;

import android.graphics.Typeface;

import java.io.File;
import java.util.Hashtable;

// A cache for app fonts.

class FontCache {

	/** A collection of saved typefaces. */
	private final Hashtable<String, Typeface> typefaces = new Hashtable<>();

    /** Load the typeface with the given filename as "fonts/<filename>.ttf" in the work directory. */
	public Typeface loadTypeface(String filename) {

		Typeface t;
		// Only successful loads are stored; a failed load returns null and is tried again on the
		// next call.
		t = typefaces.get(filename);
		if (t == null) {
			try {
				t = Typeface.createFromFile(new File(AppState.getInstance().workDir, "fonts/" + filename + ".ttf"));
			} catch (Exception e) {
				return null;
			}
			typefaces.put(filename, t);
		}
        return t;
    }

}
