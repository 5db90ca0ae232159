package io.left.idatashare.application;

import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.evernote.android.job.JobManager;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.common.app.base.EventLoggingApplication;
import io.fabric.sdk.android.Fabric;
import io.left.idatashare.scheduler.ApJobCreator;

/**
 * Application class that sets up crash reporting, the job scheduler,
 * Firebase Analytics and Google Analytics.
 */
public class App extends EventLoggingApplication {

    private final String TAG = getClass()
            .getSimpleName();
    /**
     * The private static instance of App
     */
    private static App mInstance;
    /**
     * The private static context
     */
    private static Context applicationContext;
    /**
     * The object of the firebase analytics
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The request queue for sending and processing API requests
     */
    private RequestQueue mRequestQueue;

    public static Context getAppContext(Context context) {
        if (applicationContext == null && context != null) {
            applicationContext = context.getApplicationContext();
        }
        return applicationContext;
    }

    public static synchronized App getInstance() {
        return mInstance;
    }

    public final <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        if(mRequestQueue == null){
            mRequestQueue = Volley.newRequestQueue(this.getApplicationContext());
        }
        mRequestQueue.add(req);
    }

    /**
     * Logs the event to Firebase Analytics once it has been initialized.
     * @param event the event name
     * @param params the event parameters
     */
    @Override
    public final void logEvent(String event, Bundle params){
        if(mFirebaseAnalytics != null){
            mFirebaseAnalytics.logEvent(event, params);
        }
    }

    private synchronized Tracker getAppTracker() {
        return AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP);
    }

    public final void trackEvent(String category, String action, String label) {
        Tracker t = getAppTracker();

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.set("&ec", category);
        builder.set("&ea", action);
        builder.set("&el", label);
        t.send(builder.build());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Initializes crash reporting, registers the job creator and sets up
     * Firebase Analytics and the app tracker.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        JobManager jobManager = JobManager.create(this);
        ApJobCreator jobCreator = new ApJobCreator();
        jobManager.addJobCreator(jobCreator);

	    App.applicationContext = getApplicationContext();

        mInstance = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AnalyticsTrackers.initialize(this);
        AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP);
    }

}
