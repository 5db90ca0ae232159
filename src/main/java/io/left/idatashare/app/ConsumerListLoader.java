/*
 * Starts the two server calls of a sharing session, each as an ApiTask on the thread pool carrying
 * the stored user id and web token. initialData's reply is handled by DataUsageIdSaver, which
 * stores the returned id under "data_usage_id". sendConsumerUsage posts the usage list with
 * SettingsStore.getDataUsageId() as data_share_id, and on success ConsumersSuccessListener hands
 * the consumers to the registered ConsumerListListener.
 */
package io.left.idatashare.app;

import android.content.Context;
import android.os.AsyncTask;

import io.left.idatashare.model.UsageStats;
import io.left.idatashare.settings.SettingsStore;

import java.util.ArrayList;

import org.json.JSONArray;

public final class ConsumerListLoader {

    private SettingsStore dataStore;
    /**
     * Public and read by ConsumersSuccessListener only when the reply arrives, so a listener set
     * after sending still gets the result.
     */
    public ConsumerListListener listener;
    public Context context;

    public ConsumerListLoader(Context context) {
        this.context = context;
        dataStore = SettingsStore.getInstance(context);
    }

    public final void setConsumerListListener(ConsumerListListener listener) {
        this.listener = listener;
    }

    /**
     * Asks the server for a new data share id for this sharing session; DataUsageIdSaver keeps it.
     */
    public final void initialData() {
        UploadRequest request = new UploadRequest();
        request.userId = SettingsStore.getUserId();
        // Fields left null are dropped by ApiTask.putParam, so only user_id and web_token are sent
        // here.
        request.webToken = SettingsStore.getWebToken();
        request.dataShareIdListener = new DataUsageIdSaver(this);
        request.endpoint = "users/initial_data";
        request.usePost = true;
        request.context = context;
        new ApiTask(request, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the consumers' unsent usage; once the server has it the listener gets the consumers.
     */
    public final void sendConsumerUsage(JSONArray consumerList, ArrayList<UsageStats> consumers) {
        UploadRequest request = new UploadRequest();
        request.userId = SettingsStore.getUserId();
        request.webToken = SettingsStore.getWebToken();
        // Read when the call is made; a null or empty stored id is simply left out of the request.
        request.dataShareId = SettingsStore.getDataUsageId();
        // Only the JSON array is sent, as consumer_list; the ArrayList is not sent but handed back
        // unchanged on success.
        request.consumerList = consumerList;
        request.successListener = new ConsumersSuccessListener(this, consumers);
        request.endpoint = "users/data_usage";
        request.usePost = true;
        request.context = context;
        new ApiTask(request, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface ConsumerListListener {
        void onConsumersLoaded(ArrayList<UsageStats> usages);
    }

}
