/*
 * Runs one server call off the main thread and turns the JSON reply into listener callbacks. The
 * constructor copies the non-empty fields of an UploadRequest into a form-parameter map. It builds
 * the URL from the server_url string resource plus the request's endpoint, and doInBackground
 * hands both to HttpRequester. onPostExecute parses the reply on the main thread: a "status" of
 * "200" goes to handleResponse, which picks a listener by the reply's "api" field. A "401" parks
 * the request in the shared AppSession and signs in again so the session can replay it, and other
 * known codes reach the ChannelCallback as an error message.
 */
package io.left.idatashare.app;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import io.left.idatashare.R;
import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.app.service.AccountInfo;
import io.left.idatashare.app.service.AccountParser;
import io.left.idatashare.app.model.ServerRequest;
import io.left.idatashare.settings.SettingsStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiTask extends AsyncTask {

    /**
     * Form parameters for the server; only keys with non-empty values are present, and a later put
     * of the same key replaces the earlier value.
     */
    private final Map<String, String> params = new HashMap<>();

    private String TAG = getClass().getSimpleName();

    private ApiCallbacks.ChannelCallback resultListener;
    private String url;
    private boolean usePost;
    private ApiCallbacks.SuccessListener successListener;
    private ApiCallbacks.DataShareIdListener dataShareListener;
    private ApiCallbacks.DataUsageListener dataUsageListener;
    private ApiCallbacks.ConsumersListener consumersListener;

    private UploadRequest request;
    private Handler handler;
    private Context context;

    /**
     * With a null context every field stays unset, including the URL and all listeners.
     */
    public ApiTask(final UploadRequest r, Context c) {

        if (c == null) {
            return;
        }

        context = c;
        if (r != null) {
            // A full user object supplies the account fields; without one only the bare userId is
            // sent.
            if (r.user != null) {
                putParam("access_token", r.user.accessToken);
                putParam("name", r.user.name);
                putParam("user_id", r.user.userAccountId);
                putParam("user_type", r.user.userType);
                putParam("id_token", r.user.idToken);
                putParam("registration_token", r.user.registrationToken);
            } else {
                putParam("user_id", r.userId);
            }

            putParam("activation_code", r.activationCode);
            putParam("web_token", r.webToken);
            putParam("data", r.data);
            putParam("start_date", r.startDate);
            putParam("end_date", r.endDate);
            // Put after the user fields, so a non-empty request-level userType replaces the one
            // taken from the user object.
            putParam("user_type", r.userType);

            // Sent as the JSONArray's text form, then form-encoded like every other value.
            if (r.consumerList != null) {
                putParam("consumer_list", r.consumerList.toString());
            }

            putParam("data_share_id", r.dataShareId);

            // Password fields go out only when a user object is present, as in a sign-in built by
            // the 401 path below.
            if (r.user != null) {
                putParam("name", r.user.name);
                putParam("password", r.user.password);
                putParam("confirm_password", r.user.confirmPassword);
            }
        }

        // Listeners are copied for onPostExecute, and the request itself is kept so a 401 can hand
        // this same object to AppSession for replay.
        resultListener = r.callback;
        dataUsageListener = r.dataUsageListener;
        consumersListener = r.consumersListener;
        dataShareListener = r.dataShareIdListener;
        successListener = r.successListener;
        // The endpoint is appended directly, e.g. "users/signin" after server_url, so any
        // separator must already be part of server_url.
        url = c.getString(R.string.server_url) + r.endpoint;
        usePost = r.usePost;
        handler = r.handler;
        request = r;
    }

    /**
     * Runs on the worker thread. HttpRequester throws IllegalArgumentException for an empty URL
     * and NullPointerException when no reply body is obtained; both become a null result, which
     * onPostExecute reports as "Data not found".
     */
    private String doRequest() {

        String result = null;
        try {
            result = HttpRequester.request(url, params, usePost);
            Log.e(TAG, "value length =" + result.length());
        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * TextUtils.isEmpty covers both null and "", so an absent field never reaches the server as an
     * empty parameter.
     */
    private void putParam(final String key, final String value) {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    @Override
    protected final void onPreExecute() {

    }

    @Override
    protected final Object doInBackground(final Object[] objects) {
        // The arguments passed to execute are ignored; all input was fixed in the constructor.
        return doRequest();
    }

    @Override
    protected final void onPostExecute(Object object) {
        // Runs on the main thread with doRequest's string or null.
        final String data = (String) object;

        try {

            if (data != null) {
                JSONObject json;
                json = new JSONObject(data);

                // A reply without "status", or with an empty one, leaves status null and triggers
                // no callback at all.
                String status = null;
                // Any exception during dispatch, including one thrown by a listener, is caught and
                // dropped, so the caller then hears nothing.
                try {
                    if (json.has("status")) {
                        status = json.getString("status");
                    }
                    if (!TextUtils.isEmpty(status)) {
                        int statusId;

                        // Maps the server's status text to a case number, e.g. "406" becomes 4 and
                        // "900" becomes 2; unknown codes get -1 and are dropped silently.
                        switch (status) {
                            case "200":
                                statusId = 0;
                                break;
                            case "406":
                                statusId = 4;
                                break;
                            case "404":
                                statusId = 5;
                                break;
                            case "409":
                                statusId = 6;
                                break;
                            case "401":
                                statusId = 7;
                                break;
                            case "500":
                                statusId = 3;
                                break;
                            case "428":
                                statusId = 1;
                                break;
                            case "900":
                                statusId = 2;
                                break;
                            default:
                                statusId = -1;
                        }
                        switch (statusId) {
                            case 0:
                                handleResponse(json);
                                break;
                            case 7:
                                // The refused request is parked in the session, and a sign-in is
                                // sent with the session as its callback; AppSession.onResponse
                                // then replays the parked request with the new token.
                                final AppSession session = AppSession.getInstance(context);
                                // A replay refused again, or the sign-in itself refused, is not
                                // signed in for a second time.
                                if (session.replayed == request || resultListener == session) {
                                    notifyError(json.optString("message"));
                                    break;
                                }
                                session.request = request;
                                final ServerRequest serverRequest = new ServerRequest();
                                // Credentials come from SettingsStore, not from the refused
                                // request.
                                serverRequest.password = SettingsStore.getPassword();
                                serverRequest.userAccountId = SettingsStore.getUserId();
                                final UploadRequest signInRequest = new UploadRequest();
                                signInRequest.callback = session;
                                signInRequest.user = serverRequest;
                                signInRequest.usePost = true;
                                signInRequest.endpoint = "users/signin";
                                signInRequest.context = session.context;
                                // The sign-in runs as a fresh task; if it is refused too, the
                                // resultListener == session check above sends the error to the
                                // session's onError instead of looping.
                                new ApiTask(signInRequest, session.context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            case 1:
                                if (consumersListener != null) {
                                }
                                // 428 replies carry "message" as an array of objects, read by
                                // extractMessage.
                                notifyError(extractMessage(json));
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                if (consumersListener != null) {
                                }
                                // For these codes "message" is plain text; optString yields ""
                                // when the key is absent.
                                notifyError(json.optString("message"));
                                break;
                            default:
                                break;
                        }
                    }
                } catch (final Exception e) {
                }
            } else {
                notifyError("Data not found");
            }
        } catch (final JSONException e) {
            // Text that is not a JSON object lands here and is reported like a missing reply.
            notifyError("Data not found");
        }

    }

    /**
     * Errors go only to the ChannelCallback; a request that set only the other listeners gets no
     * error notice.
     */
    private void notifyError(final String msg) {
        if (resultListener != null) {
            resultListener.onError(msg);
        }
    }

    /**
     * For example {"message":[{"msg":"Code expired"}]} gives "Code expired"; any other shape gives
     * the JSONException's own text instead.
     */
    private static String extractMessage(final JSONObject json) {
        String msg;

        try {
            msg = json.getJSONArray("message").getJSONObject(0).getString("msg");
        } catch (JSONException e) {
            msg = e.getMessage();
        }
        return msg;
    }

    /**
     * Second dispatch, on the "api" field of a 200 reply; the returned field value, or "", is
     * ignored by onPostExecute. Any missing key or bad format throws, and the catch reports "Data
     * not found".
     */
    private String handleResponse(JSONObject json) {
        String value = "";
        try {
            String api = json.getString("api");

            int apiId;

            switch (api) {
                case "signin":
                    apiId = 0;
                    break;
                case "registration":
                    apiId = 1;
                    break;
                case "confirmation":
                    apiId = 2;
                    break;
                case "forgot_password":
                    apiId = 3;
                    break;
                case "valid_user":
                    apiId = 4;
                    break;
                case "initial_data":
                    apiId = 5;
                    break;
                case "data_usage":
                    apiId = 6;
                    break;
                case "user_account":
                    apiId = 7;
                    break;
                default:
                    apiId = -1;
            }

            switch (apiId) {
                case 0:
                    // The sign-in reply's message object holds web_token and name; this is the
                    // path that feeds AppSession.onResponse after a 401.
                    value = json.getJSONObject("message").getString("web_token");
                    String userName = json.getJSONObject("message").getString("name");
                    if (resultListener != null) {
                        resultListener.onResponse(value, userName);
                    }
                    break;
                case 1: {
                    AccountInfo accountInfo = AccountParser.parseAccount(json);
                    if (resultListener != null) {
                        resultListener.onRegistered(accountInfo);
                    }
                    break;
                }
                case 2:
                    // Confirmation returns a token but no name, so onResponse gets null for it.
                    value = json.getJSONObject("message").getString("web_token");
                    if (resultListener != null) {
                        resultListener.onResponse(value, null);
                    }
                    break;
                case 3:
                    // Here "message" is plain text, not an object.
                    value = json.getString("message");
                    if (resultListener != null) {
                            resultListener.onResponse(value, null);
                    }

                    break;
                case 4: {
                    value = json.getJSONObject("message").getString("email");
                    String usage = json.getJSONObject("message").getString("data_usage");
                    // data_usage has the form "<number> <unit>", e.g. "3 MB" gives 3 × 1048576 =
                    // 3145728. A unit other than KB, MB or GB leaves the number unscaled, and a
                    // missing unit or non-numeric amount throws into the catch.
                    final String [] split = usage.split("\\s+");
                    long amount = Long.parseLong(split[0]);
                    String quantifier = split[1];
                    if (quantifier.equals("KB")) {
                        amount *= 1024;
                    } else if (quantifier.equals("MB")) {
                        amount *= (1024 * 1024);
                    } else if (quantifier.equals("GB")) {
                        amount *= (1024 * 1024 * 1024);
                    }
                    if (dataUsageListener != null) {
                    }

                    break;
                }
                case 5:
                    // The new data share id goes to the listener; ConsumerListLoader passes a
                    // DataUsageIdSaver, which stores it.
                    value = json.getJSONObject("message").getString("data_share_id");
                    if (dataShareListener != null) {
                        dataShareListener.onDataShareId(value);
                    }
                    break;
                case 6:
                    // The success listener gets the literal "success", which
                    // ConsumersSuccessListener checks for.
                    value = json.getString("message");
                    if (successListener != null) {
                        successListener.onComplete("success");
                    }
                    break;
                case 7:
                    value = "success";
                    if (consumersListener != null) {
                        String email = json.getJSONObject("message").getString("email");
                        String total_amount = json.getJSONObject("message").getString("total_amount");
                        String currency = json.getJSONObject("message").getString("currency");
                        String name = json.getJSONObject("message").getString("name");
                    }
                    break;
                default:
                    break;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            notifyError("Data not found");
        }
        return value;
    }
}
