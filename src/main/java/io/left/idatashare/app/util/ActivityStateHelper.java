/*
 * Reduces the user activity service's running state to a numeric code and, for the not-running
 * code, shows the accessibility dialog. getActivityState produces the code that showActivityDialog
 * takes.
 */
package io.left.idatashare.app.util;

import android.app.Activity;
import android.content.Context;

import io.left.idatashare.services.ServiceManager;
import io.left.idatashare.services.UserActivityService;

public final class ActivityStateHelper {
    public static void showActivityDialog(int state, Activity activity){
        AccessibilityDialogHelper helper = new AccessibilityDialogHelper(activity);
        // Only code 7 is handled; 4 and 5 fall through and show nothing.
        switch (state){
            // accessibility service not running
            case 7:
                // The state code doubles as the request code, so the settings result returns with
                // the same number 7.
                helper.showAccessibilityDialog(7);
                break;

        }
    }

    // 4: no context, 5: service running, 7: accessibility service not running
    public static int getActivityState(Context context){
        int resultCode;
        if(context!=null) {
            ServiceManager manager = ServiceManager.getInstance(context);
            if (!manager.isServiceRunning(UserActivityService.class)){
                resultCode=7;
            } else {
                resultCode=5;
            }
        }
        else{
            resultCode=4;
        }
        return resultCode;
    }
}
