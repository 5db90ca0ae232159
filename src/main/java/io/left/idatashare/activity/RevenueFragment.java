/*
 * Uploads locally stored, not yet sent data usage and then shows the user's earnings page in a
 * WebView. onActivityReady creates the DAO, loader, settings, handler and ad. When online, it
 * turns every stored record into a JSON array and sends it through ConsumerListLoader. The
 * onConsumersLoaded callback reconciles each record with the database before scheduleWebLoad posts
 * the page load, and an empty store skips straight to the load. The WebViewClient watches
 * navigations to open the claim screen, show an interstitial ad and switch the action bar title,
 * while onStop, onDestroyView and onDestroy cancel a load that has not yet run.
 */
package io.left.idatashare.activity;

import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import io.base.lib.core.util.HandlerUtils;
import io.base.lib.core.util.Logger;
import io.base.lib.core.util.ViewUtils;
import io.base.lib.ui.fragment.BaseFragment;
import io.left.idatashare.R;
import io.left.idatashare.app.ConsumerListLoader;
import io.left.idatashare.app.database.UserDao;
import io.left.idatashare.model.UsageStats;
import io.left.idatashare.model.task.NavigationTask;
import io.left.idatashare.model.task.NavigationRequest;
import io.left.idatashare.model.task.NavigationTaskType;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RevenueFragment
extends BaseFragment
implements ConsumerListLoader.ConsumerListListener
{
    /**
     * Sends the usage array and reports back through onConsumersLoaded, because this fragment
     * registers itself as its listener.
     */
    private ConsumerListLoader consumerListLoader;

    /**
     * Rebuilt each time the page navigates to the fixed claim address, then passed to
     * activityListener.
     */
    NavigationTask taskOptions = null;
    NavigationRequest taskRequest = null;
    private SettingsStore session;
    /**
     * Created in onActivityReady; scheduleWebLoad posts to it, so the WebView is set up in a later
     * message rather than inside the caller.
     */
    private Handler handler;
    /**
     * Kept so that onStop, onDestroyView and onDestroy can remove the load while it is still
     * queued.
     */
    Runnable loadRunnable;
    private UserDao usageStore;

    /**
     * Created with the application context in onActivityReady; an ad is requested only on a claim
     * navigation when AppUtils.isUpdateDue() is true.
     */
    InterstitialAd adInterstitial;

    /**
     * Null until the posted load runs and finds the view; destroyed in onDestroyView and
     * onDestroy.
     */
    WebView revenueWeb;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_revenue;
    }

    @Override
    public void onConsumersLoaded(ArrayList<UsageStats> usageStatses) {
        for (UsageStats usageStats : usageStatses) {
            // Reads the sent amount before it is overwritten below, so these two steps cannot
            // swap.
            usageStats.dataUsed = usageStats.dataUsed + usageStats.unsentUsedData;

            String selectionClause = "SELECT * FROM user WHERE user_account_id = ? ORDER BY user_id DESC LIMIT 1";

            // The account id binds the single placeholder; the descending order and the limit pick
            // the newest row for that account.
            UsageStats storedUsage = usageStore.queryUser(selectionClause, new String[]{String.valueOf(usageStats.userAccountId)});
            usageStats.unsentUsedData = storedUsage.unsentUsedData - usageStats.unsentUsedData;
            usageStore.updateUser(usageStats);
        }

        scheduleWebLoad();
    }

    @Override
    protected void onActivityReady() {
        super.onActivityReady();

        setActionBarTitle(getString(R.string.my_earnings));

        adInterstitial = new InterstitialAd(getActivity().getApplicationContext());
        adInterstitial.setAdUnitId(getString(R.string.interstitial_full_screen));

        usageStore = new UserDao(getActivity());
        consumerListLoader = new ConsumerListLoader(getActivity());
        session = SettingsStore.getInstance(getActivity());
        // Registered before any upload starts, so the result reaches onConsumersLoaded.
        consumerListLoader.setConsumerListListener(this);
        handler = new Handler();

        if (AppUtils.isNetworkAvailable(getActivity())) {
            showProgress(true);

            ArrayList<UsageStats> usageStatses = usageStore.getAllUsers();
            // With no stored records there is nothing to send, so the page loads at once.
            if (usageStatses.size() > 0) {
                JSONArray usages = buildUsageJson(usageStatses);
                if (usages != null) {
                    consumerListLoader.sendConsumerUsage(usages, usageStatses);
                }
            } else {
                scheduleWebLoad();
            }
        } else {
            // Offline, nothing is sent and the page is never loaded; the error text and a long
            // toast replace the progress views.
            showProgress(false);
            ViewUtils.findView(getActivity(), R.id.progress_error_text).setVisibility(View.VISIBLE);
            ViewUtils.findTextView(getActivity(), R.id.progress_error_text).setText(getString(R.string.connection_error));
            Toast.makeText(getActivity(),
                    getString(R.string.connection_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defers WebView setup to a handler message. The view is looked up when the message runs, and
     * if it is absent nothing is loaded.
     */
    private void scheduleWebLoad() {
        loadRunnable = new Runnable() {
            @Override
            public void run() {
                revenueWeb = (WebView) ViewUtils.findView(getActivity(), R.id.revenue_web);
                if (revenueWeb != null) {
                    revenueWeb.getSettings().setJavaScriptEnabled(true);
                    revenueWeb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                    revenueWeb.setVerticalScrollBarEnabled(true);
                    revenueWeb.setHorizontalScrollBarEnabled(true);
                    revenueWeb.setScrollContainer(true);
                    revenueWeb.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            showProgress(false);
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            revenueWeb.setVisibility(View.GONE);
                            ViewUtils.findView(getActivity(), R.id.progress_error_text).setVisibility(View.VISIBLE);
                            Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            String url_claim = getString(R.string.server_url) + "claim_order";
                            String url_daily_earnings = getString(R.string.server_url) + "users/earnings";
                            // the page requests the claim screen by navigating to this fixed address
                            if (url.equals("https://www.test.com/")) {
                                if (activityListener != null) {
                                    taskRequest = new NavigationRequest();
                                    taskRequest.context = getContext();
                                    taskRequest.output = NavigationTaskType.CLAIM_TO_PURCACE_PAGE;
                                    taskOptions = new NavigationTask();
                                    taskOptions.claimedPage = true;
                                    taskRequest.data = taskOptions;
                                    activityListener.attachPresenter(taskRequest);
                                }
                                return true;
                            } else if (url.contains(url_claim)) {
                                // The ad is loaded on the main thread and shown from onAdLoaded
                                // once isLoaded confirms it; the title change below happens
                                // whether or not an ad is due.
                                boolean isAdDue = AppUtils.isUpdateDue();
                                if (isAdDue) {
                                    HandlerUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AdRequest adRequest = new AdRequest.Builder().build();
                                            adInterstitial.loadAd(adRequest);
                                            adInterstitial.setAdListener(new AdListener() {
                                                @Override
                                                public void onAdLoaded() {
                                                    if (adInterstitial.isLoaded()) {
                                                        adInterstitial.show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                                setActionBarTitle(getString(R.string.product_details));
                            } else if (url.contains(url_daily_earnings)) {
                                setActionBarTitle(getString(R.string.my_earnings));
                            }

                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    });

                    String webToken = session.getWebToken();
                    String userId = session.getUserId();
                    // User id and web token go into the query string exactly as stored, without
                    // encoding.
                    String earningsUrl = getString(R.string.server_url) + "users/earnings?user_id=" + userId + "&web_token=" + webToken;
                    Logger.flush();
                    revenueWeb.loadUrl(earningsUrl);
                }
            }
        };
        handler.post(loadRunnable);
    }

    /**
     * Builds one entry per record, with "user_id" taken from userAccountId and "data" set to
     * unsentUsedData in bytes converted to megabytes with two decimals. For example, 1572864 gives
     * "1.50". Returns null only for a null list. A JSONException leaves the entries built so far.
     */
    private static JSONArray buildUsageJson(ArrayList<UsageStats> usageStatses) {

        if (usageStatses == null)
            return null;

        JSONArray body = new JSONArray();
        try {
            for (UsageStats usageStats : usageStatses) {
                JSONObject usage = new JSONObject();
                usage.put("user_id", usageStats.userAccountId);
                // Casting to double before dividing keeps the fraction: 524288 bytes gives 0.5,
                // which is formatted as "0.50".
                double usedData = (double) usageStats.unsentUsedData / 1024 / 1024;
                // The pattern keeps a leading zero and exactly two decimals; DecimalFormat built
                // this way uses the default locale's decimal separator.
                DecimalFormat df = new DecimalFormat("0.00");
                usage.put("data", df.format(usedData));

                body.put(usage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Shows or hides the progress text and bar together; showing them also hides an error text
     * left from an earlier failure.
     */
    private void showProgress(boolean shouldShow) {
        int visibility = shouldShow ? View.VISIBLE : View.GONE;

        ViewUtils.findView(getActivity(), R.id.progress_text).setVisibility(visibility);
        ViewUtils.findView(getActivity(), R.id.progressBar).setVisibility(visibility);

        if (shouldShow) {
            int visibility_error = ViewUtils.findView(getActivity(), R.id.progress_error_text).getVisibility();
            if (visibility_error == View.VISIBLE)
                ViewUtils.findView(getActivity(), R.id.progress_error_text).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (revenueWeb != null) {
            revenueWeb.destroy();
        }
        if (loadRunnable != null) {
            handler.removeCallbacks(loadRunnable);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (revenueWeb != null) {
            revenueWeb.destroy();
        }
        if (loadRunnable != null) {
            handler.removeCallbacks(loadRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (loadRunnable != null) {
            handler.removeCallbacks(loadRunnable);
        }
    }
}
