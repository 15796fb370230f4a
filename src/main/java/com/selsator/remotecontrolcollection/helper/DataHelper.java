/*
 * Static helpers for the remote-control app: converting ints, bytes and UTF-8 text for command
 * payloads, reading streams into bytes, text or bitmaps, reading device and app identity, a
 * key-based character shift wrapped in Base64, and reading and writing stored values. No state is
 * kept between calls except the two preference stores. The setPreference, getPreference,
 * checkPreference and deletePreference overloads use the private file named by PREF_FILE_NAME,
 * while getSetting reads the app's default shared preferences, so a value written with
 * setPreference is not returned by getSetting. Both bitmap decoders retry once at reduced
 * resolution on OutOfMemoryError and return null on other failures.
 */
package com.selsator.remotecontrolcollection.helper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

public class DataHelper {

    public static final String PREF_FILE_NAME = "rcc_preferences";
    public static final String PREF_COMMANDS_SENT = "commands_sent";
    public static final String PREF_HAS_SEEN_WELCOME = "pref_has_seen_welcome";

    /**
     * Looked up once; UTF-8 is always present on the platform, so the encode and decode helpers
     * need no checked exception.
     */
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Shifts the range 0..255 down by 128 rather than casting. For example, 0 becomes -128, 128
     * becomes 0 and 255 becomes 127; signedByteToInt undoes it.
     */
    public static byte intToSignedByte(int i) {
        return (byte) (i - (Byte.MAX_VALUE + 1));
    }

    /**
     * putInt writes the value big-endian into the first four bytes, so byteSize must be at least 4
     * or a BufferOverflowException is thrown; any extra bytes stay zero. For example, 258 with
     * size 4 gives {0, 0, 1, 2}.
     */
    public static byte[] intToByteArray(int i, int byteSize) {
        return ByteBuffer.allocate(byteSize).putInt(i).array();
    }

    /**
     * Adds 128 back, mapping -128 to 0, 0 to 128 and 127 to 255, so results lie in 0..255.
     */
    public static int signedByteToInt(byte b) {
        return Math.min(255, b + (Byte.MAX_VALUE + 1));
    }

    public static byte[] encodeUTF8(String string) {
        return string.getBytes(UTF8_CHARSET);
    }

    public static String decodeUTF8(byte[] bytes) {
        return new String(bytes, UTF8_CHARSET);
    }

    /**
     * Decodes from offset to the end of the array; offset must lie between 0 and bytes.length,
     * e.g. 1 to skip a one-byte header.
     */
    public static String decodeUTF8(byte[] bytes, int offset) {
        return new String(bytes, offset, bytes.length - offset, UTF8_CHARSET);
    }

    /**
     * Prints each byte as a signed decimal, so {1, -2} renders as "[ 1 -2 ]", and a value of 200
     * sent through intToSignedByte shows as 72.
     */
    public static String commandToString(byte[] command) {
        String commandString = "[ ";
        for (byte b : command) {
            commandString += b + " ";
        }
        commandString += "]";
        return commandString;
    }

    /**
     * The stream is read to its end but not closed; the caller keeps ownership.
     */
    public static byte[] inputStreamToByte(InputStream in) throws IOException {
        // For a ByteArrayInputStream, available() equals the bytes remaining, so one read fills
        // the array exactly. Other streams are copied in 1024-byte chunks until read returns -1.
        if (in instanceof ByteArrayInputStream) {
            int size = in.available();
            byte[] bytes = new byte[size];
            in.read(bytes, 0, size);
            return bytes;
        } else {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (; ; ) {
                int rc = in.read(buffer, 0, 1024);
                if (rc == -1) break;
                bo.write(buffer, 0, rc);
            }
            return bo.toByteArray();
        }
    }

    /**
     * readLine strips line terminators, so multi-line input comes back joined, e.g. "a\nb" gives
     * "ab". The stream is decoded as UTF-8 and left open.
     */
    public static String inputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder data = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            data.append(line);
        }
        return new String(data);
    }

    public static Bitmap inputStreamToBitmap(InputStream inputStream) {
        Bitmap bitmap = null;
        try {
            try {
                // Buffering and marking with an unlimited read limit keeps every byte read, so
                // reset can rewind to the start for the second decode.
                inputStream = new BufferedInputStream(inputStream);
                inputStream.mark(Integer.MAX_VALUE);
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (OutOfMemoryError e) {
                inputStream.reset();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves width and height, so the retry needs roughly a quarter
                // of the pixel memory.
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }
        } catch (Exception e) {
        }
        // Null when the data is not an image, or when any exception escapes, including a failed
        // reset.
        return bitmap;
    }

    public static Bitmap byteArrayToBitmap(byte[] bytes, int startPosition) {
        Bitmap bitmap = null;
        try {
            try {
                // startPosition skips leading bytes before the image data; decodeByteArray returns
                // null when the remaining bytes are not an image.
                bitmap = BitmapFactory.decodeByteArray(bytes, startPosition, bytes.length - startPosition);
            } catch (OutOfMemoryError e) {
                Log.e("rcc", "Out of memory, compressing bitmap");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeByteArray(bytes, startPosition, bytes.length - startPosition, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static byte[] concatenateByteArrays(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Yields the same four big-endian bytes as intToByteArray(value, 4), e.g. 1 gives {0, 0, 0,
     * 1}.
     */
    public static byte[] getBytesFromInt(int value) {

        try {
            ByteBuffer buffer = ByteBuffer.allocate(4).putInt(value);
            return buffer.array();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new byte[]{1, 1, 1, 1};
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getDeviceOs() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Reads versionName from this app's own package info and falls back to "n.a." when the lookup
     * fails.
     */
    public static String getAppVersion(Application application) {
        String version = "n.a.";
        try {
            PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "n.a.";
        }
        return version;
    }

    /**
     * Same lookup as getAppVersion, returning 0 when the package cannot be found.
     */
    public static int getAppVersionCode(Application application) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
        return versionCode;
    }

    public static String getDeviceId(Application application) {

        final TelephonyManager tm = (TelephonyManager) application.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Prefixing with "" turns a null result into the text "null", so the hashCode calls below
        // never see null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + Settings.Secure.getString(application.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The high 64 bits come from the ANDROID_ID hash. The low 64 bits combine the telephony
        // device ID hash, shifted into the upper half, with the SIM serial hash OR'd in below.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }

    /**
     * Adds a key character to each input character, cycling through the key. With key "ab",
     * indexes 0, 1 and 2 use 'a', 'b' and 'a'. Each sum keeps only its low 8 bits before URL-safe
     * Base64 encoding. The key must be non-empty, or the modulo throws ArithmeticException.
     */
    public static String encrypt(String stringToEncrypt, String secretEncryptionKey) {
        byte[] bytesToEncrypt = new byte[stringToEncrypt.length()];
        String encryptedString = "";
        for (int i = 0; i < stringToEncrypt.length(); i++) {
            char c = stringToEncrypt.charAt(i);
            c += secretEncryptionKey.substring(i % secretEncryptionKey.length(), i % secretEncryptionKey.length() + 1).charAt(0);
            encryptedString += c;
            bytesToEncrypt[i] = (byte) c;
        }
        byte[] encoded = Base64.encode(bytesToEncrypt, Base64.URL_SAFE);
        return new String(encoded);
    }

    /**
     * Base64-decodes the input, then subtracts the same cycling key character from each byte. It
     * needs the exact key passed to encrypt, and a non-empty one.
     */
    public static String decrypt(String stringToDecrypt, String secretEncryptionKey) {
        byte[] bytesToDecrypt = Base64.decode(stringToDecrypt, Base64.DEFAULT);
        String decryptedString = "";
        for (int i = 0; i < bytesToDecrypt.length; i++) {
            char c = (char) bytesToDecrypt[i];
            c -= secretEncryptionKey.substring(i % secretEncryptionKey.length(), i % secretEncryptionKey.length() + 1).charAt(0);
            decryptedString += c;
        }
        return decryptedString;
    }

    public static void setPreference(String label, String value, Application application) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(PREF_FILE_NAME, Application.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putString(label, value);
        // commit writes to storage synchronously and blocks until done, so a read made right after
        // the call sees the new value.
        preferencesEditor.commit();
    }

    public static void setPreference(String label, Boolean value, Application application) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(PREF_FILE_NAME, Application.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putBoolean(label, value);
        preferencesEditor.commit();
    }

    public static void setPreference(String label, int value, Application application) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(PREF_FILE_NAME, Application.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putInt(label, value);
        preferencesEditor.commit();
    }

    public static void setPreference(String label, long value, Application application) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(PREF_FILE_NAME, Application.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putLong(label, value);
        preferencesEditor.commit();
    }

    public static void deletePreference(String label, Application application) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(PREF_FILE_NAME, Application.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.remove(label);
        preferencesEditor.commit();
    }

    /**
     * True when the key exists with a value of any type.
     */
    public static Boolean checkPreference(String label, Application application) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(PREF_FILE_NAME, Application.MODE_PRIVATE);
        return sharedPreferences.contains(label);
    }

    public static String getPreference(String label, Application application) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(PREF_FILE_NAME, Application.MODE_PRIVATE);
        // Null when the key is absent.
        return sharedPreferences.getString(label, null);
    }

    public static Boolean getPreference(String label, Boolean defaultValue, Application application) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(PREF_FILE_NAME, Application.MODE_PRIVATE);
        return sharedPreferences.getBoolean(label, defaultValue);
    }

    public static int getPreference(String label, int defaultValue, Application application) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(PREF_FILE_NAME, Application.MODE_PRIVATE);
        return sharedPreferences.getInt(label, defaultValue);
    }

    public static long getPreference(String label, long defaultValue, Application application) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(PREF_FILE_NAME, Application.MODE_PRIVATE);
        return sharedPreferences.getLong(label, defaultValue);
    }

    /**
     * Reads the app's default shared preferences, a store separate from PREF_FILE_NAME; null when
     * the key is absent.
     */
    public static String getSetting(String label, Application application) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        return preferences.getString(label, null);
    }

    public static Boolean getSetting(String label, Boolean defaultValue, Application application) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        return preferences.getBoolean(label, defaultValue);
    }

    /**
     * Returns the first subList entry, lowercased and trimmed, that equals any selection entry
     * once both are compared ignoring case and outer whitespace. For example, ["Foo ", "bar"] and
     * ["BAR", "foo"] give "foo", because subList order decides. Returns null when there is no
     * match or either list is empty.
     */
    public static String listContains(List<String> subList, List<String> selection) {
        if (subList.size() == 0 || selection.size() == 0) {
            return null;
        }
        for (int i = 0; i < subList.size(); i++) {
            String subElement = subList.get(i).toLowerCase().trim();
            for (int j = 0; j < selection.size(); j++) {
                String selectionElement = selection.get(j).toLowerCase().trim();
                if (subElement.equals(selectionElement)) {
                    return subElement;
                }
            }
        }
        return null;
    }

    public static void copyToClipboard(String label, String text, Context context) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the current primary clip; the label is the clip's description, and the text is
        // what gets pasted.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(label, text));
    }

}
