/*
 * Stores device pairing, user identity, sleep-sync time, recent health readings and settings as
 * strings in four private SharedPreferences files (ztx_device, ztx_user, ztx_data, ztx_setting).
 * It reads each key back with its own fixed default. Every setter opens an editor and calls
 * apply(), so the in-memory value changes at once and the disk write finishes in the background.
 * Blood pressure is stored as "high / low" text. Its int getters parse that text only when the
 * blood-pressure timestamp begins with today's yyyyMMdd date. getOkHttpClient builds an HTTP
 * client whose TLS checks go through a wrapper around the platform's default X509 trust manager.
 */
package com.evtenor.smartzt_x1.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.icu.text.SimpleDateFormat;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class CommonUtils {
    /**
     * Name and address go through one editor and one apply(), so they change together rather than
     * in two separate writes.
     */
    public static void setDeviceInfo(Context context, String device_name, String device_address) {
        SharedPreferences sp = context.getSharedPreferences("ztx_device", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("device_name", device_name);
        ed.putString("device_address", device_address);
        ed.apply();
    }

    /**
     * Only device_address is cleared. device_name stays in place, so getDeviceName still returns
     * the last name while getDeviceAddress falls back to the empty string.
     */
    public static void removeDeviceInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_device", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.remove("device_address");
        ed.apply();
    }

    /**
     * Replaces just the name and leaves any stored address unchanged. A later setDeviceAddress or
     * setDeviceInfo overwrites this name again.
     */
    public static void setDeviceName(Context context, String device_name) {
        SharedPreferences sp = context.getSharedPreferences("ztx_device", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("device_name", device_name);
        ed.apply();
    }

    /**
     * An empty string, not null, signals that no name has been stored.
     */
    public static String getDeviceName(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_device", Context.MODE_PRIVATE);
        return sp.getString("device_name", "");
    }

    /**
     * Replaces any stored name with one built from the address. For example, "ABCDEF12" has length
     * 8, so substring(4) gives "EF12" and the name "E66+ EF12". Math.max keeps an address shorter
     * than four characters whole, and a null address throws NullPointerException at length().
     */
    public static void setDeviceAddress(Context context, String device_address) {
        // Device name is built from the last 4 characters of the address
        String device_name = "E66+ " + device_address.substring(Math.max(0, device_address.length() - 4));

        SharedPreferences sp = context.getSharedPreferences("ztx_device", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("device_name", device_name);
        ed.putString("device_address", device_address);
        ed.apply();
    }

    /**
     * Returns the empty string when nothing is stored, including after removeDeviceInfo.
     */
    public static String getDeviceAddress(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_device", Context.MODE_PRIVATE);
        return sp.getString("device_address", "");
    }

    public static void setUserInfo(Context context, String user_no, String user_name) {
        SharedPreferences sp = context.getSharedPreferences("ztx_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("user_no", user_no);
        ed.putString("user_name", user_name);
        ed.apply();
    }

    /**
     * The sleep-sync hour and minute share this file but are not removed, so they survive a user
     * logout through this method.
     */
    public static void removeUserInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.remove("user_no");
        ed.remove("user_name");
        ed.apply();
    }

    public static String getUserNo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_user", Context.MODE_PRIVATE);
        return sp.getString("user_no", "");
    }

    public static String getUserName(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_user", Context.MODE_PRIVATE);
        return sp.getString("user_name", "");
    }

    /**
     * Hour and minute are kept as separate strings. Their getters default to "08" and "00", so an
     * unset pair reads back as 08:00.
     */
    public static void setSleepSyncHour(Context context, String sleep_sync_time) {
        SharedPreferences sp = context.getSharedPreferences("ztx_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("sleep_sync_hour", sleep_sync_time);
        ed.apply();
    }

    public static String getSleepSyncHour(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_user", Context.MODE_PRIVATE);
        return sp.getString("sleep_sync_hour", "08");
    }

    public static void setSleepSyncMinute(Context context, String sleep_sync_time) {
        SharedPreferences sp = context.getSharedPreferences("ztx_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("sleep_sync_minute", sleep_sync_time);
        ed.apply();
    }

    public static String getSleepSyncMinute(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_user", Context.MODE_PRIVATE);
        return sp.getString("sleep_sync_minute", "00");
    }

    /**
     * Readings are stored as the caller formats them, with no validation. The numeric getters
     * default to "0" when a key is unset.
     */
    public static void setNumberSteps(Context context, String steps) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("steps", steps);
        ed.apply();
    }

    public static String getNumberSteps(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        return sp.getString("steps", "0");
    }

    public static void setLastUpdateTimeSteps(Context context, String update_time) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("date_time_steps", update_time);
        ed.apply();
    }

    /**
     * An unset timestamp comes back as the literal default string. The only timestamp this class
     * inspects is the blood-pressure one, in chkBloodPressureToday.
     */
    public static String getLastUpdateTimeSteps(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        return sp.getString("date_time_steps", "00000000000000");
    }

    public static void setHeartRate(Context context, String heartrate) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("heartrate", heartrate);
        ed.apply();
    }

    public static String getHeartRate(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        return sp.getString("heartrate", "0");
    }

    public static void setLastUpdateTimeHeartRate(Context context, String update_time) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("date_time_heartrate", update_time);
        ed.apply();
    }

    public static String getLastUpdateTimeHeartRate(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        return sp.getString("date_time_heartrate", "00000000000000");
    }

    /**
     * The value must use the exact separator " / " with its spaces, e.g. "120 / 80", because the
     * Hi and Lo getters split on that text.
     */
    public static void setBloodPressureNear(Context context, String bloodpressure_near) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("bloodpressure_near", bloodpressure_near);
        ed.apply();
    }

    /**
     * Returns the raw text whatever its date, unlike the int getters below, which hide values not
     * updated today.
     */
    public static String getBloodPressureNear(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        return sp.getString("bloodpressure_near", "0 / 0");
    }

    /**
     * Returns the first number only when today's date check passes, otherwise 0. "120 / 80" splits
     * to ["120", "80"] and yields 120; the default "0 / 0" yields 0.
     */
    public static int getBloodPressureNearHi(Context context) {
        if (chkBloodPressureToday(context)) {
            SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
            // split with limit 0 drops trailing empty strings. Text without " / " gives a
            // one-element array, so array[1] in the Lo getters throws
            // ArrayIndexOutOfBoundsException, and a non-numeric field throws
            // NumberFormatException.
            String[] array = sp.getString("bloodpressure_near", "0 / 0").split(" / ", 0);
            return Integer.parseInt(array[0]);
        }

        return 0;
    }

    /**
     * Same path as getBloodPressureNearHi but reads the second field, so "120 / 80" yields 80.
     */
    public static int getBloodPressureNearLo(Context context) {
        if (chkBloodPressureToday(context)) {
            SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
            String[] array = sp.getString("bloodpressure_near", "0 / 0").split(" / ", 0);
            return Integer.parseInt(array[1]);
        }

        return 0;
    }

    /**
     * Stored as given; nothing here compares it with the near or min readings.
     */
    public static void setBloodPressureMax(Context context, String bloodpressure_max) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("bloodpressure_max", bloodpressure_max);
        ed.apply();
    }

    public static String getBloodPressureMax(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        return sp.getString("bloodpressure_max", "0 / 0");
    }

    /**
     * Parses the first field of the max reading under the same today check, returning 0 for a
     * timestamp from another day or none at all.
     */
    public static int getBloodPressureMaxHi(Context context) {
        if (chkBloodPressureToday(context)) {
            SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
            String[] array = sp.getString("bloodpressure_max", "0 / 0").split(" / ", 0);
            return Integer.parseInt(array[0]);
        }

        return 0;
    }

    public static int getBloodPressureMaxLo(Context context) {
        if (chkBloodPressureToday(context)) {
            SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
            String[] array = sp.getString("bloodpressure_max", "0 / 0").split(" / ", 0);
            return Integer.parseInt(array[1]);
        }

        return 0;
    }

    public static void setBloodPressureMin(Context context, String bloodpressure_min) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("bloodpressure_min", bloodpressure_min);
        ed.apply();
    }

    public static String getBloodPressureMin(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        return sp.getString("bloodpressure_min", "0 / 0");
    }

    /**
     * Parses the first field of the min reading, returning 0 when the timestamp is not from today.
     */
    public static int getBloodPressureMinHi(Context context) {
        if (chkBloodPressureToday(context)) {
            SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
            String[] array = sp.getString("bloodpressure_min", "0 / 0").split(" / ", 0);
            return Integer.parseInt(array[0]);
        }

        return 0;
    }

    /**
     * Unlike the other five Hi/Lo getters, this one returns 999 rather than 0 when the timestamp
     * is not from today.
     */
    public static int getBloodPressureMinLo(Context context) {
        if (chkBloodPressureToday(context)) {
            SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
            String[] array = sp.getString("bloodpressure_min", "0 / 0").split(" / ", 0);
            return Integer.parseInt(array[1]);
        }

        return 999;
    }

    /**
     * The Hi/Lo getters above return parsed values only while this string begins with today's
     * yyyyMMdd date. Readings saved without updating it therefore read back as 0, or 999 for
     * getBloodPressureMinLo.
     */
    public static void setLastUpdateTimeBloodPressure(Context context, String update_time) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("date_time_bloodpressure", update_time);
        ed.apply();
    }

    public static String getLastUpdateTimeBloodPressure(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        return sp.getString("date_time_bloodpressure", "00000000000000");
    }

    /**
     * Blood oxygen, breathing rate and body temperature share the single date_time_mix timestamp
     * rather than having one each.
     */
    public static void setBloodOxygen(Context context, String bloodoxygen) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("bloodoxygen", bloodoxygen);
        ed.apply();
    }

    public static String getBloodOxygen(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        return sp.getString("bloodoxygen", "0");
    }

    public static void setBreathingRate(Context context, String breathingrate) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("breathingrate", breathingrate);
        ed.apply();
    }

    public static String getBreathingRate(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        return sp.getString("breathingrate", "0");
    }

    public static void setBodyTemperature(Context context, String bodytemperature) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("bodytemperature", bodytemperature);
        ed.apply();
    }

    public static String getBodyTemperature(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        return sp.getString("bodytemperature", "0");
    }

    public static void setLastUpdateTimeMix(Context context, String update_time) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("date_time_mix", update_time);
        ed.apply();
    }

    public static String getLastUpdateTimeMix(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        return sp.getString("date_time_mix", "00000000000000");
    }

    /**
     * Removes every ztx_data key this class writes (eight readings and four timestamps) in one
     * apply(). Device, user and setting files are untouched, and the data getters then return
     * their defaults.
     */
    public static void removeDeviceData(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.remove("steps");
        ed.remove("heartrate");
        ed.remove("bloodpressure_near");
        ed.remove("bloodpressure_max");
        ed.remove("bloodpressure_min");
        ed.remove("bloodoxygen");
        ed.remove("breathingrate");
        ed.remove("bodytemperature");
        ed.remove("date_time_steps");
        ed.remove("date_time_heartrate");
        ed.remove("date_time_bloodpressure");
        ed.remove("date_time_mix");
        ed.apply();
    }

    /**
     * Both span settings are strings that default to "10" when unset.
     */
    public static void setHeartrateSpan(Context context, String heartrate_span) {
        SharedPreferences sp = context.getSharedPreferences("ztx_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("heartrate_span", heartrate_span);
        ed.apply();
    }

    public static String getHeartrateSpan(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_setting", Context.MODE_PRIVATE);
        return sp.getString("heartrate_span", "10");
    }

    public static void setTemperatureSpan(Context context, String temperature_span) {
        SharedPreferences sp = context.getSharedPreferences("ztx_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("temperature_span", temperature_span);
        ed.apply();
    }

    public static String getTemperatureSpan(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_setting", Context.MODE_PRIVATE);
        return sp.getString("temperature_span", "10");
    }

    /**
     * Kept as text. The getter returns the string "false" when unset, so callers receive a text
     * flag rather than a boolean.
     */
    public static void setLocation(Context context, String location) {
        SharedPreferences sp = context.getSharedPreferences("ztx_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("location", location);
        ed.apply();
    }

    public static String getLocation(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ztx_setting", Context.MODE_PRIVATE);
        return sp.getString("location", "false");
    }

    /**
     * Formats the current date as yyyyMMdd and tests it as a prefix of the stored blood-pressure
     * timestamp, so the result is true only when that timestamp starts with today's date.
     */
    private static boolean chkBloodPressureToday(Context context) {
        final String date_time_bloodpressure = getLastUpdateTimeBloodPressure(context);

        // android.icu SimpleDateFormat uses the device's default time zone, so "today" follows the
        // local clock. A new formatter is made per call, so none is shared between threads.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
        String date_time_now = df.format(new Date());

        // Only the first eight characters are compared; whatever follows the date in the stored
        // value has no effect.
        return date_time_bloodpressure.startsWith(date_time_now);
    }

    /**
     * Server certificates are checked by the platform's default trust manager through
     * PlatformX509TrustManager. Any setup failure is rethrown as an unchecked RuntimeException.
     */
    public static OkHttpClient getOkHttpClient() {
        try {
            // A new builder per call means each returned client gets its own connection pool and
            // dispatcher; nothing is cached between calls.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // プラットフォーム既定の証明書検証を行うSSLContextを作成
            final PlatformX509TrustManager trustManager = new PlatformX509TrustManager();
            // Constructing the wrapper on the line above already loads the platform trust manager,
            // so a missing one fails before this point and reaches the catch below.
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // Null key managers mean the client presents no certificate of its own. The wrapper is
            // the only trust manager, and SecureRandom supplies handshake randomness.
            sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());

            // 作成したSSLContextを使用するようにOkHttpClientを設定
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);

            // OkHttp keeps the trust manager passed to sslSocketFactory for cleaning certificate
            // chains, which is why it is the same instance the SSLContext was initialised with.
            return builder.build();
        } catch (Exception e) {
            // Catches NoSuchAlgorithmException and KeyManagementException from the SSLContext
            // calls, and the IllegalStateException from loading the platform trust manager,
            // keeping each as the cause.
            throw new RuntimeException(e);
        }
    }

    // プラットフォーム既定の証明書検証に委譲するTrustManager
    static class PlatformX509TrustManager implements X509TrustManager {
        /**
         * Set once per instance during construction, so any lookup failure comes out of the
         * constructor as IllegalStateException.
         */
        private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

        /**
         * Asks the factory for the default algorithm's managers and returns the first
         * X509TrustManager it finds, skipping other manager types.
         */
        private static X509TrustManager loadPlatformTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted CA store.
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                // Checked factory errors become unchecked so this method can run from a field
                // initialiser without a throws clause on the constructor.
                throw new IllegalStateException(e);
            }
            // Reached only when the factory returned no X509TrustManager.
            throw new IllegalStateException("No X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client chains are judged by the same platform manager, and its CertificateException
            // passes through unchanged.
            platformTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // A CertificateException from the platform manager propagates and fails the TLS
            // handshake; a normal return accepts the server chain.
            platformTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Reports the platform store's issuers, the same set the two checks above rely on.
            return platformTrustManager.getAcceptedIssuers();
        }
    }
}
