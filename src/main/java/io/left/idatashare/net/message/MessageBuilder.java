/*
 * Builds the JSON messages exchanged over the share connection, each a flat object whose "t" key
 * names the type that MessageParser.parseMessage switches on. Builders that return JSONObject
 * leave serialization to the caller, while the String builders call toString themselves. On a
 * JSONException the cr and server-time builders return null, and the rest return whatever was
 * filled in so far. The user id and data share builders carry no "t" key, so parseMessage would
 * return null for them.
 */
package io.left.idatashare.net.message;

import android.content.Context;

import io.left.idatashare.model.UsageStats;
import io.left.idatashare.settings.SettingsStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageBuilder {

    /**
     * The parser's "cra" case reads "cras" into ControlEvent.eventType and uses -1 when it is absent.
     */
    public static JSONObject buildCraMessage() {
        JSONObject draft = new JSONObject();

        try {
            draft.put("t", "cra");
            draft.put("cras", 6);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return draft;
    }

    /**
     * Heartbeat carrying used data under "cud"; parseMessage's "hb" case reads it back into
     * HeartBeat.usedData and defaults it to 0.
     */
    public static JSONObject buildHeartbeatMessage(String userAccountId, long usedData) {
        JSONObject draft = new JSONObject();

        try {
            draft.put("t", "hb");
            draft.put("cud", usedData);
            draft.put("uaid", userAccountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return draft;
    }

    /**
     * Unlike the cra and heartbeat builders, a JSONException here yields null, so callers must
     * check the result before sending it.
     */
    public static JSONObject buildCrMessage(Context context, String userAccountId, String duid, String userName) {
        JSONObject draft = new JSONObject();

        try {
            draft.put("t", "cr");
            draft.put("uaid", userAccountId);
            draft.put("da", duid);

            // getInstance is called first and its result is dropped; the static getUserId read
            // comes after it.
            SettingsStore.getInstance(context);
            String deviceUserId = SettingsStore.getUserId();

            // JSONObject.put replaces an existing key, so the uaid sent is the stored device user
            // id rather than the userAccountId argument.
            draft.put("uaid", deviceUserId);
            draft.put("un", userName);
        } catch (JSONException e) {
            e.printStackTrace();
            draft = null;
        }

        return draft;
    }

    /**
     * Stamps the local clock under "st" with type "crc"; the receiving parser subtracts its own
     * clock from this value and stores the gap in seconds.
     */
    public static JSONObject buildServerTimeMessage() {
        JSONObject draft = new JSONObject();

        try {
            draft.put("t", "crc");
            draft.put("st", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
            draft = null;
        }

        return draft;
    }

    public static String buildUserIdMessage(String userId) {
        JSONObject draft = new JSONObject();

        try {
            draft.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return draft.toString();
    }

    /**
     * Typed "sin", which parseMessage has no case for, so that method returns null for it.
     */
    public static String buildSinMessage(String status, String userWiFi, String userName) {
        JSONObject draft = new JSONObject();

        try {
            draft.put("t", "sin");
            draft.put("status", status);
            draft.put("uw", userWiFi);
            draft.put("un", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return draft.toString();
    }

    public static String buildDataShareMessage(String ownerUserId, long duId, int consumedData, String dataShareId, String userId) {
        JSONObject draft = new JSONObject();

        try {
            draft.put("du_id", duId);
            draft.put("user_id", userId);
            draft.put("owner_user_id", ownerUserId);
            draft.put("data", consumedData);
            draft.put("data_share_id", dataShareId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return draft.toString();
    }

    /**
     * parseMessage's "scr" case reads only da and uaid, never status.
     */
    public static String buildStatusMessage(String status) {
        JSONObject draft = new JSONObject();

        try {
            draft.put("t", "scr");
            draft.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return draft.toString();
    }

    /**
     * Returns null for null stats. The receiving "ui" case multiplies rt by 60 and then by 1000 to
     * get milliseconds, and it reads dt back as a string.
     */
    public static String buildUiMessage(UsageStats usageStats) {
        if (usageStats == null) {
            return null;
        }

        JSONObject draft = new JSONObject();

        try {
            draft.put("t", "ui");
            draft.put("uaid", usageStats.userAccountId);
            draft.put("st", usageStats.currentTime);
            draft.put("rd", usageStats.remainingData);
            draft.put("rt", usageStats.sessionTime);
            draft.put("dl", usageStats.dataLimit);
            draft.put("dt", usageStats.totalData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return draft.toString();
    }

    public static String buildLraMessage() {
        JSONObject draft = new JSONObject();

        try {
            draft.put("t", "lra");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return draft.toString();
    }
}
