/*
 * Keeps a queue of event payloads and a single influence message in shared preferences, each
 * stored as encrypted JSON, plus in-memory pending IDs and a stopped flag. storeData appends an
 * entry marked not dirty. getDirtyData hands out each entry not currently marked and marks every
 * entry dirty for 60 seconds. purgeSentData then drops the marked ones, while markAllClean unmarks
 * them all so they can be handed out again. Every call loads, edits and writes back the whole
 * array, and all methods rely on AdpPushClient.get() being ready.
 */
package com.lorredex.push;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventStorage {
    /**
     * In-memory copy of the has-data flag. checkHasData refreshes it from preferences and uses the
     * memory value only as the default when nothing is stored.
     */
    private static boolean hasData = false;
    private static Set<String> pendingIds = new HashSet<>();
    private static boolean stopped = false;

    static boolean checkHasData() {
        hasData = AdpPushClient.get().getSharedPreferences().getBoolean("CHK_HAS_DATA", hasData);
        return hasData;
    }

    /**
     * Updates memory and preferences together so the two stay in step; apply() writes
     * asynchronously.
     */
    private static void setHasData(boolean hasPayloads) {
        hasData = hasPayloads;
        AdpPushClient.get().getSharedPreferences().edit().putBoolean("CHK_HAS_DATA", hasData).apply();
    }

    /**
     * Returns false for null input or for any failure while loading, encrypting or saving. The
     * caller's object itself gains a dirty=false field.
     */
    static boolean storeData(JSONObject json) {
        if (json == null) {
            return false;
        }
        try {
            // A missing or unparseable stored array starts a fresh one, so unreadable stored data
            // is replaced rather than appended to.
            JSONArray jsonStorage = loadPayloads();
            if (jsonStorage == null) {
                jsonStorage = new JSONArray();
            }
            json.put("dirty", false);
            jsonStorage.put(json);
            AdpPushClient.get().getSharedPreferences().edit().putString("CHK_EVENT_PAYLOADS", AdpPushClient.get().encrypt(jsonStorage.toString())).apply();
            setHasData(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null both when nothing is stored and when the decrypted text is not a JSON array;
     * callers treat either as empty.
     */
    private static JSONArray loadPayloads() {
        String savedPayloadsEnc = AdpPushClient.get().getSharedPreferences().getString("CHK_EVENT_PAYLOADS", null);
        if (savedPayloadsEnc == null) {
            return null;
        }
        String savedPayloads = AdpPushClient.get().decrypt(savedPayloadsEnc);
        try {
            return new JSONArray(savedPayloads);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Entries that are not objects are logged and skipped. The rest are unmarked, even those whose
     * mark has not yet expired, so the next getDirtyData hands them out again.
     */
    static void markAllClean() {
        JSONArray allData = loadPayloads();
        if (allData == null) {
            return;
        }
        for (int i = 0; i < allData.length(); i++) {
            try {
                allData.getJSONObject(i).put("dirty", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AdpPushClient.get().getSharedPreferences().edit().putString("CHK_EVENT_PAYLOADS", AdpPushClient.get().encrypt(allData.toString())).apply();
    }

    /**
     * Returns the entries not currently marked, with the dirty field stripped, then marks every
     * entry, including ones already marked, with a fresh 60-second expiry and saves. Example:
     * called at time T, an entry is handed out; a purgeSentData before T+60000 removes it,
     * otherwise the mark expires and a later call hands it out again.
     */
    static JSONArray getDirtyData() {
        JSONArray allData = loadPayloads();
        JSONArray dirtyData = new JSONArray();
        if (allData == null) {
            return null;
        }
        for (int i = 0; i < allData.length(); i++) {
            try {
                JSONObject message = allData.getJSONObject(i);
                if (!isDirty(message)) {
                    // Copying lets the dirty field be stripped from the returned item while the
                    // stored entry keeps it.
                    JSONObject sentItem = new JSONObject(message.toString());
                    sentItem.remove("dirty");
                    dirtyData.put(sentItem);
                }
                message.put("dirty", true);
                message.put("dirtyExpire", System.currentTimeMillis() + 60000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AdpPushClient.get().getSharedPreferences().edit().putString("CHK_EVENT_PAYLOADS", AdpPushClient.get().encrypt(allData.toString())).apply();
        return dirtyData;
    }

    /**
     * Throws if the dirty field is missing, so such an entry is skipped by getDirtyData and left
     * out of the array purgeSentData rewrites.
     */
    private static boolean isDirty(JSONObject msg) throws JSONException {
        boolean dirty = msg.getBoolean("dirty");
        if (!msg.has("dirtyExpire")) {
            return dirty;
        }
        // an expired dirty mark no longer counts
        if (new Date(msg.getLong("dirtyExpire")).before(new Date(System.currentTimeMillis()))) {
            dirty = false;
        }
        return dirty;
    }

    /**
     * Keeps only entries whose mark is absent or expired. When none remain, or nothing could be
     * loaded, the stored key is removed and the has-data flag cleared.
     */
    static void purgeSentData() {
        JSONArray dataToStore = getNotSentData();
        if (dataToStore == null || dataToStore.length() == 0) {
            setHasData(false);
            AdpPushClient.get().getSharedPreferences().edit().remove("CHK_EVENT_PAYLOADS").apply();
            return;
        }
        AdpPushClient.get().getSharedPreferences().edit().putString("CHK_EVENT_PAYLOADS", AdpPushClient.get().encrypt(dataToStore.toString())).apply();
    }

    private static JSONArray getNotSentData() {
        JSONArray allData = loadPayloads();
        JSONArray notSentData = new JSONArray();
        if (allData == null) {
            return null;
        }
        for (int i = 0; i < allData.length(); i++) {
            try {
                JSONObject message = allData.getJSONObject(i);
                if (!isDirty(message)) {
                    notSentData.put(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return notSentData;
    }

    /**
     * Pending IDs live only in a static set, so they last only as long as the process.
     */
    static void addPendingId(String id) {
        pendingIds.add(id);
    }

    /**
     * Returns true only the first time an added ID is removed; a repeated or unknown ID gives
     * false.
     */
    static boolean removePendingId(String id) {
        if (!pendingIds.contains(id)) {
            return false;
        }
        pendingIds.remove(id);
        return true;
    }

    /**
     * Adds a 12-hour expiry (43,200,000 ms) to the given message in place and overwrites any
     * influence message stored earlier.
     */
    static void saveInfluence(JSONObject message) {
        long influenceExpire = System.currentTimeMillis() + 43200000L;
        try {
            message.put("expire", influenceExpire);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String inf = AdpPushClient.get().encrypt(message.toString());
        AdpPushClient.get().getSharedPreferences().edit().putString("CHK_INFLUENCE", inf).apply();
    }

    /**
     * An expired message is deleted from storage and null is returned. A live one is returned
     * without its expire field, and one saved without an expiry is returned as is.
     */
    static JSONObject loadInfluence() {
        String infEnc = AdpPushClient.get().getSharedPreferences().getString("CHK_INFLUENCE", null);
        if (infEnc == null) {
            return null;
        }
        String inf = AdpPushClient.get().decrypt(infEnc);
        try {
            JSONObject pm = new JSONObject(inf);
            if (!pm.has("expire")) {
                return pm;
            }
            if (new Date(pm.getLong("expire")).before(new Date(System.currentTimeMillis()))) {
                AdpPushClient.get().getSharedPreferences().edit().remove("CHK_INFLUENCE").apply();
                return null;
            }
            pm.remove("expire");
            return pm;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The stopped flag is kept in memory only and is never cleared by this class.
     */
    static void markStopped() {
        stopped = true;
    }

    static boolean isStopped() {
        return stopped;
    }
}
