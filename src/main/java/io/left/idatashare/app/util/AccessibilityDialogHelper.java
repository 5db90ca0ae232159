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

    /**
     * Shows a prompt whose button opens the system accessibility settings for a result with
     * requestCode, then dismisses it.
     */
    public final void showAccessibilityDialog(final int requestCode){
        // Does nothing while the dialog is showing, so repeated calls don't rebuild it.
        if (dialog != null && !dialog.isShowing()) {
            NiftyDialogBuilder builder = dialog.a(activity.getString(R.string.accessibility_service))
                    .b(activity.getResources().getColor(R.color.white))
                    .a(activity.getResources().getColor(R.color.white_divider))
                    .b(activity.getString(R.string.accessibility_service_message))
                    .c(activity.getResources().getColor(R.color.white_transparent))
                    .d(activity.getResources().getColor(R.color.light_back_view))
                    .a(activity.getResources().getDrawable(R.mipmap.ic_launcher)).a();
            builder.a = Effectstype.Fadein;
            builder.c("OK").b().a(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    final Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    // requestCode returns in onActivityResult, letting the caller tell which
                    // prompt opened settings.
                    activity.startActivityForResult(intent,requestCode);
                    dialog.dismiss();
                }
            })
                    .show();
        }
    }
}
