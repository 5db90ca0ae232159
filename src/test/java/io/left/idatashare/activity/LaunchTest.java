/*
 * Covers two launches of SplashActivity. On a first launch, with no terms accepted, a terms dialog
 * appears, and Get started leads to SignInActivity only once the box is ticked; that click also
 * records the acceptance in SettingsStore. On a later launch, with terms accepted, a web token
 * stored and ClientService reported running, the splash goes straight to NavigationActivity in
 * client mode and finishes itself.
 */
package io.left.idatashare.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.left.idatashare.R;
import io.left.idatashare.SharerFixture;
import io.left.idatashare.activity.onboarding.SignInActivity;
import io.left.idatashare.services.ClientService;
import io.left.idatashare.settings.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchShowsTermsAndOnlyTheTickedBoxLeadsToSignIn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The dialog is looked for only after the looper's clock has been moved on 3 s, so
        // anything the splash posts with a shorter delay has run by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());

        terms.findViewById(R.id.btnGetstarted).performClick();
        assertEquals("Please agree with terms.", ShadowToast.getTextOfLatestToast());
        // No started activity means the unticked click did not leave the splash screen.
        assertNull(shadowOf(splash).getNextStartedActivity());

        ((CheckBox) terms.findViewById(R.id.userAgreeCheckbox)).setChecked(true);
        terms.findViewById(R.id.btnGetstarted).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SettingsStore.getInstance(splash).getTermAcceptance());
    }

    @Test
    public void laterLaunchWithARunningServiceOpensNavigationInItsMode() {
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setTermAcceptance(true);
        SettingsStore.setWebToken("stored-web-token");
        SharerFixture.running(ClientService.class);

        // There is no idle here, so the navigation intent must already be started during setup
        // itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        // The mode travels as a string extra keyed by NavigationActivity's simple class name.
        assertEquals("USER_CLIENT_MODE", next.getStringExtra(NavigationActivity.class.getSimpleName()));
        assertTrue(splash.isFinishing());
    }
}
