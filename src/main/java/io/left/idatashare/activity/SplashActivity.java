/*
 * Decides where the app goes on launch. It first passes any "tph" launch extra to PurchaseHandler,
 * then routes: no stored web token leads to sign-in, a stored URL to BlockerActivity, a running
 * ServerService or ClientService straight to NavigationActivity with a mode extra, and otherwise
 * to NavigationActivity. Except in the running-service case, the move happens after a two-second
 * delay and only if the terms were accepted; otherwise a terms dialog is shown whose accept button
 * leads to sign-in.
 */
package io.left.idatashare.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import io.base.lib.core.util.HandlerUtils;
import io.base.lib.ui.activity.BaseActivity;
import io.left.idatashare.R;
import io.left.idatashare.activity.onboarding.SignInActivity;
import io.left.idatashare.app.service.PurchaseHandler;
import io.left.idatashare.services.ClientService;
import io.left.idatashare.services.ServerService;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;

public class SplashActivity extends BaseActivity
{
    /**
     * Splash delay in milliseconds before the delayed routing runs.
     */
    private final long DELAY_MILLIS = 2000;

    @Override protected int getLayoutId()
    {
        return R.layout.activity_splash;
    }

    /**
     * Checks only classes[0] and classes[1], so callers must pass at least two; null entries are
     * skipped. The first running service starts NavigationActivity, finishes this activity and
     * returns true; if none is running it returns false.
     */
    private boolean startActiveService(Class<?>... classes)
    {
        boolean isRunning = false;
        for (int i = 0; i < 2; i++)
        {
            Class<?> type = classes[i];
            if (type == null)
            {
                continue;
            }
            if (HandlerUtils.isServiceRunning(this, type))
            {
                // The mode is chosen by comparing simple class names; a running class that is
                // neither service leaves it null.
                String currentMode = null;

                if (ServerService.class.getSimpleName().equalsIgnoreCase(type.getSimpleName()))
                {
                    currentMode = "USER_SERVER_MODE";
                }
                else if (ClientService.class.getSimpleName().equalsIgnoreCase(type.getSimpleName()))
                {
                    currentMode = "USER_CLIENT_MODE";
                }

                Intent toNavigation = new Intent(SplashActivity.this, NavigationActivity.class);
                // The extra's key is NavigationActivity's simple class name.
                toNavigation.putExtra(NavigationActivity.class.getSimpleName(), currentMode);
                startActivity(toNavigation);
                finish();
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    @Override protected void initLayout(boolean fullScreen)
    {
        // The argument is ignored, so the splash is always laid out full screen.
        super.initLayout(true);

        // Records the launch time in a shared static field.
        AppUtils.lastCheckTime = System.currentTimeMillis();
        String token = SettingsStore.getInstance(getApplicationContext()).getWebToken();
        final Class<?> nextActivity;

        Intent tphIntent = getIntent();
        if(tphIntent != null)
        {
            Bundle b = tphIntent.getExtras();
            // Purchase data from the launch intent is handled before routing, so it is processed
            // even when the user is sent to sign-in.
            if(b != null && !TextUtils.isEmpty(b.getString("tph")))
            {
                PurchaseHandler handler = new PurchaseHandler(getApplicationContext());
                handler.handleTphData(b);
            }
        }
        // Order matters: the token check comes before the URL check, so a signed-out user never
        // reaches BlockerActivity even if a URL is stored.
        if (TextUtils.isEmpty(token))
        {
            nextActivity = SignInActivity.class;
        }
        else if (!TextUtils.isEmpty(SettingsStore.getInstance(getApplicationContext()).getUrl()))
        {
            nextActivity = BlockerActivity.class;
        }
        else
        {
            if (startActiveService(ServerService.class, ClientService.class))
            {
                // Returning skips the delayed routing and the terms check, since
                // startActiveService has already started the next screen.
                return;
            }
            else
            {
                nextActivity = NavigationActivity.class;
            }
        }

        // Posted on the main thread after DELAY_MILLIS; nextActivity is captured as a final local.
        HandlerUtils.runOnMainThreadDelayed(new Runnable()
        {
            @Override public void run()
            {
                boolean isAccepted =
                    SettingsStore.getInstance(SplashActivity.this).getTermAcceptance();
                if (isAccepted)
                {
                    Intent intent = new Intent(SplashActivity.this, nextActivity);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    // Without accepted terms the chosen nextActivity is dropped, and accepting
                    // opens SignInActivity instead.
                    final Activity activity = SplashActivity.this;
                    LayoutInflater inflaterTerms =
                        activity.getLayoutInflater();
                    View viewTerms =
                        inflaterTerms.inflate(R.layout.layout_alert_term_of_use, null);

                    final CheckBox agreeCheckbox = (CheckBox) viewTerms
                            .findViewById(R.id.userAgreeCheckbox);
                    final Button getStarted = (Button) viewTerms.findViewById(R.id.btnGetstarted);

                    final AlertDialog.Builder builderTerms = new AlertDialog.Builder(activity);

                    builderTerms.setView(viewTerms);
                    builderTerms.setCancelable(true);

                    final AlertDialog dialog = builderTerms.create();

                    getStarted.setOnClickListener(new View.OnClickListener()
                    {
                        @Override public void onClick(View v)
                        {
                            // An unchecked box keeps the dialog open and shows a toast; a checked
                            // box stores acceptance, so later launches skip this dialog.
                            if (agreeCheckbox.isChecked())
                            {
                                dialog.cancel();

                                SettingsStore.getInstance(activity).setTermAcceptance(true);
                                Intent intent = new Intent(activity, SignInActivity.class);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                            else
                            {
                                Toast.makeText(activity, "Please agree with terms.",
                                    Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // The delay can outlast the activity, and showing a dialog on a finishing
                    // activity would fail, so the dialog is skipped then.
                    if (!activity.isFinishing())
                    {
                        dialog.show();
                    }
                }
            }
        }, DELAY_MILLIS);
    }
}
