/*
 * A plain holder with only public fields and no methods: a caller sets the fields one call needs
 * and leaves the rest at their defaults, null for references and false for usePost.
 */
package io.left.idatashare.app;

import android.content.Context;
import android.os.Handler;

import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.app.model.ServerRequest;

import org.json.JSONArray;

/**
 * One backend call for ApiTask: server_url + endpoint, its parameters and the listeners of its
 * answer.
 */
public final class UploadRequest {
    /**
     * The account fields, such as tokens and password, for registration and sign-in.
     */
    public ServerRequest user;
    public String userId;
    public String activationCode;
    public String webToken;
    public String data;
    public String startDate;
    public String endDate;
    public String userType;
    public String dataShareId;
    public JSONArray consumerList;
    public ApiCallbacks.ChannelCallback callback;
    public ApiCallbacks.DataUsageListener dataUsageListener;
    public ApiCallbacks.ConsumersListener consumersListener;
    public ApiCallbacks.DataShareIdListener dataShareIdListener;
    public ApiCallbacks.SuccessListener successListener;
    /**
     * Appended to server_url to form the address of the call.
     */
    public String endpoint;
    public boolean usePost;
    public Handler handler;
    public Context context;
}
