package io.left.idatashare.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Opens the system screen for a permission the user grants in settings and answers the caller
 * when the user comes back. Extra permission_for 1 is the write-settings permission; the caller
 * checks the permission itself on the result.
 */
@TargetApi(23)
public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is still waiting for the settings screen, so it asks only once.
        if (savedInstanceState == null) {
            if (getIntent().getIntExtra("permission_for", 0) == 1) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            setResult(Settings.System.canWrite(this) ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }
}
