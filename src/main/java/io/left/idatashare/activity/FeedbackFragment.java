/*
 * Collects a name, phone number and feedback text and posts them as form fields to the server's
 * users/feedback endpoint through the application-wide Volley queue. A submit click first checks
 * connectivity, hides the keyboard, then validates the three inputs in order; only a fully valid
 * form shows the progress dialog and sends the request. The success listener dismisses that dialog
 * and shows a non-cancelable confirmation whose OK button hands a navigation request to the
 * activity listener, while the error listener dismisses it and shows a toast. The progress dialog
 * field is shared between the click handler and both response callbacks.
 */
package io.left.idatashare.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import io.base.lib.core.util.ViewUtils;
import io.base.lib.ui.fragment.BaseFragment;
import io.left.idatashare.R;
import io.left.idatashare.application.App;
import io.left.idatashare.model.task.NavigationRequest;
import io.left.idatashare.model.task.NavigationTaskType;
import io.left.idatashare.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener {
    /**
     * A new dialog replaces this one on every submit click that passes the network check; the
     * Volley callbacks read the field when they run, so they act on the dialog from the latest
     * click.
     */
    ProgressDialog progressDialog;
    private EditText nameInput, phoneInput, feedbackInput;
    /**
     * Stays null until the user confirms the success dialog.
     */
    NavigationRequest navigationTask = null;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_your_feedback;
    }

    @Override
    protected void onActivityReady() {

        // The inputs are found through the activity handed to ViewUtils, not through getView(),
        // and are kept in fields for the click handler.
        nameInput = (EditText) ViewUtils.findView(getActivity(),R.id.et_your_name);
        phoneInput = (EditText) ViewUtils.findView(getActivity(),R.id.et_your_number);
        feedbackInput = (EditText) ViewUtils.findView(getActivity(),R.id.et_your_feedback);
        ViewUtils.findTextView(getActivity(), R.id.btn_submit).setOnClickListener(this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.btn_submit:
                // An offline click only shows a toast: no validation runs and no progress dialog
                // is created.
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    progressDialog = new ProgressDialog(getActivity(), R.style.AppCompatAlertDialogStyle);
                    progressDialog.setMessage("Loading...");
                    progressDialog.setCancelable(false);

                    final Activity activity = getActivity();
                    // The focused view supplies the window token needed to hide the soft keyboard;
                    // with nothing focused the keyboard step is skipped.
                    View view = activity.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // Read into final locals so the anonymous request's getParams can capture
                    // them; the values are sent exactly as typed, without trimming.
                    final String yourName = nameInput.getText().toString();
                    final String yourPhone = phoneInput.getText().toString();
                    final String yourFeedback = feedbackInput.getText().toString();

                        // The phone must be longer than 10 characters: "01234567890" (11) passes,
                        // while "0123456789" (10) fails and falls to the phone branch below.
                        if ((!TextUtils.isEmpty(yourName)) && (!TextUtils.isEmpty(yourPhone) && yourPhone.length() > 10) && (!TextUtils.isEmpty(yourFeedback))) {
                            if (!progressDialog.isShowing()) {
                                progressDialog.show();
                            }

                            // The endpoint is the server_url string resource with "users/feedback"
                            // appended directly, so the resource is expected to end with a
                            // separator.
                            String url = getString(R.string.server_url) + "users/feedback";

                            // Volley delivers both listeners on the main thread, so they may touch
                            // dialogs and views directly.
                            StringRequest feedbackRequest =
                                    new StringRequest(Request.Method.POST, url, new Response.Listener()
                                    {
                                        @Override
                                        public void onResponse(Object s)
                                        {
                                            // The dismiss is guarded, so a dialog that is not
                                            // showing is left alone.
                                            if (progressDialog.isShowing())
                                            {
                                                progressDialog.dismiss();
                                            }
                                            LayoutInflater inflaterTerms = LayoutInflater.from(getActivity());
                                            // Inflated with a null parent because the AlertDialog
                                            // supplies its own container through setView.
                                            View viewTerms =
                                                    inflaterTerms.inflate(R.layout.layout_sumbit_feedback_alert, null);
                                            AlertDialog.Builder builderTerms =
                                                    new AlertDialog.Builder(getActivity());
                                            builderTerms.setView(viewTerms);
                                            builderTerms.setCancelable(false).
                                                    setPositiveButton("OK", new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(DialogInterface dialog, int id)
                                                        {
                                                            dialog.dismiss();
                                                            // Navigation happens only when the base class has an
                                                            // activity listener; otherwise OK just closes the
                                                            // dialog and the user stays on this screen.
                                                            if (activityListener != null)
                                                            {
                                                                navigationTask = new NavigationRequest();
                                                                navigationTask.context = getContext();
                                                                navigationTask.output = NavigationTaskType.FORCE_TO_DISCOVER;
                                                                activityListener.attachPresenter(navigationTask);
                                                            }
                                                        }

                                                    });
                                            AlertDialog mAlertDialog = builderTerms.create();
                                            mAlertDialog.show();
                                            // The button exists only after show(), so the styling
                                            // must follow the show call; it is tinted and centred
                                            // with weight 10, which assumes the button bar lays it
                                            // out with LinearLayout params.
                                            Button positiveButton = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                            positiveButton.setTextColor(getActivity().getResources().getColor(R.color.light_back_view));
                                            LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                                            buttonParams.weight = 10;
                                            buttonParams.gravity = Gravity.CENTER;
                                            positiveButton.setLayoutParams(buttonParams);
                                        }
                                    },
                                            new Response.ErrorListener()
                                            {
                                                @Override
                                                public void onErrorResponse(VolleyError volleyError) {
                                                    if (progressDialog.isShowing())
                                                    {
                                                        progressDialog.dismiss();
                                                    }
                                                    // The toast uses the application instance as its
                                                    // context, so it does not depend on the fragment
                                                    // still being attached.
                                                    Toast.makeText(App.getInstance(), "Feedback not sent. Please try again.", Toast.LENGTH_SHORT).show();
                                                }
                                            }) {
                                        // Volley calls getParams when it builds the request body,
                                        // sending the three captured values as a form-encoded
                                        // POST.
                                        @Override
                                        protected Map<String, String> getParams()
                                        {

                                            Map<String, String> params = new HashMap<>();
                                            params.put("name",yourName );
                                            params.put("phone_number",yourPhone);
                                            params.put("feedback", yourFeedback);
                                            return params;
                                        }
                                    };
                            // Sent through the application-wide queue, with "json_obj_request"
                            // passed as the request's tag.
                            App.getInstance().addToRequestQueue(feedbackRequest, "json_obj_request");

                        }else if(TextUtils.isEmpty(yourName)){

                            nameInput.setFocusable(true);
                            nameInput.setBackgroundResource(R.drawable.bd_edt_red_radius);
                            Toast.makeText(getActivity().getApplicationContext(), "Name field required", Toast.LENGTH_SHORT).show();
                        }else if(TextUtils.isEmpty(yourPhone) || yourPhone.length() < 11 ){

                            phoneInput.setFocusable(true);
                            phoneInput.setBackgroundResource(R.drawable.bd_edt_red_radius);
                            Toast.makeText(getActivity().getApplicationContext(), "Please type your correct mobile number", Toast.LENGTH_SHORT).show();

                        }else{
                            // Reached only when name and phone are valid, so here the feedback
                            // text is empty.
                            feedbackInput.setFocusable(true);
                            feedbackInput.setBackgroundResource(R.drawable.bd_edt_red_radius);
                            Toast.makeText(getActivity().getApplicationContext(), "Feedback field required", Toast.LENGTH_SHORT).show();

                        }
                }else
                {
                    Toast.makeText(getActivity().getApplicationContext(),"No internet connection", Toast.LENGTH_SHORT).show();

                }
                break;
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

}
