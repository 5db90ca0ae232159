/*
 * Hosts a navigation-drawer screen that swaps fragments into one content container, reacts to app
 * events and presenter outputs, and shows a banner ad. initLayout wires the drawer toggle, the
 * menu listener and the profile header from the signed-in Firebase user, then picks the first
 * fragment from the launch intent's extras. currentFragment and currentMenuItem are shared state
 * updated by each navigation path, and onBackPressed and onActivityResult route by
 * currentFragment's runtime class. Two flags set by a DATA_LIMIT_CHECKER presenter output are
 * consumed on the next drawer selection. onResume registers this activity as ApiCallbacks'
 * shareListener and onDestroy clears it.
 */
package io.left.idatashare.activity;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;

import io.base.lib.core.mvp.Item;
import io.base.lib.core.mvp.Presenter;
import io.base.lib.core.util.ViewUtils;
import io.base.lib.ui.activity.BaseActivity;
import io.left.idatashare.R;
import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.app.fragment.ModeSelectActivity;
import io.left.idatashare.app.model.AppEvent;
import io.left.idatashare.model.task.NavigationTask;
import io.left.idatashare.model.task.NavigationRequest;
import io.left.idatashare.model.task.NavigationTaskType;
import io.left.idatashare.services.ClientService;
import io.left.idatashare.services.ServerService;
import io.left.idatashare.services.ServiceManager;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;
import io.left.idatashare.util.NotificationHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Views are looked up only in initLayout, so fields such as navigationMenu, drawerLayout and
 * adView stay null until it has run, and anything that touches them must come after it.
 */
public class NavigationActivity
        extends BaseActivity
        implements ApiCallbacks.ShareListener {

    /**
     * Closed at the end of every drawer selection, whether or not a fragment was swapped.
     */
    DrawerLayout drawerLayout;
    /**
     * Hidden, when not null, just before the delayed finish triggered by event code 10014.
     */
    private ProgressDialog progressDialog;
    /**
     * Last drawer item marked as checked, set either by a drawer selection or by a lookup in
     * showFragment, showPurchaseHistory or the feedback dialog.
     */
    MenuItem currentMenuItem;
    /**
     * Menu of the NavigationView, set in initLayout; showFragment, showPurchaseHistory and
     * onBackPressed look items up in it.
     */
    Menu navigationMenu;
    /**
     * Fragment last placed in flContent; back handling and result forwarding decide by its class.
     */
    Fragment currentFragment;
    private AdView adView;

    /**
     * Copied from task.dataLimitChecked; while true, the next drawer selection of any fragment
     * other than SettingsFragment shows a warning toast and clears it.
     */
    boolean isDataLimitReached = false;
    /**
     * Copied from task.claimedPage; while true and no limit is reached, the next drawer selection
     * posts the status notification and clears it.
     */
    boolean isDataLimitPending = false;

    /**
     * The title and checked item are always the dashboard's. Every caller here passes a
     * ModeSelectActivity.
     */
    private void showFragment(Fragment fragment) {
        // commit() schedules the replace instead of running it at once, so the title and checked
        // item below are set before the new fragment's view exists.
        currentFragment = fragment;
        getFragmentManager().beginTransaction()
                .replace(R.id.flContent, fragment)
                .commit();
        setActionBarTitle(getString(R.string.dashboard));
        // Looking the item up again keeps the drawer's check in step when this is reached from
        // code rather than from a tap.
        currentMenuItem = navigationMenu.findItem(R.id.drawer_dashboard);
        currentMenuItem.setChecked(true);
    }

    /**
     * Created in initLayout and given its ad unit id from string resources.
     */
    private InterstitialAd interstitialAd;

    /**
     * Null events are ignored, and any code other than 10014 and 3 matches no case and does
     * nothing.
     */
    @Override
    public final void onEvent(AppEvent event) {
        if (event == null)
            return;
        switch (event.code) {
            // The ten-second wait (10 * 1000 ms) runs on a new thread so the UI stays responsive;
            // only then is the dialog hidden and the activity finished.
            case 10014: {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.sleepQuietly(10 * 1000);
                        // Hiding the dialog, finish and the transition touch the UI, so they are
                        // posted back from the worker thread; overridePendingTransition has to
                        // follow finish to apply the slide-out.
                        NavigationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null)
                                    progressDialog.hide();
                                finish();
                                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                            }
                        });
                    }
                }).start();
            }
            break;
            // Event code 3 only requests a banner load.
            case 3: {
                showAd();
            }
            break;

        }
    }

    /**
     * Posting through runOnUiThread lets callers on any thread use this; each call builds a new
     * AdRequest and installs a new listener, and the banner becomes visible only once a load
     * succeeds.
     */
    private void showAd(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    @Override
    public final <I extends Item, T extends Presenter.Input, X extends Presenter.Output>
    void attachPresenter(Presenter<I, T, X> presenter) {
        // The base class is given the presenter first; the switch below only adds screen-specific
        // reactions.
        super.attachPresenter(presenter);

        // Only NavigationRequest presenters whose output is a NavigationTaskType are handled. Their
        // data must be a NavigationTask, or the cast below throws ClassCastException.
        if (NavigationRequest.class.isInstance(presenter)
                && NavigationTaskType.class.isInstance(presenter.output)) {
            NavigationTask task = (NavigationTask) presenter.data;
            switch ((NavigationTaskType) presenter.output) {
                // Loads the banner, the same as event code 3.
                case CONTROL_ADD_SEANCE: {
                    showAd();
                }
                break;
                case SERVICE_CONTROL: {
                    // task.serviceControl chooses between starting and stopping the service.
                    boolean isStart = task.serviceControl;
                        Intent intent = getIntent();
                    // Server mode needs an extra keyed by this class's simple name whose value
                    // equals USER_SERVER_MODE ignoring case; for example "user_server_mode" picks
                    // ServerService, while a missing, empty or different value picks
                    // ClientService.
                    boolean isServerEnabled = (intent != null && intent.hasExtra(
                            NavigationActivity.class.getSimpleName()))
                                    ? (!TextUtils.isEmpty(intent.getStringExtra(
                                            NavigationActivity.class.getSimpleName()))
                                       && intent.getStringExtra(NavigationActivity.class.getSimpleName())
                                       .equalsIgnoreCase("USER_SERVER_MODE")) : false;

                    Class serviceClass = isServerEnabled
                                         ? ServerService.class : ClientService.class;
                    if (isStart) {
                        // The start intent carries only IS_USER_TRIGGER; the service class is
                        // passed to ServiceManager separately.
                        Intent startIntent = new Intent();
                        startIntent.putExtra("IS_USER_TRIGGER", true);
                        ServiceManager.getInstance(getApplicationContext())
                                .startService(serviceClass, startIntent);
                    } else {
                        // Nothing is sent when the service is not running; otherwise the request
                        // goes through startService with IS_TO_KILL_SERVICE set rather than
                        // stopService, so stopping depends on how the service handles that extra.
                        if (ServiceManager.getInstance(getApplicationContext())
                                .isServiceRunning(serviceClass)) {
                            Intent stopService = new Intent(this, serviceClass);
                            stopService.putExtra("IS_TO_KILL_SERVICE", true);
                            startService(stopService);
                        }
                    }

                }
                break;

                case FORCE_TO_DISCOVER: {
                    // If instantiation fails the error is printed and the current fragment stays
                    // in place.
                    try {
                        Fragment fragment = ModeSelectActivity.class.newInstance();
                        showFragment(fragment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case CLAIM_TO_PURCACE_PAGE: {
                    // Opens purchase history with the revenue-claim argument set, as
                    // showPurchaseHistory does for every caller.
                    try {
                        Fragment fragment = PurchaseHistoryFragment.class.newInstance();
                        showPurchaseHistory(fragment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case DATA_LIMIT_CHECKER:
                    // Only the flags are stored here; they take effect on the next drawer
                    // selection.
                    isDataLimitReached = task.dataLimitChecked;
                    isDataLimitPending = task.claimedPage;
                    break;

            }
        }

    }

    /**
     * EXTRA_FROM_REVENUE_CLAIM is set to true for every caller, including the push-message path in
     * initLayout. Arguments are set before the transaction is committed, since a fragment's
     * arguments cannot be changed once it has been added and its state saved.
     */
    private void showPurchaseHistory(Fragment fragment) {
        currentFragment = fragment;
        Bundle args = new Bundle();
        args.putBoolean(PurchaseHistoryFragment.EXTRA_FROM_REVENUE_CLAIM, true);
        fragment.setArguments(args);

        getFragmentManager().beginTransaction()
                .replace(R.id.flContent, fragment)
                .commit();
        setActionBarTitle(getString(R.string.my_purchase_history));
        currentMenuItem = navigationMenu.findItem(R.id.item_my_purchase_history);
        currentMenuItem.setChecked(true);
    }

    @Override
    protected final int getLayoutId() {
        // Layout given to BaseActivity; initLayout looks up drawer_layout, nvView, flContent's
        // host and adView in it, so it has to provide those ids.
        return R.layout.activity_navigation;
    }

    @Override
    protected final int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected final void initLayout(boolean fullScreen) {
        // Runs first so the content view and toolbar exist before the lookups below.
        super.initLayout(fullScreen);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer button to the layout and hides the soft keyboard
        // whenever the drawer opens.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
                ViewUtils.findToolbar(this, getToolbarId()), R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                AppUtils.hideKeyboard(NavigationActivity.this);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(toggle);
        // Sync the toggle indicator with the current drawer state
        toggle.syncState();

        NavigationView nvDrawer = (NavigationView) findViewById(R.id.nvView);
        // Kept so later navigation can find and check items by id.
        navigationMenu = nvDrawer.getMenu();

        nvDrawer.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Recorded for any selection, even feedback when it only opens the terms
                        // dialog.
                        currentMenuItem = menuItem;
                        // A null fragmentClass after the switch skips the shared swap below; that
                        // happens for ids with no case and for feedback before the terms are
                        // agreed.
                        Class fragmentClass = null;
                        String title = "";

                        switch (menuItem.getItemId()) {
                            case R.id.drawer_dashboard: {
                                fragmentClass = ModeSelectActivity.class;
                                title = getString(R.string.dashboard);
                            }
                            break;
                            case R.id.drawer_settings: {
                                fragmentClass = SettingsFragment.class;
                                title = getString(R.string.setting);
                            }
                            break;
                            case R.id.drawer_contact: {
                                fragmentClass = AboutFragment.class;
                                title = getString(R.string.about);
                            }
                            break;
                            case R.id.drawer_revenue: {
                                fragmentClass = RevenueFragment.class;
                                title = getString(R.string.my_earnings);
                            }
                            break;
                            case R.id.item_my_purchase_history: {
                                fragmentClass = PurchaseHistoryFragment.class;
                                title = getString(R.string.my_purchase_history);
                            }
                            break;
                            case R.id.drawer_feedback: {
                                // getInstance is called only for its effect, before the static
                                // prefs field is read.
                                SettingsStore.getInstance(NavigationActivity.this);
                                boolean isAgreeForTerms = SettingsStore.prefs.getBoolean(
                                        "setting_user_terms_condition_feedback", false);

                                // Without prior agreement a non-cancelable dialog is shown and
                                // fragmentClass stays null, so the dialog's own buttons do the
                                // fragment swap later while the drawer still closes now.
                                if (!isAgreeForTerms) {
                                    LayoutInflater li = getLayoutInflater();
                                    final View dialogView = li.inflate(R.layout.dialog_feedback, null);

                                    final CheckBox checkBox = (CheckBox) dialogView.findViewById(
                                            R.id.check_i_agree);
                                    final TextView nextBtn = (TextView) dialogView.findViewById(
                                            R.id.tvNext);
                                    final ImageView cancelBtn = (ImageView) dialogView.findViewById(
                                            R.id.crossBtn);
                                    nextBtn.setEnabled(true);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(NavigationActivity.this);
                                    builder.setView(dialogView);
                                    builder.setCancelable(false);
                                    final AlertDialog alertDialog = builder.create();
                                    alertDialog.getWindow().setBackgroundDrawable(
                                            new ColorDrawable(Color.TRANSPARENT));

                                    nextBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Proceeds only when the checkbox is ticked; otherwise
                                            // a toast asks for agreement and the dialog stays
                                            // open.
                                            if (checkBox.isChecked()) {
                                                alertDialog.dismiss();
                                                nextBtn.setEnabled(false);

                                                // The agreement is written with commit(), which
                                                // stores it synchronously, so later feedback
                                                // selections take the direct path that sets
                                                // fragmentClass.
                                                SettingsStore.getInstance(NavigationActivity.this);
                                                SettingsStore.editor.putBoolean(
                                                        "setting_user_terms_condition_feedback", true);
                                                SettingsStore.editor.commit();

                                                Fragment fragment = null;
                                                try {
                                                    fragment = FeedbackFragment.class.newInstance();
                                                    currentFragment = fragment;

                                                    getFragmentManager().beginTransaction()
                                                            .replace(R.id.flContent, fragment)
                                                            .commit();
                                                    setActionBarTitle(getString(R.string.feedback));
                                                    // The check is set here because this swap happens
                                                    // after the drawer listener has already returned.
                                                    currentMenuItem = navigationMenu.findItem(
                                                            R.id.drawer_feedback);
                                                    currentMenuItem.setChecked(true);
                                                } catch (InstantiationException e) {
                                                    e.printStackTrace();
                                                } catch (IllegalAccessException e) {
                                                    e.printStackTrace();
                                                }

                                            } else
                                                Toast.makeText(getApplicationContext(),
                                                        "Please agree with terms.",
                                                        Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    // Cancelling goes back to the dashboard so the content and
                                    // checked item do not stay on the feedback entry.
                                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertDialog.dismiss();

                                            try {
                                                Fragment fragment = ModeSelectActivity.class.newInstance();
                                                showFragment(fragment);
                                            } catch (InstantiationException e) {
                                                e.printStackTrace();
                                            } catch (IllegalAccessException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    alertDialog.show();
                                } else {
                                    fragmentClass = FeedbackFragment.class;
                                    title = getString(R.string.feedback);
                                }
                            }
                            break;

                        }
                        if (fragmentClass != null) {
                            try {
                                // If instantiation fails, currentFragment keeps its previous
                                // value, and that fragment is what the transaction below then
                                // uses.
                                currentFragment = (Fragment) fragmentClass.newInstance();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Insert the fragment by replacing any existing fragment
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.flContent, currentFragment)
                                    .commit();

                            // Highlight the selected item
                            menuItem.setChecked(true);
                            // Set action bar title
                            setActionBarTitle(title);
                            // Checked before the limit flag: when both flags are true the
                            // notification is skipped and isDataLimitPending stays true, the toast
                            // shows and isDataLimitReached is cleared, so the notification appears
                            // on the following selection.
                            if (isDataLimitPending && !isDataLimitReached) {
                                NotificationHelper.getInstance(NavigationActivity.this)
                                        .showStatusNotification();
                                isDataLimitPending = false;
                            }
                            // Selecting Settings leaves isDataLimitReached set, so the warning
                            // shows on the next selection of any other fragment.
                            if (isDataLimitReached
                                    && !SettingsFragment.class.getName().equalsIgnoreCase(
                                    fragmentClass.getName())) {
                                String msg = NavigationActivity.this.getResources()
                                        .getString(R.string.data_limit_warning);
                                // The toast is shown only on the main looper; otherwise it is
                                // skipped, though the flag below is still cleared.
                                if (NavigationActivity.this != null
                                    && Looper.myLooper() == Looper.getMainLooper()) {//if not on main thread, do not show any toast
                                    Toast.makeText(NavigationActivity.this,
                                            msg,
                                            Toast.LENGTH_SHORT).show();
                                }
                                isDataLimitReached = false;
                            }
                        }
                        // Close the navigation drawer
                        drawerLayout.closeDrawers();
                        // Returning true tells NavigationView the selection was handled.
                        return true;
                    }
                }
        );

        // The header is inflated here, so the logo, name and profile views come from this new
        // header view.
        View header = nvDrawer.inflateHeaderView(R.layout.nav_header);
        header.findViewById(R.id.head_layout);
        final ImageView IvLogo = (ImageView) header.findViewById(R.id.ivLogo);
        final TextView name = (TextView) header.findViewById(R.id.name);
        final ImageView profileImage = (ImageView) header.findViewById(R.id.profile_image);
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        Uri profilePictureUri = null;
        FirebaseUser user = mAuth.getCurrentUser();
        // The logo is swapped for the profile view and name only when a user is present and its
        // display name is non-null.
        if (user != null) {
            profilePictureUri = user.getPhotoUrl();
            if (user.getDisplayName() != null) {
                IvLogo.setVisibility(View.GONE);
                profileImage.setVisibility(View.VISIBLE);
                name.setVisibility(View.VISIBLE);
                name.setText(user.getDisplayName());
            }
        }
        // The photo is loaded only when a signed-in user has one; otherwise profileImage keeps its
        // layout content.
        if (profilePictureUri != null) {
            Glide.with(this).load(profilePictureUri).asBitmap().into(profileImage);
        }

        // Looked up here so showAd and the lifecycle methods can reach it; until this runs those
        // paths see null.
        adView = (AdView) findViewById(R.id.adView);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));

        // Both flags default to false when the extras are missing.
        Intent intent = getIntent();
        boolean isFromPushMessage =
                intent.getBooleanExtra("is_push_message",
                        false);
        boolean isFromAppBar = intent.getBooleanExtra("is_data_showing_message",
                false);
        if (isFromAppBar) {
            // Redirects to the screen matching the active service; a null service class makes
            // isAssignableFrom throw NullPointerException, which the catch prints, so nothing is
            // started.
            Class serviceClass = ServiceManager.getInstance(this).getActiveService();
            try {
                if (ServerService.class.isAssignableFrom(serviceClass)) {
                    intent = new Intent(getApplicationContext(), ServerActivity.class);
                } else if (ClientService.class.isAssignableFrom(serviceClass)) {
                    intent = new Intent(getApplicationContext(), ClientActivity.class);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // This runs after any redirect above, so the activity still places its own first fragment:
        // purchase history for a push message, otherwise the dashboard.
        if (isFromPushMessage) {
            try {
                intent.removeExtra("is_push_message");
                Fragment fragment = PurchaseHistoryFragment.class.newInstance();
                showPurchaseHistory(fragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Fragment fragment = ModeSelectActivity.class.newInstance();
                showFragment(fragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FirebaseInstanceId.getInstance().getToken();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are forwarded only while a FeedbackFragment or ModeSelectActivity is current;
        // other fragments do not receive them from here.
        if (currentFragment instanceof FeedbackFragment
            || currentFragment instanceof ModeSelectActivity) {
            currentFragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Weak references keep replaced fragments from being held alive by this list; entries are not
     * removed, and cleared ones are skipped when the list is read.
     */
    List<WeakReference<Fragment>> attachedFragments = new ArrayList<>();

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment != null) {
            attachedFragments.add(new WeakReference<>(fragment));
        }
    }

    @Override
    public void onBackPressed() {
        // Looked up in advance for the branches that return to the dashboard.
        MenuItem item = navigationMenu.findItem(R.id.drawer_dashboard);
        Fragment fragment = null;

        // From the dashboard, or from any fragment not listed below, back finishes the activity
        // with the slide-out animation.
        if (currentFragment instanceof ModeSelectActivity) {
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        } else if (currentFragment instanceof SettingsFragment) {
            try {
                fragment = ModeSelectActivity.class.newInstance();
                currentFragment = fragment;
                item.setChecked(true);
                fragment = ModeSelectActivity.class.newInstance();
                showFragment(fragment);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else if (currentFragment instanceof RevenueFragment) {
            try {
                fragment = ModeSelectActivity.class.newInstance();
                currentFragment = fragment;
                item.setChecked(true);
                fragment = ModeSelectActivity.class.newInstance();
                showFragment(fragment);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else if (currentFragment instanceof AboutFragment) {
            try {
                fragment = ModeSelectActivity.class.newInstance();
                currentFragment = fragment;
                item.setChecked(true);
                fragment = ModeSelectActivity.class.newInstance();
                showFragment(fragment);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else if (currentFragment instanceof FeedbackFragment) {
            try {
                fragment = ModeSelectActivity.class.newInstance();
                currentFragment = fragment;
                item.setChecked(true);
                fragment = ModeSelectActivity.class.newInstance();
                showFragment(fragment);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else if (currentFragment instanceof PurchaseHistoryFragment) {
            try {
                fragment = ModeSelectActivity.class.newInstance();
                currentFragment = fragment;
                item.setChecked(true);
                fragment = ModeSelectActivity.class.newInstance();
                showFragment(fragment);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }

    }

    @Override
    public void onDestroy() {
        // The banner is released before super.onDestroy.
        if (adView != null)
            adView.destroy();
        // The shared listener lets go of this activity, unless a newer screen has taken its place.
        if (ApiCallbacks.getInstance().shareListener == this) {
            ApiCallbacks.getInstance().shareListener = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner is paused before the base class pauses.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Visible fragments are gathered first and called afterwards; for example, a fragment that
        // was replaced and is no longer visible, or one already collected, is left out.
        List<Fragment> fragments = new ArrayList<>();
        for (WeakReference<Fragment> weakRef : attachedFragments) {
            Fragment fragment = weakRef.get();
            if (fragment != null && fragment.isVisible()) {
                fragments.add(fragment);
            }
        }
        for (Fragment fragment : fragments) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume, which is what the identity check in onDestroy compares against.
        ApiCallbacks.getInstance().shareListener = this;
        // A new banner request is made on each resume, before the view is resumed.
        showAd();
        if (adView != null)
            adView.resume();
    }

}
