/*
 * Holds four pixel edges read from a JSON object; each stays -1 when its key is missing or the
 * text fails to parse.
 */
package com.galvitra.fadeinmobile;

import org.json.JSONException;
import org.json.JSONObject;

class PixelRect {

	int left = -1;
	int top = -1;
	int right = -1;
	int bottom = -1;

	PixelRect(String json) {

		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(json);
			top = jsonObj.optInt("top", top);
			left = jsonObj.optInt("left", left);
			bottom = jsonObj.optInt("bottom", bottom);
			right = jsonObj.optInt("right", right);
		} catch (JSONException ex) {
			Logger.error("Rect", "JSONException");
		}
	}

	void scale(float factor) {

		// The cast truncates toward zero, so an unset edge of -1 scaled by 0.5 becomes 0.
		left = (int)(left * factor);
		top = (int)(top * factor);
		right = (int)(right * factor);
		bottom = (int)(bottom * factor);
	}
}
