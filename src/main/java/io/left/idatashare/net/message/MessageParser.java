/*
 * Turns incoming JSON text into model objects. parseMessage dispatches on the "t" key to build
 * requests, session limits, usage stats, control events, heartbeats or a connected signal, while
 * the other methods read a nested "message" object or a status-and-data list. Most optional keys
 * fall back to -1, 0 or null. Any JSONException, such as a missing required key or a wrongly typed
 * value, makes a method return null. The "crc" case also writes the server clock offset to
 * SettingsStore, so parsing it has an effect beyond the returned object.
 */
package io.left.idatashare.net.message;

import android.text.TextUtils;

import io.left.idatashare.app.model.PurchaseItem;
import io.left.idatashare.app.model.ServerRequest;
import io.left.idatashare.app.model.UserCredentials;
import io.left.idatashare.application.App;
import io.left.idatashare.model.ClientInfo;
import io.left.idatashare.model.ConnectedSignal;
import io.left.idatashare.model.ControlEvent;
import io.left.idatashare.model.HeartBeat;
import io.left.idatashare.model.SessionLimit;
import io.left.idatashare.model.UsageStats;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageParser {

    /**
     * Reads message.public_key. A missing message object or key throws, and an empty key is
     * skipped; both cases give null.
     */
    public static ClientInfo parsePublicKey(JSONObject draft) {
        ClientInfo client = null;

        if (draft != null) {
            try {
                JSONObject msg;
                String key;

                msg = draft.getJSONObject("message");
                key = msg.getString("public_key");

                if (!TextUtils.isEmpty(key)) {
                    client = new ClientInfo();
                    client.publicKey = key;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return client;
    }

    /**
     * Returns null for null text, for an object without "t", or for a type with no case below;
     * otherwise callers get one of several model types and must check which one.
     */
    public static Object parseMessage(String draft) {
        Object model = null;

        if (draft != null) {
            try {
                JSONObject object = new JSONObject(draft);

                if (object.has("t")) {
                    String type = object.getString("t");
                    ServerRequest request;
                    String duid;
                    String mac;
                    String uaid;
                    String password;
                    String confirmPassword;

                    switch (type) {
                        case "login":
                            // Each optional key is checked with has first, since getString on an
                            // absent key throws and would void the whole message.
                            String username = object.has("un") ? object.getString("un") : null;

                            duid = object.has("da") ? object.getString("da") : null;
                            uaid = object.has("uaid") ? object.getString("uaid") : null;
                            password = object.has("up") ? object.getString("up") : null;
                            confirmPassword = object.has("ucp") ? object.getString("ucp") : null;
                            mac = object.has("uw") ? object.getString("uw") : null;

                            request = new ServerRequest(username, uaid, password, confirmPassword, mac, duid);
                            request.command = "login";

                            model = request;
                            break;

                        case "scr":
                            duid = object.has("da") ? object.getString("da") : null;
                            uaid = object.has("uaid") ? object.getString("uaid") : null;

                            request = new ServerRequest();
                            request.command = "scr";
                            // The "da" value goes into macAddress here, as it also does in the
                            // "fsr" and "fvs" cases.
                            request.macAddress = duid;
                            request.userAccountId = uaid;

                            model = request;
                            break;

                        case "fsr":
                            duid = object.has("da") ? object.getString("da") : null;
                            uaid = object.has("uaid") ? object.getString("uaid") : null;
                            password = object.has("up") ? object.getString("up") : null;

                            request = new ServerRequest();
                            request.macAddress = duid;
                            request.userAccountId = uaid;
                            request.password = password;
                            request.command = "fsr";

                            model = request;
                            break;

                        case "fvs":
                            duid = object.has("da") ? object.getString("da") : null;

                            request = new ServerRequest();
                            request.command = "fvs";
                            request.macAddress = duid;

                            model = request;
                            break;

                        case "ui": {
                            SessionLimit limitInfo;

                            model = limitInfo = new SessionLimit();
                            limitInfo.ownerId = object.has("uaid") ? object.getString("uaid") : null;
                            limitInfo.dataLimit = object.has("rd") ? object.getLong("rd") : -1;
                            // Sets timeLimit to rt times 60, so rt=30 gives 1800 and a missing rt
                            // gives -60. The endTime computed here uses startTime before st is
                            // read, and it is overwritten after that.
                            limitInfo.endTime = (limitInfo.timeLimit = (object.has("rt") ? object.getInt("rt") : -1) * 60) * 1000 + limitInfo.startTime;
                            limitInfo.startTime = (object.has("st") ? object.getLong("st") : -1);
                            // startedAt is the local receipt time, separate from the sender's st.
                            limitInfo.startedAt = System.currentTimeMillis();
                            // endTime is in epoch millis: with st=1,000,000 and rt=30 it
                            // is 1,000,000 + 1,800,000 = 2,800,000.
                            limitInfo.endTime = limitInfo.startTime + limitInfo.timeLimit * 1000;
                            // Paired with buildUiMessage, dl carries dataLimit into dataUsed here,
                            // rd carries remainingData into dataLimit, and dt carries totalData
                            // into label as text. That builder writes no stime, so baseData stays
                            // -1 for its messages.
                            limitInfo.dataUsed = object.has("dl") ? object.getLong("dl") : -1;
                            limitInfo.baseData = object.has("stime") ? object.getInt("stime") : -1;
                            limitInfo.label = object.has("dt") ? object.getString("dt") : null;
                        }
                        break;

                        case "cr":
                            duid = object.has("da") ? object.getString("da") : null;
                            uaid = object.has("uaid") ? object.getString("uaid") : null;
                            // The mac local holds the "un" name here, which ends up in userName.
                            mac = object.has("un") ? object.getString("un") : null;

                            UsageStats stats = new UsageStats();
                            stats.deviceId = duid;
                            stats.userAccountId = uaid;
                            stats.userName = mac;

                            model = stats;
                            break;

                        case "cra":
                            int eventType = object.has("cras") ? object.getInt("cras") : -1;
                            ControlEvent event = new ControlEvent();
                            event.eventType = eventType;
                            model = event;
                            break;

                        case "crc":
                            long st = object.has("st") ? object.getLong("st") : 0;
                            long current = System.currentTimeMillis();

                            // Seconds by which the sender's clock is ahead of ours: st=1,000,000
                            // and current=400,000 give 600. The division truncates toward zero,
                            // and a missing st gives 0 and so a large negative value.
                            long timeDif = (st - current) / 1000;

                            // save the server time difference in seconds
                            SettingsStore.getInstance(App.getAppContext(null));
                            // getInstance runs before the static editor is used, and the value is
                            // committed before ConnectedSignal is returned.
                            SettingsStore.editor.putLong("server_time_dif", timeDif);
                            SettingsStore.editor.commit();

                            // ConnectedSignal carries no fields; its type alone is the result.
                            model = new ConnectedSignal();
                            break;

                        case "hb":
                            // A missing cud counts as 0 used data, not -1 as in the "ui" case.
                            long cud = object.has("cud") ? object.getLong("cud") : 0;
                            String userAccountId = object.has("uaid") ? object.getString("uaid") : null;

                            HeartBeat heartBeat = new HeartBeat();
                            heartBeat.usedData = cud;
                            heartBeat.userAccountId = userAccountId;

                            model = heartBeat;
                            break;
                    }
                }
            } catch (JSONException e) {
                // A failure in any single field drops the whole message to null rather than
                // returning a partly filled model.
                e.printStackTrace();
                model = null;
            }
        }

        return model;
    }

    public static UserCredentials parseDataShare(String draft) {
        UserCredentials credentials = null;

        if (!TextUtils.isEmpty(draft)) {
            try {
                JSONObject object = new JSONObject(draft);
                // The fields sit inside a nested "message" object; without it the parse fails and
                // null is returned.
                JSONObject body = object.getJSONObject("message");
                // A missing "user_id" or "du_id" gives null, not a half-filled object.
                credentials = new UserCredentials();
                credentials.userId = body.getString("user_id");
                credentials.duId = body.getString("du_id");
            } catch (JSONException e) {
                e.printStackTrace();
                credentials = null;
            }
        }

        return credentials;
    }

    public static UsageStats parseDataUsage(String draft) {
        UsageStats usageStats = null;

        if (!TextUtils.isEmpty(draft)) {
            try {
                JSONObject object = new JSONObject(draft);
                JSONObject body = object.getJSONObject("message");

                // Unlike parseDataShare, missing fields fall back to null or -1 here; only bad
                // JSON or a missing "message" object gives null.
                String uaid = body.has("user_id") ? body.getString("user_id") : null;
                int mb = body.has("remaining_data") ? body.getInt("remaining_data") : -1;
                // session_time goes into sessionTime unchanged.
                int seconds = body.has("session_time") ? body.getInt("session_time") : -1;
                long current = body.has("current_time") ? body.getLong("current_time") : -1;
                long limit = body.has("data_limit") ? body.getLong("data_limit") : -1;
                long totalData = body.has("total_data") ? body.getLong("total_data") : -1;

                UsageStats stats = new UsageStats();
                stats.userAccountId = uaid;
                // remaining_data is passed through AppUtils.mbToBytes before it is stored; a
                // missing value passes -1 to it.
                stats.remainingData = AppUtils.mbToBytes(mb);
                stats.sessionTime = seconds;
                stats.currentTime = current;
                stats.dataLimit = limit;
                stats.totalData = totalData;
                usageStats = stats;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return usageStats;
    }

    /**
     * Parses a purchase list response.
     *
     * @param draft response in JSON format
     * @return the purchase items, or null if the input is empty, the status is not 200 or parsing fails.
     */
    public static List<PurchaseItem> parsePurchaseList(String draft) {
        List<PurchaseItem> items = null;

        if (!TextUtils.isEmpty(draft)) {
            // The list is created before parsing. A 200 status with an empty data array returns it
            // empty, while any other status or a failed parse replaces it with null.
            items = new ArrayList<>();

            try {
                JSONObject object = new JSONObject(draft);
                String status = object.getString("status");

                // Compared as text; getString also turns a numeric 200 into "200", so both forms
                // pass.
                if (status.equals("200")) {
                    JSONArray itemsArray = object.getJSONArray("data");

                    for (int i = 0; i < itemsArray.length(); i++) {
                        JSONObject item = (JSONObject) itemsArray.get(i);

                        // Every key is required; one item that lacks any of them fails the parse
                        // and discards all items.
                        String id = item.getString("_id");
                        String date = item.getString("date");
                        String pn = item.getString("package_name");
                        // status is reused for each item's own status once the top-level check has
                        // passed.
                        status = item.getString("status");
                        String token = item.getString("token");
                        String packageType = item.getString("package_type");

                        PurchaseItem purchaseItem = new PurchaseItem();
                        // sku takes the record's _id, and title takes package_name.
                        purchaseItem.sku = id;
                        purchaseItem.title = pn;
                        purchaseItem.timestamp = date;
                        purchaseItem.status = status;
                        purchaseItem.purchaseToken = token;
                        purchaseItem.type = packageType;
                        items.add(purchaseItem);
                    }
                } else {
                    items = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                items = null;
            }
        }

        return items;
    }
}
