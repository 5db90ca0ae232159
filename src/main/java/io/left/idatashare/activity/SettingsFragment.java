/*
 * Edits the data-limit settings and a set of alert switches, then validates and saves the limit
 * when the OK button is pressed. onActivityReady fills the views from SettingsStore and wires the
 * listeners. Switches write their setting as soon as they change. The text watcher tracks the
 * typed limit, shows a cost estimate and enables OK only for a positive number, and the MB/GB
 * spinner updates the bytes-per-unit multipliers. onClick checks the limit against stored data
 * usage, saves it in bytes, reports through setDataLimitEnabled whether the limit was hit, and
 * then shows a confirmation dialog whose button requests navigation; taskRequest and taskOptions
 * are shared between that dialog and setDataLimitEnabled.
 */
package io.left.idatashare.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import io.base.lib.core.util.ViewUtils;
import io.base.lib.ui.fragment.BaseFragment;
import io.left.idatashare.R;
import io.left.idatashare.model.task.NavigationTask;
import io.left.idatashare.model.task.NavigationRequest;
import io.left.idatashare.model.task.NavigationTaskType;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;

public class SettingsFragment extends BaseFragment {
    /**
     * Bytes per selected unit, from AppUtils.unitToBytes; multiplies the typed limit when it is
     * saved.
     */
    long limitMultiplier = 0;
    /**
     * Same bytes-per-unit value, used only for the cost estimate; it stays 0 until the spinner
     * reports a selection.
     */
    long unitMultiplier = 0;
    /**
     * The limit in units, loaded from data_limit_value and replaced by the typed value when a save
     * passes the second check.
     */
    int limitValue = -1;
    /**
     * Current text of the limit field, set only by the text watcher, so it stays empty unless the
     * user edits the field after onActivityReady.
     */
    String limitText = "";
    /**
     * Selected unit, set by the spinner callbacks; the first check in onClick runs only when it is
     * non-empty.
     */
    String unitText = "";

    /**
     * Shared with setDataLimitEnabled, which builds a new request only while both of these are
     * null.
     */
    NavigationTask taskOptions = null;
    NavigationRequest taskRequest = null;
    SettingsStore session;

    /**
     * Looks the view up in the activity on each call and casts it to EditText.
     */
    private EditText findEditText(int id) {
        return (EditText) ViewUtils.findView(getActivity(), id);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.settings_fragment;
    }

    @Override
    protected int getThemeId() {
        return R.style.AppSettingsModifyTheme;
    }

    @Override
    protected void onActivityReady() {
        super.onActivityReady();

        session = SettingsStore.getInstance(getActivity());

        ViewUtils.findTextView(getActivity(), R.id.name).setText(session.getName());
        findEditText(R.id.pass).setText(SettingsStore.getPassword());
        findEditText(R.id.re_pass).setText(SettingsStore.getPassword());

        // The password field is shown but cannot be typed in or focused.
        findEditText(R.id.pass).setKeyListener(null);
        findEditText(R.id.pass).setFocusable(false);

        findSwitch(R.id.toggle_scale_data_limit).setChecked(session.isDataLimitWarning());
        findSwitch(R.id.toggle_data_limit).setChecked(session.isDataLimitEnabled());
        findSwitch(R.id.toggle_data_disconnect).setChecked(session.isDisconnectMoment());
        findSwitch(R.id.toggle_vibrate).setChecked(session.isSoundVibrate());

        findSwitch(R.id.toggle_scale_data_limit).setOnCheckedChangeListener(this);
        findSwitch(R.id.toggle_data_limit).setOnCheckedChangeListener(this);
        findSwitch(R.id.toggle_data_disconnect).setOnCheckedChangeListener(this);
        findSwitch(R.id.toggle_vibrate).setOnCheckedChangeListener(this);
        findSwitch(R.id.toggle_vibrate).setOnCheckedChangeListener(this);
        ViewUtils.findView(getActivity(), R.id.button_setting_ok).setOnClickListener(this);

        final Spinner spinner = (Spinner) ViewUtils.findView(getActivity(), R.id.data_limit_spinner);
        String dataLimitType = SettingsStore.getDataLimitType();
        final String spinnerValues[] = {"MB", "GB"};
        spinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerValues));

        // With no stored unit, MB is selected. Otherwise the stored unit is matched ignoring case,
        // and an unknown unit leaves the spinner on its first item.
        if (TextUtils.isEmpty(dataLimitType)) {
            spinner.setSelection(0);
        } else {
            for (int i = 0; i < spinnerValues.length; i++) {
                if (spinnerValues[i].equalsIgnoreCase(dataLimitType))
                    spinner.setSelection(i);
            }
        }

        EditText editText = findEditText(R.id.data_limit_value);

        // Read directly from the preferences with 0 as the default, so a missing value shows "0"
        // and leaves OK disabled.
        limitValue = SettingsStore.prefs.getInt("data_limit_value", 0);

        // This setText runs before the watcher is added, so it does not set limitText.
        editText.setText(String.valueOf(limitValue));
        editText.setSelection(editText.getText().toString().length());

        if (limitValue > 0) {
            ViewUtils.findSettingOkButton(getActivity()).setEnabled(true);
            ViewUtils.findSettingOkButton(getActivity()).setBackground(getActivity().getResources().getDrawable(R.drawable.button_corner_radius));
        } else {
            ViewUtils.findSettingOkButton(getActivity()).setEnabled(false);
            ViewUtils.findSettingOkButton(getActivity()).setBackground(getActivity().getResources().getDrawable(R.drawable.disable_button_corner_radius));
        }

        // Taken from the item selected at this point, before the spinner listener is attached.
        limitMultiplier = AppUtils.unitToBytes(spinner.getSelectedItem().toString());

        findEditText(R.id.data_limit_value).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                limitText = String.valueOf(charSequence);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                limitText = String.valueOf(charSequence);
                double tokenEst = AppUtils.calculateCost(String.valueOf(charSequence), unitMultiplier);
                ViewUtils.findTextView(getActivity(), R.id.etToken).setText(tokenEst + "");
                if (!TextUtils.isEmpty(limitText)) {
                    if (Integer.parseInt(limitText) > 0) {
                        ViewUtils.findSettingOkButton(getActivity()).setEnabled(true);
                        ViewUtils.findSettingOkButton(getActivity()).setBackground(getActivity().getResources().getDrawable(R.drawable.button_corner_radius));
                    } else {
                        ViewUtils.findSettingOkButton(getActivity()).setEnabled(false);
                        ViewUtils.findSettingOkButton(getActivity()).setBackground(getActivity().getResources().getDrawable(R.drawable.disable_button_corner_radius));
                    }
                } else {
                    ViewUtils.findSettingOkButton(getActivity()).setEnabled(false);
                    ViewUtils.findSettingOkButton(getActivity()).setBackground(getActivity().getResources().getDrawable(R.drawable.disable_button_corner_radius));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View view, int pos, long l) {
                unitText = (String) av.getItemAtPosition(pos);
                limitMultiplier = AppUtils.unitToBytes(unitText);
                unitMultiplier = AppUtils.unitToBytes(unitText);
                String limitValueText = findEditText(R.id.data_limit_value).getText().toString();
                if (!TextUtils.isEmpty(limitValueText)) {
                    double tokenEst = AppUtils.calculateCost(limitValueText, unitMultiplier);
                    ViewUtils.findTextView(getActivity(), R.id.etToken).setText(tokenEst + "");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> av) {
                unitText = SettingsStore.getDataLimitType();
                unitMultiplier = AppUtils.unitToBytes((String) av.getSelectedItem());
                limitMultiplier = AppUtils.unitToBytes(unitText);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean currentChecked) {

        super.onCheckedChanged(compoundButton, currentChecked);

        switch (compoundButton.getId()) {

            case R.id.toggle_scale_data_limit:
                SettingsStore.setDataLimitWarning(currentChecked);
                break;

            case R.id.toggle_data_limit:
                SettingsStore.setEnableDataLimit(currentChecked);
                break;

            case R.id.toggle_data_disconnect:
                SettingsStore.setDisconnectMoment(currentChecked);
                break;

            case R.id.toggle_vibrate:
                SettingsStore.setSoundVibrate(currentChecked);
                break;

        }

    }

    /**
     * Treats only the empty string and a single "0" as zero; "00" counts as non-zero.
     */
    private boolean isZeroText(String text) {
        return text.isEmpty() || text.equalsIgnoreCase("0");
    }

    private SwitchCompat findSwitch(int id) {
        return (SwitchCompat) ViewUtils.findView(getActivity(), id);
    }

    @Override
    public void onClick(View view) {

        super.onClick(view);

        switch (view.getId()) {

            case R.id.button_setting_ok:

                Activity activity = getActivity();

                View focusedView = activity.getCurrentFocus();
                if (focusedView != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                String pass = findEditText(R.id.pass).getText().toString();
                // The field is read-only here, so this saves the value it was loaded with.
                SettingsStore.setPassword(pass);

                // 1 validate limit unit
                if (!TextUtils.isEmpty(unitText)) {

                    String unitValue = unitText;
                    boolean valid = false;

                    if (!TextUtils.isEmpty(unitValue)) {

                        // Valid when the earlier limitValue in the selected unit covers the stored
                        // usage. For example, with limitValue 0 any positive usage is invalid, and
                        // because "0" counts as zero, no notification is sent either.
                        long minUnitLimit = AppUtils.unitToBytes(unitValue);
                        long dataLimit = limitValue;

                        long dataUsed = SettingsStore.getDataUsage();
                        if (minUnitLimit * dataLimit >= dataUsed)
                            valid = true;
                    }

                    if (valid) {
                        SettingsStore.setDataLimitType(unitValue);
                        // The limit is stored in bytes, and the activity is told the limit is not
                        // exceeded.
                        limitMultiplier = AppUtils.unitToBytes(unitValue);
                        // BYTES
                        SettingsStore.setDataLimit(limitMultiplier * limitValue);

                        setDataLimitEnabled(false);
                    } else {
                        // An invalid non-zero limit reports the limit as reached.
                        if (!isZeroText(limitValue + "")) {
                            setDataLimitEnabled(true);
                        }
                    }
                }


                // 2. Data limit value

                if (!TextUtils.isEmpty(limitText)) {
                    // Valid when an existing positive limit has already been reached, or when the
                    // typed limit in bytes covers the usage.
                    boolean valid = false;
                    String dataValue = limitText;
                    if (!TextUtils.isEmpty(dataValue)) {
                        long dataLimit = SettingsStore.getDataLimit();

                        long dataUsed = SettingsStore.getDataUsage();

                        if (dataLimit > 0 && dataUsed >= dataLimit)
                            valid = true;
                        else {
                            int limit = Integer.parseInt(dataValue);
                            // The int limit is promoted to long before multiplying by the long
                            // multiplier, so the product is a long.
                            if (limit * limitMultiplier >= dataUsed)
                                valid = true;
                        }
                    }

                    if (valid) {
                        setDataLimitEnabled(false);

                        if (!TextUtils.isEmpty(dataValue)) {
                            int limit = Integer.parseInt(dataValue);
                            limitValue = limit;
                            long bytes = limit * limitMultiplier;
                            SettingsStore.setDataLimitValue(limit);
                            SettingsStore.setDataLimitType(unitText);
                            SettingsStore.setDataLimit(bytes);

                            long dataLimit = SettingsStore.getDataLimit();

                            long dataUsed = SettingsStore.getDataUsage();

                            // If usage already meets the new limit, the counter is reset to 0. For
                            // example, a new limit of 2 units with usage at or above 2 units in
                            // bytes resets it.
                            if (dataLimit > 0 && dataUsed >= dataLimit) {
                                SettingsStore.setDataUsage(0L);
                            }
                        }

                    } else {

                        // An invalid, non-zero typed value reports the limit as reached.
                        if (!isZeroText(limitText)) {
                            setDataLimitEnabled(true);
                        }
                    }
                }


                // show confirm dialog
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Inflated without a parent because the dialog supplies the window.
                View dialogView = inflater.inflate(R.layout.settings_confirmation_popup, null);

                Button dialogButton = (Button) dialogView.findViewById(R.id.button_ok);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setView(dialogView);
                dialogBuilder.setCancelable(true);

                final AlertDialog alertDialog = dialogBuilder.create();

                // A transparent window shows only the custom layout's own background.
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                    }
                });

                // Requests FORCE_TO_DISCOVER navigation, then dismisses. This replaces taskRequest
                // and taskOptions, so a later setDataLimitEnabled call resends this request.
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activityListener != null) {
                            taskRequest = new NavigationRequest();
                            taskRequest.context = getContext();
                            taskRequest.output = NavigationTaskType.FORCE_TO_DISCOVER;
                            taskOptions = new NavigationTask();
                            taskOptions.claimedPage = true;
                            taskRequest.data = taskOptions;
                            activityListener.attachPresenter(taskRequest);
                        }
                        alertDialog.dismiss();
                    }
                });

                // Shown after both checks, whether or not the limit was saved.
                alertDialog.show();

                break;

        }

    }

    /**
     * Does nothing without activityListener. The DATA_LIMIT_CHECKER request is built only while
     * both shared fields are null. Later calls resend whatever request is stored, changing only
     * dataLimitChecked, which is true when a check found the limit below the stored usage.
     */
    private void setDataLimitEnabled(boolean enabled) {
        if (activityListener != null) {
            if (taskOptions == null && taskRequest == null) {
                taskRequest = new NavigationRequest();
                taskRequest.context = getContext();
                taskRequest.output = NavigationTaskType.DATA_LIMIT_CHECKER;
                taskOptions = new NavigationTask();
                taskOptions.claimedPage = true;
            }
            taskOptions.dataLimitChecked = enabled;
            taskRequest.data = taskOptions;
            activityListener.attachPresenter(taskRequest);
        }
    }
}
