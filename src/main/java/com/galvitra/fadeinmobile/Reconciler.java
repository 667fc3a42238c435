/*
 * Compares provider entries with the app's pending local items for one account and records sync
 * status on the entries. reconcileItem finds the pending item whose name plus ".fadein" equals the
 * entry's name and lets mergeItem copy notes, thumbnail, path and modified time onto it. When
 * account and path also match, applySyncStatus reads that item's .data JSON file to give the entry
 * a category, version state and color. reconcileLocalList instead pulls fresh metadata for each
 * pending item of the account.
 */
package com.galvitra.fadeinmobile;

import android.app.Activity;

import com.galvitra.fadeinmobilefree.R;

import java.io.File;
import java.text.Normalizer;

import org.json.JSONException;
import org.json.JSONObject;

class Reconciler {
    String accountName;
    SourceProvider service;

    /**
     * The given name serves as the account name, matched against each pending item's originName,
     * and selects the provider from ProviderRegistry.
     */
    Reconciler(Activity activity, String authHostName) {
        accountName = authHostName;
        service = ProviderRegistry.getInstance().getProvider(activity, accountName);
    }

    /**
     * Only pending items of this account whose path starts with "/" or "content://" (a device
     * storage document from Android 10 on) are refreshed. A
     * RuntimeException on one item is logged and the rest continue. Always returns true.
     */
    boolean reconcileLocalList() {
        for (DocumentItem item : AppState.getInstance().pendingItems) {
            if (item.originName.equals(accountName)) {
                try {
                    if (item.previewName.startsWith("/") || item.previewName.startsWith("content://")) {
                        DocumentItem altItem = service.getMetadata(item.previewName);
                        mergeItem(item, altItem);
                    }
                } catch (RuntimeException e) {
                    Logger.error("Reconciler", "reconcileLocalList: RuntimeException: " + item.previewName);
                }
            }
        }
        return true;
    }

    /**
     * Copies only when the local name plus ".fadein" equals the remote name and the local item
     * belongs to this account at the same path, e.g. local "Pilot" with remote "Pilot.fadein".
     */
    void mergeItem(DocumentItem localItem, DocumentItem remoteItem) {
        if (!(localItem.name + ".fadein").equals(remoteItem.name)) {
            return;
        }

        if (localItem.originName.equals(accountName) && localItem.previewName.equals(remoteItem.previewName)) {
            localItem.notes = remoteItem.notes;
            localItem.thumbnail = remoteItem.thumbnail;
            localItem.previewName = remoteItem.previewName;
            localItem.modifiedTime = remoteItem.modifiedTime;
        }
    }

    /**
     * Stops at the first pending item matching name, account and path; items matching by name
     * alone still pass through mergeItem's own checks and the loop goes on.
     */
    void reconcileItem(DocumentItem remoteItem) {
        for (DocumentItem item : AppState.getInstance().pendingItems) {
            if (!(item.name + ".fadein").equals(remoteItem.name)) {
                continue;
            }

            mergeItem(item, remoteItem);

            if (item.originName.equals(accountName) && item.previewName.equals(remoteItem.previewName)) {
                applySyncStatus(item, remoteItem);
                // Local "newer" becomes remote "older" and the reverse; any other state, e.g.
                // "same", is copied unchanged. This replaces the versionState applySyncStatus just
                // set.
                switch (item.versionState) {
                    case "newer":
                        remoteItem.versionState = "older";
                        break;
                    case "older":
                        remoteItem.versionState = "newer";
                        break;
                    default:
                        remoteItem.versionState = item.versionState;
                        break;
                }

                break;
            }
        }
    }

    void applySyncStatus(DocumentItem item, DocumentItem aItem) {
        // The name is NFC-normalized so differently composed accented names map to the same .data
        // file; a missing file leaves the entry untouched.
        String dataName = Normalizer.normalize(item.name, Normalizer.Form.NFC) + ".data";
        File f = new File(AppState.getInstance().dataDir, dataName);
        if (!f.exists()) {
            return;
        }

        String json = DocumentUtil.readText(f.getPath());

        try {
            JSONObject obj = new JSONObject(json);

            long timeCreated = obj.optLong("createTime", 0);
            long editTime = obj.optLong("editTime", 0);
            long importTime = obj.optLong("importTime", 0);
            long lastExportTime = obj.optLong("exportTime", 0);
            long timeAdjust = obj.optLong("timeAdjust", 0);

            // Creation falls back to import time and is raised to edit time; export time is then
            // raised to at least that value.
            if (timeCreated == 0) {
                timeCreated = importTime;
            }

            if (editTime > timeCreated) {
                timeCreated = editTime;
            }

            if (lastExportTime <= timeCreated) {
                lastExportTime = timeCreated;
            }

            aItem.category = "Synced";
            aItem.versionState = "same";
            // Times are compared in whole seconds after adding timeAdjust to the remote time, e.g.
            // export 5000900 ms and adjusted 5000100 ms both give 5000 and count as synced.
            long adjustedTime = aItem.modifiedTime + timeAdjust;

            // Local export later and an edit recorded: remote copy is older (red). Remote later
            // with an export recorded: newer, red if edited else orange.
            if (lastExportTime / 1000 > adjustedTime / 1000 && editTime > 0) {
                aItem.category = String.format("%s copy is older", item.originName);
                aItem.versionState = "older";
                aItem.position = R.color.comment_red;
            } else if (lastExportTime / 1000 < adjustedTime / 1000 && lastExportTime > 0) {
                aItem.category = String.format("%s copy is newer", item.originName);
                aItem.versionState = "newer";
                if (editTime > 0) {
                    aItem.position = R.color.comment_red;
                } else {
                    aItem.position = R.color.comment_orange;
                }
            } else {
                aItem.position = R.color.comment_green;
            }
        } catch (JSONException e) {
            Logger.error("Reconciler", "JSONException for: " + f.getName());
            return;
        }
    }


    /**
     * Copies origin, notes, path, modified time and thumbnail from src onto dst, leaving name and
     * status fields as they are.
     */
    void copyFields(DocumentItem dst, DocumentItem src) {
        dst.originName = src.originName;
        dst.notes = src.notes;
        dst.previewName = src.previewName;
        dst.modifiedTime = src.modifiedTime;
        dst.thumbnail = src.thumbnail;
    }
}
