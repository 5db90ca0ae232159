/*
 * Checks the device in a fixed order (SIM card, airplane mode, mobile data, then the user activity
 * service), reduces the result to one code, and shows a matching dialog for that code. Each dialog
 * is configured on the builder of a fresh AccessibilityDialogHelper and only when it is not
 * already showing. For codes 2 and 3 a button opens the relevant settings screen when the device
 * can resolve it, with the state code as the request code; otherwise the button only dismisses.
 * Codes 4 and 5 show nothing.
 */
package io.left.idatashare.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ActivityNotFoundException;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import io.left.idatashare.R;
import io.left.idatashare.services.ServiceManager;
import io.left.idatashare.services.UserActivityService;
import io.left.idatashare.util.NetworkHelper;

public final class NetworkDialogHelper {
    public static void showNetworkDialog(int state, Activity activity){
        // Declared final because the anonymous click listeners below capture it.
        final AccessibilityDialogHelper helper = new AccessibilityDialogHelper(activity);
        switch (state){
            // no SIM card
            case 1:
                // Skips the whole dialog when no builder exists or one is already on screen.
                if(helper.dialog != null && !helper.dialog.isShowing()) {
                    NiftyDialogBuilder builder = helper.dialog.withTitle(helper.activity.getString(R.string.no_sim_title)).withTitleColor(helper.activity.getResources().getColor(R.color.white)).withDividerColor(helper.activity.getResources().getColor(R.color.white_divider)).withMessage(helper.activity.getString(R.string.no_sim_message)).withMessageColor(helper.activity.getResources().getColor(R.color.white_transparent)).withDialogColor(helper.activity.getResources().getColor(R.color.light_back_view)).withIcon(helper.activity.getResources().getDrawable(R.mipmap.ic_launcher)).withDuration(700);
                    builder.withEffect(Effectstype.Fadein);
                    builder.withButton1Text("OK").isCancelableOnTouchOutside(true).setButton1Click(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // Nothing can be opened for a missing SIM, so OK only closes the
                            // dialog.
                            helper.dialog.dismiss();
                        }
                    }).show();
                }
                break;
            // accessibility service not running
            case 6:
                // Request code 6 keeps this path apart from the 7 used by ActivityStateHelper for
                // the same dialog.
                helper.showAccessibilityDialog(6);
                break;
            // mobile data off
            case 2:
                PackageManager pm = helper.activity.getPackageManager();

                //Needs to check if this action can be handled by this device.
                final Intent intent = new Intent(Settings.ACTION_SETTINGS);
                // resolveActivityInfo returns null when no activity handles the intent; that null
                // picks the single dismiss-only button below.
                ActivityInfo activityInfo = intent.resolveActivityInfo(pm, 0);

                if(helper.dialog != null && !helper.dialog.isShowing()) {
                    // Unlike the other cases, cancel-on-outside-touch and the fade effect are
                    // chained here before the buttons are chosen.
                    helper.dialog.withTitle(helper.activity.getString(R.string.mobile_data_off)).withTitleColor(helper.activity.getResources().getColor(R.color.white)).withDividerColor(helper.activity.getResources().getColor(R.color.white_divider)).withMessage(helper.activity.getString(R.string.mobile_data_enable_msg)).withMessageColor(helper.activity.getResources().getColor(R.color.white_transparent)).withDialogColor(helper.activity.getResources().getColor(R.color.light_back_view)).withIcon(helper.activity.getResources().getDrawable(R.mipmap.ic_launcher)).withDuration(700).isCancelableOnTouchOutside(true).withEffect(Effectstype.Fadein);
                    if (activityInfo != null) {
                        // Settings can open: button 1 (Cancel) dismisses, while button 2, shown
                        // with the text OK, launches settings.
                        NiftyDialogBuilder builder = helper.dialog.withButton1Text("Cancel");
                        builder.withButton2Text("OK");
                        builder.setButton1Click(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                helper.dialog.dismiss();
                            }
                        }).setButton2Click(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                try {
                                    // Request code 2 matches the state code; if the launch throws
                                    // ActivityNotFoundException only a stack trace is printed.
                                    helper.activity.startActivityForResult(intent,2);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();

                                }

                            }
                        });
                    } else {
                        // With no settings activity to open, a single OK button just closes the
                        // dialog.
                        helper.dialog.withButton1Text("OK").setButton1Click(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                helper.dialog.dismiss();
                            }
                        });
                    }
                    // Shown once, after either branch has set its buttons.
                    helper.dialog.show();
                }
                break;
            // airplane mode on
            case 3:
                PackageManager packageManager = helper.activity.getPackageManager();

                //Needs to check if this action can be handled by this device.
                final Intent airplaneModeIntent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                // Same resolve check, made against the airplane mode settings screen.
                ActivityInfo airplaneModeActivityInfo = airplaneModeIntent.resolveActivityInfo(packageManager, 0);

                if(helper.dialog != null && !helper.dialog.isShowing()) {
                    NiftyDialogBuilder builder = helper.dialog.withTitle(helper.activity.getString(R.string.no_cellular_network_title)).withTitleColor(helper.activity.getResources().getColor(R.color.white)).withDividerColor(helper.activity.getResources().getColor(R.color.white_divider)).withMessage(helper.activity.getString(R.string.no_cellular_network_message)).withMessageColor(helper.activity.getResources().getColor(R.color.white_transparent)).withDialogColor(helper.activity.getResources().getColor(R.color.light_back_view)).withIcon(helper.activity.getResources().getDrawable(R.mipmap.ic_launcher)).withDuration(700);
                    builder.withEffect(Effectstype.Fadein);
                    // Button 1 gets its text here; its click action is chosen below from the
                    // resolve result.
                    builder.withButton1Text("OK").isCancelableOnTouchOutside(true);
                    if (airplaneModeActivityInfo != null) {
                        helper.dialog.setButton1Click(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                try {
                                    // Request code 3 matches the state code; a failed launch only
                                    // prints a stack trace.
                                    helper.activity.startActivityForResult(airplaneModeIntent,3);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();

                                }

                            }
                        });
                    } else {
                        // No airplane settings screen to open, so OK only closes the dialog.
                        helper.dialog.setButton1Click(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                helper.dialog.dismiss();
                            }
                        });
                    }
                    helper.dialog.show();
                }
                break;
        }
    }

    // 1: no SIM, 2: mobile data off, 3: airplane mode on, 4: no context,
    // 5: service running, 6: accessibility service not running
    public static int getNetworkState(Context context){

        // Order decides the result when several conditions hold: with airplane mode on and mobile
        // data off the code is 3, not 2, and the service is checked only once SIM, airplane mode
        // and data all pass. Example: SIM present, airplane mode off, data on, service stopped
        // gives 6.
        int resultCode;
        if(context!=null) {
            // The SIM check is static; the instance is used for the airplane mode and mobile data
            // checks.
            NetworkHelper helper = new NetworkHelper(context);
            if (!NetworkHelper.hasSimCard(context)) {
                resultCode=1;
            } else if(helper.isAirplaneModeOn()){
                resultCode=3;
            }
            else if(!helper.isMobileDataEnabled()){
                resultCode=2;
            } else {
                ServiceManager manager = ServiceManager.getInstance(context);
                if (!manager.isServiceRunning(UserActivityService.class)) {
                    resultCode=6;
                } else {
                    resultCode=5;
                }
            }
        }
        else{
            // A null context gets 4 without running any check.
            resultCode=4;
        }
        return resultCode;
    }
}
