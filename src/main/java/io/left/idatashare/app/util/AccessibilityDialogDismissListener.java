/*
 * Click listener that closes the dialog held by the given AccessibilityDialogHelper; it reads the
 * helper's dialog field at click time.
 */
package io.left.idatashare.app.util;

import android.view.View;

public final class AccessibilityDialogDismissListener implements View.OnClickListener {

    private final AccessibilityDialogHelper helper;

    public AccessibilityDialogDismissListener(AccessibilityDialogHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onClick(View v) {
        helper.dialog.dismiss();
    }
}
