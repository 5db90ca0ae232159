/*
 * Static helpers used across the app: byte and cost arithmetic, date and time formatting,
 * TOTP-based password derivation, connectivity checks, appending to a file on external storage,
 * and small string and timing utilities. generatePassword passes the code from generateTotpCode,
 * together with a domain name, to a hash password generator. lastCheckTime and lastApRestartTime
 * are public mutable statics shared with callers, and isUpdateDue reads lastCheckTime.
 */
package io.left.idatashare.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import io.left.idatashare.callback.ResultCallback;
import io.left.idatashare.util.passgen.PassGen;
import io.left.idatashare.util.passgen.impl.HashPassGen;
import io.left.idatashare.util.passgen.impl.HotpPinPassGen;
import io.left.idatashare.util.passgen.impl.PwComposerPassGen;
import io.left.idatashare.util.totp.TimeOffsetProvider;
import io.left.idatashare.util.totp.TotpGenerator;
import io.left.idatashare.util.totp.TotpTime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class AppUtils {

    public static long lastApRestartTime = 0L;

    /**
     * Fixed hex prefix that starts every id returned by generateRandomId.
     */
    private static String randomPrefix =
            "76be88707434ca999da37865f371da8fb40b185b44ac9a0128943dd950cec87a" +
                    "54d21bf99d245a016856df13cfc9c2cf42f79523c403d92d92d8accd5c54bd87";

    public static long lastCheckTime = 0L;

    private static final SecureRandom secureRandom = new SecureRandom();

    public static double calculateCost(String costText, long bytes) {
        long cents = parseLongOrZero(costText);
        // Example: costText "10" and 3 MiB (3145728 bytes) give 10 * 3145728 / 1048576 = 30,
        // truncated to a long, times 0.5 = 15.0. Non-digit text parses to 0, so the cost is 0.0.
        long megabytes = (long) ((cents * bytes) / 1024.0 / 1024.0);
        return megabytes * 0.5;
    }

    public static long mbToBytes(int mb) {
        // The 1024L literals make the product long; 4096 MB is 4294967296, which is beyond the int
        // range.
        return mb * 1024L * 1024L;
    }

    public static String generateRandomId() {
        // The random part is the hex form of the double's raw IEEE 754 bits, with leading zeros
        // dropped.
        return randomPrefix +
                Long.toHexString(Double.doubleToLongBits(secureRandom.nextDouble()));
    }

    /**
     * Utility method to format a byte count to a user-friendly String.
     *
     * @param rawBytes Byte count.
     * @return Formatted byte count.
     */
    public static String formatBytes(long rawBytes) {
        String unit = " " + "Byte";
        double bytes = rawBytes;
        // Thresholds are powers of 1024, so 1536 bytes becomes 1.5 KB.
        if (rawBytes >= 1024 && rawBytes < 1024 * 1024) {
            bytes = bytes / 1024.0;
            unit = " " + "KB";
        } else if (rawBytes >= 1024 * 1024 && rawBytes < 1024 * 1024 * 1024) {
            bytes = bytes / 1024.0 / 1024.0;
            unit = " " + "MB";
        } else if (rawBytes >= 1024 * 1024 * 1024) {
            bytes = bytes / 1024.0 / 1024.0 / 1024.0;
            unit = " " + "GB";
        }

        // Byte and KB values round to whole numbers and MB and GB keep two decimals. unit already
        // begins with a space, so 1536 gives "2  KB" (two spaces) and 1572864 gives "1.50  MB".
        if (unit.equals(" " + "Byte") || unit.equals(" " + "KB")) {
            return String.format("%.00f %s", bytes, unit);
        } else {
            return String.format("%.02f %s", bytes, unit);
        }
    }

    public static String generateTotpCode(Context context) {
        TotpGenerator totpGenerator = new TotpGenerator(context);
        String secret = totpGenerator.secret;
        TotpTime totpTime = totpGenerator.totpTime;
        TimeOffsetProvider offsetProvider = totpGenerator.timeOffsetProvider;
        // Current time in seconds, corrected by the offset in minutes
        long timeSeconds = (System.currentTimeMillis() + offsetProvider.getOffsetMinutes() * 60000L) / 1000L;
        TotpTime.checkTime(timeSeconds);
        // Seconds since the generator's start time, which is negative if the clock is earlier.
        // With step 30, an elapsed of -1 gives (-1 - 29) / 30 = -1, where plain division would
        // give 0.
        long elapsed = timeSeconds - totpTime.startTime;
        // Floor division by the time step, also for negative values
        String code = TotpGenerator.generateCode(secret, elapsed >= 0L
                ? elapsed / totpTime.step
                : (elapsed - (totpTime.step - 1L)) / totpTime.step);
        totpGenerator.getClass().getSimpleName();
        return code;
    }

    public static String generatePassword(Context context, String domainName) {
        // Generate  OTP using totp
        String password = generateTotpCode(context);

        PassGen passGen;
        // The switch is on a constant, so only the SHA512 HashPassGen branch ever runs.
        switch ("sgp_sha512") {
            case "sgp_md5":
                passGen = new HashPassGen("MD5");
                break;
            case "sgp_sha512":
                passGen = new HashPassGen("SHA512");
                break;
            case "pw_composer":
                passGen = new PwComposerPassGen();
                break;
            case "hotp_pin":
                passGen = new HotpPinPassGen();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported provider" +
                        " " + "sgp_sha512");
        }

        try {
            // This IllegalArgumentException is not caught by the catch below, so an empty TOTP
            // code or domain reaches the caller.
            if (TextUtils.isEmpty(password) || TextUtils.isEmpty(domainName)) {
                throw new IllegalArgumentException("Password and domain must not be null or empty");
            }
            password = passGen.generate(password, domainName);
        } catch (PassGen.PassGenException e) {
            // When the generator fails, the method prints the stack trace and returns this fixed
            // literal.
            password = "12345678";
            e.printStackTrace();
        }
        return password;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            // When nothing has focus, a new unattached View supplies the window token passed to
            // hideSoftInputFromWindow.
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String formatDate(long dateInMillis) {
        Date date = new Date(dateInMillis);
        // Numeric month-day-year in the device locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    public static String formatTime(long dateInMillis) {
        Date date = new Date(dateInMillis);
        // Twelve-hour clock with the locale's AM/PM marker, so 13:05 shows as "01:05 PM" in an
        // English locale.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    public static <T, E> T findKeyByValue(Map<T, E> map, E _value) {
        // Returns the key of the first match in the map's iteration order, or null when nothing
        // matches. A null value stored in the map throws NullPointerException here.
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (entry.getValue().equals(_value)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static long generateTimestampedHash(String input) {
        // -1 marks empty input. Otherwise the current millis are added, so repeated calls on the
        // same string give different results over time.
        return TextUtils.isEmpty(input) ? -1 :
                input.hashCode() + System.currentTimeMillis();
    }

    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interruption is only printed; catching InterruptedException clears the thread's
            // interrupt status.
            e.printStackTrace();
        }
    }


    public static void checkNetworkAsync(final ResultCallback cb, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The callback runs on this new background thread, so any UI work it does has to
                // be posted to the main thread.
                cb.onResult(isConnected(context));
            }
        }).start();
    }

    public static void appendToFile(String str, String path, String filename) {
        ExternalStorage es = new ExternalStorage();

        String state = Environment.getExternalStorageState();
        switch (state) {

            case Environment.MEDIA_MOUNTED:
                // We can read and write the media
                es.writable = true;
                es.readable = true;
                break;
            case Environment.MEDIA_MOUNTED_READ_ONLY:
                // We can only read the media
                es.readable = true;
                es.writable = false;
                break;
            default:
                // Something else is wrong. It may be one of many other states, but all we need
                // to know is we can neither read nor write
                es.writable = false;
                es.readable = false;
        }

        String externalFilePath = null;
        // When storage is not writable the path stays null, and new File(null) throws
        // NullPointerException. The catch below prints it, so nothing is written.
        if (es.writable)
            externalFilePath = ExternalStorage.getExternalFilePath(path, filename);

        try {
            File file = new File(externalFilePath);

            // If file does not exists, then create it
            if (!file.exists()) {
                file.createNewFile();
            }

            // The true argument opens the file in append mode, so each call adds str after the
            // existing content; no newline is added.
            FileWriter fw = new FileWriter(file, true);
            BufferedWriter bw = new BufferedWriter(fw);
            try {
                bw.write(str);
            } finally {
                bw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static synchronized void closeSocket(Socket socket) {
        if (socket == null)
            return;

        // Keeps calling close until the socket reports closed, printing each IOException.
        while (!socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Same check as isConnected, but any exception during the lookup gives false instead
            // of propagating.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static int bytesToMb(long bytes) {
        // Integer division truncates, so 1.5 MiB (1572864 bytes) gives 1.
        return (int) (bytes / 1024 / 1024);
    }

    public static long parseLongOrZero(String str) {
        // Only plain digit strings parse: "-5" or "12a" give 0, but a digit string larger than
        // Long.MAX_VALUE still throws NumberFormatException.
        return !TextUtils.isEmpty(str) && str.matches("[0-9]+") ? Long.parseLong(str) : 0;
    }

    public static long unitToBytes(String unit) {
        long bytes = 0L;
        // The match is case-sensitive, so any other unit, such as "kb", gives 0; a null unit
        // throws NullPointerException.
        if (unit.equals("KB")) {
            bytes = 1024;
        } else if (unit.equals("MB")) {
            bytes = 1024 * 1024;
        } else if (unit.equals("GB")) {
            bytes = 1024 * 1024 * 1024;
        }
        return bytes;
    }

    public static String stripQuotes(String str) {
        // Drops the first and last characters whatever they are: "\"abc\"" becomes abc and "ab"
        // becomes empty. Shorter or empty input is returned unchanged.
        if (!TextUtils.isEmpty(str) && str.length() >= 2)
            return str.substring(1, str.length() - 1);

        return str;
    }

    public static boolean isUpdateDue() {
        // True once five minutes (300000 ms) have passed since lastCheckTime, so with the initial
        // 0 the first call returns true. This method only reads lastCheckTime; callers set it.
        return (System.currentTimeMillis() - lastCheckTime) >= (5 * 60 * 1000);
    }

}
