package io.common.app.base;

import android.app.Application;
import android.os.Bundle;

/**
 * An application that can log analytics events; screens reach it through getApplication().
 */
public abstract class EventLoggingApplication extends Application {

    public abstract void logEvent(String event, Bundle params);
}
