/*
 * Wraps one SharedPreferences file, named by the app_name string resource, behind static getters
 * and setters that all share the static prefs and editor fields. getInstance(context) must run
 * once before any other method, because until then both fields are null and every getter or setter
 * throws NullPointerException. Each setter writes through the one shared editor and commits at
 * once. Getters return a fixed default when the key is absent.
 */
package io.left.idatashare.settings;

import android.content.Context;
import android.content.SharedPreferences;

import io.left.idatashare.R;

/**
 * A Singleton and Facade class which hides SharedPreferences API
 */
public final class SettingsStore {
    /**
     * Replaced by the context of every getInstance call, while the preferences file itself is
     * opened only on the first one.
     */
    private static Context context;
    /**
     * Public and static, so any code can read or replace it; getInstance opens it only while it is
     * still null.
     */
    public static SharedPreferences prefs;
    /**
     * A single editor reused by every setter, so each commit also writes any edit that was put on
     * it but not yet committed elsewhere.
     */
    public static SharedPreferences.Editor editor;
    private static SettingsStore instance;

    /**
     * The getters and setters below use literal key strings, so a key renamed in one method must
     * be renamed in its partner, or the getter falls back to its default.
     */
    private final String serverTimeDiffKey = "server_time_dif";
    private final String nameKey = "name";
    private final String passwordKey = "password";
    private final String userIdKey = "user_id";
    private final String webTokenKey = "web_token";
    private final String dataLimitKey = "data_limit";
    private final String dataUsageKey = "data_usage";
    private final String dataUsageIdKey = "data_usage_id";
    private final String earningDataUsesKey = "earning_data_uses";
    private final String clientDataUsageKey = "client_data_usage";
    private final String dataLimitTypeKey = "data_limit_type";
    private final String dataLimitValueKey = "data_limit_value";

    // settings keys
    private final String dataLimitWarningKey = "SETTINGS_DATA_LIMIT_WARNING";
    private final String dataUseLimitKey = "SETTINGS_DATA_USE_LIMIT";
    private final String disconnectMomentKey = "SETTINGS_DISCONNECT_MOMENT";
    private final String soundVibrateKey = "SETTINGS_SOUND_VIBRATE";
    private final String userTermsKey = "setting_user_terms_condition";
    private final String userTermsFeedbackKey = "setting_user_terms_condition_feedback";
    private final String firstTimePressKey = "settings_first_time_press";
    private final String batteryCheckKey = "agreement_battery_check";

    private final String titleKey = "b_title";
    private final String urlKey = "b_url";
    private final String lpniKey = "lpni";

    public SettingsStore() {
    }

    /**
     * The instance itself holds no state, and all methods are static, so its only effect is the
     * one-time opening of prefs and editor.
     */
    public static SettingsStore getInstance(final Context context) {
        if (instance == null) {
            instance = new SettingsStore();
        }

        SettingsStore.context = context;

        if (prefs == null) {
            final String appName = context.getResources().getString(R.string.app_name);
            prefs = context.getSharedPreferences(appName, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }

        // Covers prefs having been set from outside while editor stayed null, since both fields
        // are public.
        if (editor == null) {
            editor = prefs.edit();
        }

        return instance;
    }

    public static String getName() {
        return prefs.getString("name", null);
    }

    /**
     * Returns the result of commit, true only when the value reached storage; getDataLimit reads
     * the same key with 0 as its default.
     */
    public static boolean setDataLimit(long dataLimit) {
        editor.putLong("data_limit", dataLimit);
        return editor.commit();
    }

    public static String getPassword() {
        return prefs.getString("password", null);
    }

    public static void setPassword(String password) {
        editor.putString("password", password);
        editor.commit();
    }

    public static String getUserId() {
        return prefs.getString("user_id", null);
    }

    public static String getWebToken() {
        return prefs.getString("web_token", null);
    }

    public static void setWebToken(String webToken) {
        editor.putString("web_token", webToken);
        editor.commit();
    }

    /**
     * Defaults to 0 when nothing was stored yet, so a fresh install reports no usage.
     */
    public static long getDataUsage() {
        return prefs.getLong("data_usage", 0);
    }

    public static boolean setDataUsage(long dataUsage) {
        editor.putLong("data_usage", dataUsage);
        return editor.commit();
    }

    public static long getDataLimit() {
        return prefs.getLong("data_limit", 0);
    }

    public static String getDataLimitType() {
        return prefs.getString("data_limit_type", null);
    }

    public static void setDataLimitType(String dataLimitType) {
        editor.putString("data_limit_type", dataLimitType);
        editor.commit();
    }

    public static long getClientDataUsage() {
        return prefs.getLong("client_data_usage", 0);
    }

    public static boolean isDataLimitWarning() {
        return prefs.getBoolean("SETTINGS_DATA_LIMIT_WARNING", false);
    }

    public static boolean isDisconnectMoment() {
        return prefs.getBoolean("SETTINGS_DISCONNECT_MOMENT", false);
    }

    /**
     * Unlike the other flags, this one defaults to true, so it reads true until
     * setFirstTimePress(false) is committed.
     */
    public static boolean isFirstTimePress() {
        return prefs.getBoolean("settings_first_time_press", true);
    }

    public static boolean isSoundVibrate() {
        return prefs.getBoolean("SETTINGS_SOUND_VIBRATE", false);
    }

    public static String getDataUsageId() {
        return prefs.getString("data_usage_id", null);
    }

    public static String getUrl() {
        return prefs.getString("b_url", null);
    }

    public static String getTitle() {
        return prefs.getString("b_title", null);
    }

    public static boolean getTermAcceptance() {
        return prefs.getBoolean("setting_user_terms_condition", false);
    }

    public static void setTermAcceptance(boolean value) {
        editor.putBoolean("setting_user_terms_condition", value);
        editor.commit();
    }

    /**
     * Stored as an int, unlike the long values under data_limit and data_usage, so reading it with
     * getLong would throw ClassCastException.
     */
    public static void setDataLimitValue(int dataLimitValue) {
        editor.putInt("data_limit_value", dataLimitValue);
        editor.commit();
    }

    public static void setBatteryCheck(boolean value) {
        editor.putBoolean("agreement_battery_check", value);
        editor.commit();
    }

    public static boolean getBatteryCheck() {
        return prefs.getBoolean("agreement_battery_check", false);
    }

    public static void setFirstTimePress(boolean value) {
        editor.putBoolean("settings_first_time_press", value);
        editor.commit();
    }

    /**
     * Reads the key that setEnableDataLimit writes; the method names differ but the key string is
     * the same.
     */
    public static boolean isDataLimitEnabled() {
        return prefs.getBoolean("SETTINGS_DATA_USE_LIMIT", false);
    }

    public static void setDataLimitWarning(boolean value) {
        editor.putBoolean("SETTINGS_DATA_LIMIT_WARNING", value);
        editor.commit();
    }

    public static void setEnableDataLimit(boolean value) {
        editor.putBoolean("SETTINGS_DATA_USE_LIMIT", value);
        editor.commit();
    }

    public static void setDisconnectMoment(boolean value) {
        editor.putBoolean("SETTINGS_DISCONNECT_MOMENT", value);
        editor.commit();
    }

    public static void setSoundVibrate(boolean value) {
        editor.putBoolean("SETTINGS_SOUND_VIBRATE", value);
        editor.commit();
    }

    /**
     * The sharer's address on its hotspot, the hotspot gateway unless a run or test sets another.
     */
    public static String getSharerAddress() {
        // Returns the built-in address until setSharerAddress stores another one.
        return prefs.getString("sharer_address", "192.168.43.1");
    }

    public static void setSharerAddress(String address) {
        editor.putString("sharer_address", address);
        editor.commit();
    }

}
