/*
 * Shows the user's purchase list in a RecyclerView, fetching it from the server when online and
 * falling back to a local PurchaseDao cache when offline. The online path posts user_id and
 * web_token to users/purchases, parses the reply with MessageParser, stores non-empty results in
 * the cache, and shows either the list or an empty-state text, with the progress bar covering the
 * request. Loading starts in onActivityCreated once the inflated view exists, while onPause and
 * onResume drive the banner ad found on the activity.
 */
package io.left.idatashare.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.base.lib.core.util.ViewUtils;
import io.base.lib.ui.fragment.BaseFragment;
import io.left.idatashare.R;
import io.left.idatashare.activity.adapter.PurchaseAdapter;
import io.left.idatashare.app.database.PurchaseDao;
import io.left.idatashare.app.model.PurchaseItem;
import io.left.idatashare.application.App;
import io.left.idatashare.net.message.MessageParser;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;
import io.left.idatashare.util.NotificationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseHistoryFragment extends BaseFragment
{
    /**
     * Argument key read in onActivityCreated; when there are no arguments or the key is absent,
     * fromRevenueClaim stays false.
     */
    public static String EXTRA_FROM_REVENUE_CLAIM = "from_revenew_claim_data";

    RecyclerView   recyclerView;
    TextView       emptyText;


    /**
     * Tag passed along with the purchases request to the app's shared queue.
     */
    private String                 requestTag       = "jobj_req";
    /**
     * Reassigned by each path: an empty list before the request, then the parser result (possibly
     * null), or the cached list when offline.
     */
    List<PurchaseItem> purchaseItems;
    AdView         adView;

    private boolean fromRevenueClaim;

    /**
     * Switches between VISIBLE and GONE, so a hidden bar takes no layout space; the bar is found
     * through the activity.
     */
    private void showProgress(boolean isShow)
    {
        int progress = isShow ? View.VISIBLE : View.GONE;
        ViewUtils.findView(getActivity(), R.id.progressBar).setVisibility(progress);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        final View v = getView();

        // Null when onCreateView returned no view; then nothing is loaded.
        if (v != null)
        {
            // The ad view is found through the activity, while the list views come from this
            // fragment's own view.
            adView = (AdView) ViewUtils.findView(getActivity(), R.id.adView);
            recyclerView = (RecyclerView) v.findViewById(R.id.recycler_purchase_list);
            emptyText = (TextView) v.findViewById(R.id.tvNoItemYet);

            Bundle bundle = getArguments();
            if (bundle != null)
            {
                fromRevenueClaim = bundle.getBoolean(EXTRA_FROM_REVENUE_CLAIM, false);
            }
            // Connectivity picks the source: the server when online, the cache otherwise; only the
            // server path shows the progress bar.
            if (AppUtils.isNetworkAvailable(getActivity()))
            {
                showProgress(true);
                purchaseItems = new ArrayList<>();
                String url = getString(R.string.server_url)+"users/purchases";

                StringRequest purchasesRequest =
                    new StringRequest(Request.Method.POST, url, new Response.Listener()
                    {
                        @Override
                        public void onResponse(Object s)
                        {
                            // As in the error listener, a detached fragment does nothing.
                            if (getActivity() == null)
                                return;
                            String jsonString = (String) s;
                            // The parser result decides the screen: null reveals the empty text as
                            // it stands, an empty list shows the "no item yet" text, and any items
                            // are cached and listed.
                            purchaseItems = MessageParser.parsePurchaseList(jsonString);

                            if (purchaseItems != null)
                            {
                                if (purchaseItems.size() > 0)
                                {
                                    // Storing the fetched items lets the offline branch show them
                                    // later through getPurchases.
                                    PurchaseDao dao = new PurchaseDao(getActivity());
                                    dao.insert(purchaseItems);
                                    emptyText.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    PurchaseAdapter adapter = new PurchaseAdapter(getActivity());
                                    adapter.addItems(purchaseItems);
                                    recyclerView.setHasFixedSize(true);
                                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                                    recyclerView.setAdapter(adapter);

                                    // Clears the active notification with id 100 once purchases
                                    // are on screen.
                                    NotificationHelper.cancelActiveNotification(getActivity(), 100);

                                }
                                else
                                {
                                    recyclerView.setVisibility(View.GONE);
                                    emptyText.setVisibility(View.VISIBLE);
                                    emptyText.setText(getResources().getString(R.string.no_item_yet));

                                }
                            }
                            else
                            {
                                // A null result only reveals the empty text; the recycler's
                                // visibility and the text's content are left unchanged.
                                emptyText.setVisibility(View.VISIBLE);
                            }
                            // Runs after each branch above, so the progress bar is hidden after
                            // every response handled while the fragment is attached.
                            showProgress(false);
                        }
                    },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError volleyError)
                            {
                                if(getActivity() != null) {
                                    // As in the success path, the progress bar is hidden only
                                    // while the fragment is still attached.
                                    volleyError.printStackTrace();
                                    Toast.makeText(App.getAppContext(getActivity().getApplicationContext()), "No data found from server", Toast.LENGTH_SHORT).show();
                                    showProgress(false);
                                }
                            }
                        })
                {
                    // Credentials are sent only when both are stored; if either is null the POST
                    // goes out with an empty body.
                    @Override
                    public Map<String, String> getParams()
                    {
                        String userId = SettingsStore.getInstance(getActivity()).getUserId();
                        String webToken = SettingsStore.getInstance(getActivity()).getWebToken();
                        Map<String, String> params = new HashMap<>();

                        if(userId != null && webToken != null)
                        {
                            params.put("user_id", userId);
                            params.put("web_token", webToken);
                        }
                        return params;
                    }
                };

                App.getInstance().addToRequestQueue(purchasesRequest, requestTag);
            }
            else
            {
                if(getView() != null) {

                    // The offline path reads purchases cached by earlier online loads; the size
                    // check below needs this list to be non-null.
                    purchaseItems = new PurchaseDao(getContext().getApplicationContext()).getPurchases();

                    if (purchaseItems.size() > 0) {
                        emptyText.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        PurchaseAdapter adapter = new PurchaseAdapter(getActivity());
                        adapter.addItems(purchaseItems);
                        // Only the cached list gets the divider decoration; the online list is
                        // shown without one.
                        DividerItemDecoration itemDecorator = new DividerItemDecoration(recyclerView.getContext(),
                                DividerItemDecoration.VERTICAL);
                        Drawable divider = ContextCompat.getDrawable(getActivity(), R.drawable.divider_line);
                        itemDecorator.setDrawable(divider);
                        recyclerView.addItemDecoration(itemDecorator);
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        recyclerView.setAdapter(adapter);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_purchase_history, container, false);
    }

    @Override
    public void onPause()
    {
        // adView is null when onActivityCreated found no view, so the pause is skipped then.
        if (adView != null)
        {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // With no ad view found in onActivityCreated there is no ad to load.
        if (adView == null)
            return;

        // A fresh ad is requested on every resume.
        final AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        // The listener is set after loadAd and makes the ad view visible once an ad arrives.
        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

        });
        if (adView != null)
        {
            adView.resume();
        }
    }
}
