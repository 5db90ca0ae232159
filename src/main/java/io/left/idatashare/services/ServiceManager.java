/*
 * Keeps at most one of a fixed set of app services running, judging "running" by matching class
 * names against the system's running-service list. startService stops every other listed service
 * that is running before it launches the requested one, and stopService ends a single service. A
 * service assignable to ForegroundRestartService is never stopped directly; instead it gets a
 * start intent that carries IS_TO_KILL_SERVICE. The one shared instance keeps the context passed
 * when it was first created.
 */
package io.left.idatashare.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

public final class ServiceManager {

    private static ServiceManager instance;
    private Class[] serviceClasses = {ServerService.class, ClientService.class};
    private Context context;
    /**
     * Starts as [ServerService, ClientService]; getActiveService checks it in that order, and
     * startService moves the started class to the end.
     */
    ArrayList<Class> serviceList;

    private ServiceManager(Context context) {
        this.context = context;
        serviceList = new ArrayList<>(Arrays.asList(serviceClasses));
    }

    public static synchronized ServiceManager getInstance(Context context) {
        // Later calls ignore their context argument and keep the first caller's context.
        if (instance == null) instance = new ServiceManager(context);
        return instance;
    }

    public final Class getActiveService() {
        for (Class serviceClass : serviceList)
            if (isServiceRunning(serviceClass)) return serviceClass;
        return null;
    }

    public final boolean stopService(Class serviceClass) {
        boolean returnValue = false;
        if (isServiceRunning(serviceClass)) {
            // True is also reported on the restart-service path, because startService returns no
            // stop result to check.
            returnValue = true;
            Intent intent = new Intent(context, serviceClass);
            if (ForegroundRestartService.class.isAssignableFrom(serviceClass)) {
                intent.putExtra("IS_TO_KILL_SERVICE", true);
                context.startService(intent);
            } else {
                returnValue = context.stopService(intent);
            }
        }
        return returnValue;
    }

    public final boolean startService(Class serviceClass, Intent intent) {
        boolean returnValue = false;
        if (!isServiceRunning(serviceClass)) {
            returnValue = true;
            // Removing the target first keeps it out of the loop that stops the others; it is
            // added back at the end afterwards.
            serviceList.remove(serviceClass);
            for (Class otherService : serviceList) {
                if (isServiceRunning(otherService)) {
                    Intent activeServiceIntent = new Intent();
                    activeServiceIntent.setClass(context, otherService);
                    if (ForegroundRestartService.class.isAssignableFrom(otherService)) {
                        activeServiceIntent.putExtra("IS_TO_KILL_SERVICE", true);
                        context.startService(activeServiceIntent);
                    } else {
                        context.stopService(activeServiceIntent);
                    }
                }
            }
            serviceList.add(serviceClass);
            if (intent == null) intent = new Intent();
            else intent = new Intent(intent);
            intent.setClass(context, serviceClass);
            context.startService(intent);
        }
        // True means the service was not running and a start was requested, not that the start
        // succeeded.
        return returnValue;
    }

    public final boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
