/*
 * Accessibility service that watches text edits across apps. When the edited text is exactly an IP
 * address that ClientScanner already knows, it posts event 10030 on EventBus, which makes
 * ServerService stop without a restart, and it shows an overlay alert. Unbinding the service posts
 * 10031, which has the same effect. ServerService also refuses to start unless this service is
 * running.
 */
package io.left.idatashare.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import io.left.idatashare.R;
import io.left.idatashare.hotspot.ClientScanner;
import io.left.idatashare.util.AppUtils;

import org.greenrobot.eventbus.EventBus;

public class UserActivityService extends AccessibilityService {
    private final String tag = this.getClass().getSimpleName();
    private ClientScanner clientScanner;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // Only text-change and selection-change events are examined; every other event type is
        // dropped.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED || event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
            String tappedText = event.getText().toString();
            if (tappedText.length() > 1) {
                String keyValue = tappedText.subSequence(1, tappedText.length() - 1).toString();
                ClientScanner clientScanner = ClientScanner.getInstance();
                boolean isIpAddress = Patterns.IP_ADDRESS.matcher(keyValue).matches();
                // knownIps can be null before the scanner has filled it, and then nothing happens.
                if (isIpAddress && clientScanner.knownIps != null && clientScanner.knownIps.contains(keyValue)) {
                    Intent intent = new Intent();
                    intent.putExtra("event", 10030);
                    EventBus.getDefault().post(intent);

                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                    final View floatView = inflater.inflate(R.layout.layout_alert_accessibility_service_off, null);
                    // TYPE_ACCESSIBILITY_OVERLAY on Android O and later lets an accessibility
                    // service draw over apps; older versions use TYPE_PHONE.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    // Offsets are measured from the top-left corner. Example: on a 1080×2340
                    // screen, x = 1080 and y = 780.
                    params.x = AppUtils.getScreenWidth(getApplicationContext());
                    params.y = AppUtils.getScreenHeight(getApplicationContext()) / 3;
                    final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    wm.addView(floatView, params);
                    floatView.setFocusable(true);

                    // A new overlay is added for each matching event, and each OK button removes
                    // only its own view.
                    floatView.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            floatView.setVisibility(View.GONE);
                            wm.removeView(floatView);
                        }
                    });
                }
            }
        }
    }


    @Override
    public void onInterrupt() {

    }

    /**
     * Callback for when a service has been connected.
     * <p>
     * You can use this method for any one-time initialization inside your
     * service.
     */
    @Override
    public void onServiceConnected() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // All event types are requested, but onAccessibilityEvent acts only on text events. A 100
        // ms notification timeout limits how often events of the same type are delivered.
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.notificationTimeout = 100;
        setServiceInfo(info);
        clientScanner = ClientScanner.getInstance();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Tells ServerService through EventBus to stop without a restart once the accessibility
        // service is turned off.
        Intent intent2 = new Intent();
        intent2.putExtra("event", 10031);
        EventBus.getDefault().post(intent2);
        return super.onUnbind(intent);
    }
}
