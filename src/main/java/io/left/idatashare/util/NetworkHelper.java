/*
 * Queries device network state: SIM presence, mobile data and airplane mode. hasSimCard is static
 * and takes a context as an argument, while the other two checks use the context held by the
 * instance.
 */
package io.left.idatashare.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import io.left.idatashare.application.App;

import java.lang.reflect.Method;

public final class NetworkHelper {

    private Context context;

    public NetworkHelper(Context context) {
        this.context = context;
    }

    public static boolean hasSimCard(Context context) {
        // From API 22 on, active subscriptions in slots 0 and 1 decide the result; only these two
        // slots are checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager =
                    (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            SubscriptionInfo slot0Info = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
            SubscriptionInfo slot1Info = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);

            if (slot0Info != null || slot1Info != null) {
                return true;
            }
            return false;
        } else {
            TelephonyManager telephonyManager =
                    (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

            // Without READ_PHONE_STATE the condition short-circuits to false before the SIM serial
            // is read.
            if ((context.checkPermission(Manifest.permission.READ_PHONE_STATE,
                    Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) &&
                    (telephonyManager.getSimSerialNumber() != null))
                return true;
            else
                return false;
        }
    }

    public final Boolean isMobileDataEnabled() {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is boxed so the method can return null when the reflective call fails, which
        // gives callers three outcomes: true, false or null.
        Boolean mobileDataEnabled;
        try {
            // Hidden API, reached through reflection
            Class cmClass = Class.forName(cm.getClass().getName());
            // getDeclaredMethod finds only methods declared on the runtime class itself, not
            // inherited ones.
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            mobileDataEnabled = null;
            e.printStackTrace();
        }
        return mobileDataEnabled;
    }

    public final boolean isAirplaneModeOn() {
        // Reads the airplane setting through Settings.System using the Global key name, and
        // defaults to 0 (off) when the setting is absent.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }


}
