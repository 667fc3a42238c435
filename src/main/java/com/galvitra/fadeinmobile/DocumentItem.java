package com.galvitra.fadeinmobile;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Comparator;

import org.json.JSONObject;

public class DocumentItem implements Serializable {
	int index          = -1;
	String name        = "";
	String sourcePath  = "";
	String category    = "";
	int position       = 0;
	String originName  = "";
	String previewName = "";
	String notes       = "";
	String summary     = "";
	long modifiedTime  = 0;
	String thumbnail   = "";
	String versionState = "";
	boolean selected   = false;
	boolean conflict   = false;
	boolean archived   = false;
	boolean pinned     = false;
	boolean marked     = false;
	boolean queued     = false;
	boolean modified   = false;
	boolean deleted    = false;
	boolean exported   = false;

	DocumentItem(boolean conflict) {
		this.conflict = conflict;
	}

	DocumentItem() {
	}

	static class NameComparator implements Comparator<DocumentItem> {
		@Override
		public int compare(DocumentItem lhs, DocumentItem rhs) {
			return lhs.name.toLowerCase().compareTo(rhs.name.toLowerCase());
		}
	}

	/**
	 * Newest first, by the time that each row shows in sourcePath. Times that can't be read back
	 * compare equal.
	 */
	static class DocumentDateComparator implements Comparator<DocumentItem> {
		private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

		@Override
		public int compare(DocumentItem lhs, DocumentItem rhs) {
			try {
				return dateFormat.parse(rhs.sourcePath).compareTo(dateFormat.parse(lhs.sourcePath));
			} catch (ParseException ex) {
				return 0;
			}
		}
	}

	boolean isUnlocked() {
		File file = new File(AppState.getInstance().dataDir, DocumentUtil.stripExtension(name) + ".data");
		if (file.exists()) {
			JSONObject json = DocumentUtil.readJson(file.getPath());
			if (json != null) {
				return !json.optBoolean("locked", false);
			}
		}

		return true;
	}

	DocumentItem copy() {
		DocumentItem copyItem = new DocumentItem();
		copyItem.name = name;
		copyItem.sourcePath = sourcePath;
		copyItem.category   = category;
		copyItem.position   = position;
		copyItem.originName = originName;
		copyItem.previewName = previewName;
		copyItem.summary    = summary;
		copyItem.notes      = notes;
		copyItem.modifiedTime = modifiedTime;
		copyItem.thumbnail    = thumbnail;
		copyItem.versionState = versionState;
		copyItem.selected  = selected;
		copyItem.conflict  = conflict;
		copyItem.archived  = archived;
		copyItem.pinned    = pinned;
		copyItem.marked    = marked;
		copyItem.queued    = queued;
		copyItem.modified  = modified;
		copyItem.deleted   = deleted;
		copyItem.exported  = exported;
		copyItem.index     = index;
		return copyItem;
	}

	String overwriteMessage(String remoteName) {
		String message;

		if (AppState.getInstance().currentItem != null
				&& !AppState.getInstance().currentItem.conflict) {
			message = "";
		} else if (AppState.getInstance().currentItem != null
				&& AppState.getInstance().currentItem.conflict) {
			message = String.format("'%s' already exists in %s. Overwrite it?", name, remoteName);
		} else if (originName.equals(remoteName)) {
			String version;
			if (versionState.equals("newer")) {
				version = "older";
			} else if (versionState.equals("same")) {
				version = "the";
			} else {
				version = "newer";
			}
			message = String.format("Overwrite %s version of '%s' in %s with %s version from Fade In?",
					version, name, remoteName, versionState);
		} else {
			message = "";
		}

		return message;
	}

	String importMessage(String sourceName) {
		String version, message;

		if (!versionState.isEmpty()) {
			if (!sourceName.isEmpty()) {
				if (versionState.equals("newer")) {
					version = "older";
				} else if (versionState.equals("same")) {
					version = "same";
				} else {
					version = "newer";
				}
				message = String.format("Overwrite %s version of '%s' in Fade In with %s version from %s?",
						version, name, versionState, sourceName);
			} else {
				message = "";
			}
		} else if (new File(AppState.getInstance().dataDir, DocumentUtil.stripExtension(name) + ".data").exists()) {
			message = String.format("'%s' already exists in Fade In. Overwrite it?", name);
		} else if (!sourceName.isEmpty()) {
			message = String.format("Import '%s' from %s to Fade In?", name, sourceName);
		} else {
			message = "";
		}

		return message;
	}
}
