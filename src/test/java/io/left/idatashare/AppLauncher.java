/*
 * Drives the app's launch chain in one test: open an activity, save its picture, handle a showing
 * dialog, then follow the activity it started. The shot counter is shared by every save, so file
 * numbers follow capture order.
 */
package io.left.idatashare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;
import io.left.idatashare.activity.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a user does: the manifest's launcher activity with the real App, on
 * Robolectric's main looper, with the backend replacement on 127.0.0.1. It follows each activity
 * the app starts, ticks the terms on first launch like a user, and saves a PNG of every screen
 * and dialog under target/screens. Run it with {@code mvn -B test -Dtest=AppLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private final File screens = new File("target/screens");
    private int shot;

    @Test
    public void launch() throws Exception {
        // The finally block stops the backend even when a step throws.
        BackendServer server = TestBackend.start();
        try {
            screens.mkdirs();
            Activity activity = open(new Intent(Intent.ACTION_MAIN).setClass(
                    org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity.class));
            // Ten steps at most, so a chain that keeps starting activities cannot loop forever.
            for (int i = 0; i < 10 && activity != null; i++) {
                // The latest dialog may be one already dismissed in an earlier step, hence the
                // isShowing check.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    save(dialog.getWindow().getDecorView(), "dialog");
                    CheckBox agree = dialog.findViewById(R.id.userAgreeCheckbox);
                    // Only the terms dialog has this checkbox; other dialogs are just dismissed.
                    if (agree != null) {
                        agree.setChecked(true);
                        dialog.findViewById(R.id.btnGetstarted).performClick();
                    }
                    dialog.dismiss();
                }
                Intent next = shadowOf(activity).getNextStartedActivity();
                activity = next == null ? null : open(next);
            }
        } finally {
            server.stop();
        }
    }

    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, intent).setup();
        // Runs posted work due within three seconds of looper time before the picture.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity activity = controller.get();
        save(activity.getWindow().getDecorView(), type.getSimpleName());
        return activity;
    }

    private void save(View view, String name) throws Exception {
        // An unlaid-out view can measure 0, which createBitmap rejects, so each side is at least
        // one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1),
                Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // shot is raised first, so the first file is 01-SplashActivity.png.
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
