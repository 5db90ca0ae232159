/*
 * Builds and shows two styled modal dialogs on a NiftyDialogBuilder obtained for one activity: one
 * that sends the user to the system accessibility settings, and one that only informs. Both share
 * the same title, divider, message, background colours, icon and fade-in effect. Each call does
 * nothing if the dialog is already showing. The public dialog and activity fields are also read by
 * the dismiss listener and by NetworkDialogHelper, which configure the same builder for their own
 * dialogs.
 */
package io.left.idatashare.app.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import io.left.idatashare.R;

public final class AccessibilityDialogHelper {
    public NiftyDialogBuilder dialog;
    public Activity activity;

    public AccessibilityDialogHelper(Activity activity){
        this.activity=activity;
        this.dialog = NiftyDialogBuilder.getInstance(activity);
    }

    public final void showAccessibilityDialog(final int requestCode){
        // Returns without changes when there is no builder or it is already visible, so a showing
        // dialog is never reconfigured by a second call.
        if (dialog != null && !dialog.isShowing()) {
            NiftyDialogBuilder builder = dialog.withTitle(activity.getString(R.string.accessibility_service))
                    .withTitleColor(activity.getResources().getColor(R.color.white))
                    .withDividerColor(activity.getResources().getColor(R.color.white_divider))
                    .withMessage(activity.getString(R.string.accessibility_service_message))
                    .withMessageColor(activity.getResources().getColor(R.color.white_transparent))
                    .withDialogColor(activity.getResources().getColor(R.color.light_back_view))
                    .withIcon(activity.getResources().getDrawable(R.mipmap.ic_launcher)).withDuration(700);
            builder.withEffect(Effectstype.Fadein);
            // The caller's request code is passed to startActivityForResult, so the activity's
            // result callback can tell which check led there: ActivityStateHelper passes 7 and
            // NetworkDialogHelper passes 6.
            builder.withButton1Text("OK").isCancelableOnTouchOutside(true).setButton1Click(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    final Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    activity.startActivityForResult(intent,requestCode);
                    // The dialog is closed once the settings screen has been launched.
                    dialog.dismiss();
                }
            })
                    .show();
        }
    }

    /**
     * Tells that sharing is not available on this Android version; OK only dismisses.
     */
    public final void showOSVersionDialog(){
        // Same guard as the accessibility dialog: no builder, or one already showing, means
        // nothing happens.
        if (dialog != null && !dialog.isShowing()) {
            NiftyDialogBuilder builder = dialog.withTitle(activity.getString(R.string.os_version_title))
                    .withTitleColor(activity.getResources().getColor(R.color.white))
                    .withDividerColor(activity.getResources().getColor(R.color.white_divider))
                    .withMessage(activity.getString(R.string.os_version_message))
                    .withMessageColor(activity.getResources().getColor(R.color.white_transparent))
                    .withDialogColor(activity.getResources().getColor(R.color.light_back_view))
                    .withIcon(activity.getResources().getDrawable(R.mipmap.ic_launcher)).withDuration(700);
            builder.withEffect(Effectstype.Fadein);
            builder.withButton1Text("OK").isCancelableOnTouchOutside(true)
                    .setButton1Click(new AccessibilityDialogDismissListener(this)).show();
        }
    }
}
