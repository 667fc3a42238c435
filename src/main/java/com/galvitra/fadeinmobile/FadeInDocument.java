package com.galvitra.fadeinmobile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FadeInDocument {
	JSONObject json;
	boolean loaded = false;
	boolean updateEditTime = false;
	String documentType    = "Open Screenplay Format document";
	int documentVersion    = AppState.getInstance().versionCode;
	int revision           = 0;
	String bookmark        = "";
	String scrollBookmark  = "";
	ArrayList<String> styles   = new ArrayList<>();
	ArrayList<Record> characters = new ArrayList<>();
	ArrayList<Record> locations  = new ArrayList<>();
	ArrayList<String> sceneIntros = new ArrayList<>();
	String path = "";

	FadeInDocument() {
		styles.add("Unformatted Text");
		styles.add("Scene Heading");
		styles.add("Action");
		styles.add("Character");
		styles.add("Parenthetical");
		styles.add("Dialogue");
		styles.add("Transition");
		styles.add("Shot");
	}

	// Read document data file
	void load(String filepath) {
		Logger.debug("FadeInDocument", "loadData: " + filepath);
		loaded = false;
		path = filepath;
		json = DocumentUtil.readJson(path);
		if (json == null) {
			Logger.error("FadeInDocument", "loadData: Unable to load document: " + path);
			return;
		}

		parseDocument(json);
	}

	void parseDocument(JSONObject json) {
		JSONArray styleList;
		JSONObject lists;

		documentType       = json.optString("document_type", "Open Screenplay Format document");
		documentVersion    = json.optInt("document_version", AppState.getInstance().versionCode);
		revision           = json.optInt("revision", 0);
		bookmark           = json.optString("bookmark", "");
		scrollBookmark     = json.optString("scrollBookmark", "");

		// Read document styles
		styleList = json.optJSONArray("styles");
		if (styleList != null) {
			styles.clear();
			for (int i = 0; i < styleList.length(); i++) {
				try {
					styles.add(styleList.getString(i));
				} catch (JSONException e) {
					Logger.error("FadeInDocument", "loadData: JSONException: " + styleList);
				}
			}
		}

		// extract json lists
		lists = json.optJSONObject("lists");
		if (lists != null) {
			// extract character list
			JSONArray listItems = lists.optJSONArray("characters");
			if (listItems != null) {
				characters.clear();
				for (int i = 0; i < listItems.length(); i++) {
					try {
						JSONObject listData = listItems.getJSONObject(i);
						if (listData != null) {
							Record item = new Record(listData.getString("name"));
							item.value = listData.optString("data", "");
							characters.add(item);
						}
					} catch (JSONException e) {
						// plain string entry
						try {
							if (listItems.getString(i) != null) {
								characters.add(new Record(listItems.getString(i)));
							}
						} catch (JSONException e2) {
							Logger.error("FadeInDocument", "JSONException: getString()");
						}
					}
				}
			}

			// extract location list
			listItems = lists.optJSONArray("locations");
			if (listItems != null) {
				locations.clear();
				for (int i = 0; i < listItems.length(); i++) {
					try {
						JSONObject listData = listItems.getJSONObject(i);
						if (listData != null) {
							Record item = new Record(listData.getString("name"));
							item.value = listData.optString("data", "");
							locations.add(item);
						}
					} catch (JSONException e) {
						// plain string entry
						try {
							if (listItems.getString(i) != null) {
								locations.add(new Record(listItems.getString(i)));
							}
						} catch (JSONException e2) {
							Logger.error("FadeInDocument", "JSONException: getString()");
						}
					}
				}
			}

			// extract scene intros
			listItems = lists.optJSONArray("scene_intros");
			if (listItems != null) {
				sceneIntros.clear();
				for (int i = 0; i < listItems.length(); i++) {
					try {
						sceneIntros.add(listItems.getString(i));
					} catch (JSONException e) {
						Logger.error("FadeInDocument", "loadData: JSONException: " + listItems);
					}
				}
			}
		}

		loaded = true;
	}

	// Write document data file
	boolean save() {
		if (!loaded) {
			Logger.warn("FadeInDocument", "saveData: document not loaded");
			return false;
		}
		Logger.debug("FadeInDocument", "saveData: " + this.path);
		try {
			// Update document data
			json.put("document_type", documentType);
			json.put("document_version", documentVersion);
			json.put("revision", revision);
			json.put("bookmark", bookmark);
			json.put("scrollBookmark", scrollBookmark);
			if (updateEditTime) {
				json.put("editTime", System.currentTimeMillis());
			}

			// Update document lists
			JSONObject lists = json.optJSONObject("lists");
			if (lists != null) {
				// Update character list
				JSONArray tagItems = new JSONArray();
				for (int i = 0; i < characters.size(); i++) {
					JSONObject tagItem = new JSONObject();
					tagItem.put("name", characters.get(i).key);
					tagItem.put("data", characters.get(i).value);
					tagItems.put(tagItem);
				}
				lists.put("characters", tagItems);

				// Update location array
				JSONArray listItems = new JSONArray();
				for (int i = 0; i < locations.size(); i++) {
					JSONObject listItem = new JSONObject();
					listItem.put("name", locations.get(i).key);
					listItem.put("data", locations.get(i).value);
					listItems.put(listItem);
				}
				lists.put("locations", listItems);

				// Update scene Intro array
				lists.put("scene_intros", new JSONArray(sceneIntros));

				// Update document data
				json.put("lists", lists);
			}

		} catch (JSONException e) {
			// problem updating json object
			Logger.error("FadeInDocument", "saveData: JSONException");
		}

		// Save document data
		if (!path.isEmpty()) {
			if (!DocumentUtil.writeJson(path, json)) {
				Logger.error("FadeInDocument", "saveData: Unable to save document: " + path);
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
}
