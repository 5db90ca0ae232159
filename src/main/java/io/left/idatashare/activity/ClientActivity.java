package io.left.idatashare.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.base.lib.ui.activity.BaseActivity;
import io.left.idatashare.R;
import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.app.model.AppEvent;
import io.left.idatashare.services.ClientService;
import io.left.idatashare.services.ServiceManager;
import io.left.idatashare.util.AppUtils;

/**
 * The consumer screen, counterpart of ServerActivity: opening it starts ClientService as a
 * user-triggered start, the hub's events show what the service reports, and the stop button ends
 * the service.
 */
public class ClientActivity extends BaseActivity implements ApiCallbacks.ShareListener {

    /**
     * Shown by the service's 1006 (stopped); a limit that ran out sets its own reason first.
     */
    private int stopReason = R.string.client_stopped;

    private void setStatus(int resId) {
        ((TextView) findViewById(R.id.client_status)).setText(resId);
    }

    /**
     * Data used is the session's bytes; data left is the limit the sharer reported minus them.
     */
    private void showData() {
        long used = ApiCallbacks.getSessionBytes();
        ((TextView) findViewById(R.id.client_data_used))
                .setText(getString(R.string.client_data_used, AppUtils.formatBytes(used)));
        AppEvent limits = ApiCallbacks.appEvent;
        if (limits != null) {
            ((TextView) findViewById(R.id.client_data_left)).setText(getString(
                    R.string.client_data_left, AppUtils.formatBytes(Math.max(0L, limits.dataLimit - used))));
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_client;
    }

    @Override
    protected final void initLayout(boolean fullScreen) {
        super.initLayout(fullScreen);
        findViewById(R.id.client_stop_button).setOnClickListener(this);
        ApiCallbacks.getInstance().shareListener = this;
        showData();

        // Started like NavigationActivity's SERVICE_CONTROL branch: through ServiceManager and
        // flagged as user-triggered. A running service is left as it is.
        Intent startIntent = new Intent();
        startIntent.putExtra("IS_USER_TRIGGER", true);
        ServiceManager.getInstance(getApplicationContext()).startService(ClientService.class, startIntent);
    }

    @Override
    public final void onEvent(final AppEvent event) {
        if (event == null) {
            return;
        }
        // The hub calls on the service's thread; the views are changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event.code) {
                    case 10015:
                    case 23:
                        setStatus(R.string.client_searching);
                        break;
                    case 1:
                        setStatus(R.string.client_joined);
                        break;
                    case 3:
                        setStatus(R.string.client_connected);
                        break;
                    case 2:
                        setStatus(R.string.client_ended_by_sharer);
                        break;
                    case 21:
                        setStatus(R.string.client_wifi_off);
                        break;
                    case 22:
                        setStatus(R.string.client_disconnected);
                        break;
                    case 10000:
                    case 10018:
                        showData();
                        break;
                    case 10019:
                        stopReason = R.string.client_time_up;
                        setStatus(stopReason);
                        break;
                    case 10020:
                        stopReason = R.string.client_data_out;
                        setStatus(stopReason);
                        break;
                    case 1006:
                        setStatus(stopReason);
                        stopReason = R.string.client_stopped;
                        break;
                }
            }
        });
    }

    /**
     * Stops the service the way the app stops it: a start carrying IS_TO_KILL_SERVICE, sent only
     * while it runs.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.client_stop_button
                && ServiceManager.getInstance(getApplicationContext()).isServiceRunning(ClientService.class)) {
            Intent stopService = new Intent(this, ClientService.class);
            stopService.putExtra("IS_TO_KILL_SERVICE", true);
            startService(stopService);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back leads to the navigation screen, as from ServerActivity.
        startActivity(new Intent(ClientActivity.this, NavigationActivity.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (ApiCallbacks.getInstance().shareListener == this) {
            ApiCallbacks.getInstance().shareListener = null;
        }
        super.onDestroy();
    }
}
