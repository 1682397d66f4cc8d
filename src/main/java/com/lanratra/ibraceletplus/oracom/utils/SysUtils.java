/*
 * Static helpers that report app, device and API identity strings, hash passwords, create and
 * query files on external storage, and format bytes as hex. calcPasswordMd5 and printHexString
 * both go through the private hex helper, each passing its own per-byte format string, which is
 * where their lower-case versus spaced upper-case output comes from.
 */
package com.lanratra.ibraceletplus.oracom.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

public class SysUtils {
    public static String getApiVersion() {
        return CommonAttributes.IPSVR_VERSION;
    }

    public static String getVID() {
        return CommonAttributes.VID;
    }

    /** Lower-case hex MD5 of the UTF-8 password. */
    public static String calcPasswordMd5(String pwd) {
        try {
            // MD5 yields 16 bytes and each is formatted as two digits, so the result is always 32
            // hex characters; a missing algorithm or charset is rethrown unchecked.
            return hex(MessageDigest.getInstance("MD5").digest(pwd.getBytes("UTF-8")), "%02x");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Settings.Secure.ANDROID_ID, "" when unknown. */
    public static String getPhoneId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getPhoneName() {
        return String.format(CommonAttributes.PHONENAME_FMT, Build.MANUFACTURER, Build.MODEL);
    }

    public static String getPhoneOS(Context ctx) {
        return CommonAttributes.OS + " " + Build.VERSION.RELEASE;
    }

    public static String getAppVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String createUID() {
        return UUID.randomUUID().toString();
    }

    /** Makes external storage + relPath; its path without a trailing slash, "" when unavailable. */
    public static String createSDCardDir(String relPath) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        File dir = new File(Environment.getExternalStorageDirectory(), relPath);
        // mkdirs returns false when the directory already exists, so the isDirectory check is what
        // lets an existing directory count as success.
        return dir.mkdirs() || dir.isDirectory() ? dir.getPath() : "";
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    public static boolean fileIsExists(String path) {
        return new File(path).exists();
    }

    /** The whole file, null when it cannot be read. */
    public static byte[] readFileSdcardFileBuffer(String path) {
        File file = new File(path);
        // The buffer is sized from file.length() before opening; a missing file fails to open, and
        // that IOException turns into a null return.
        byte[] buffer = new byte[(int) file.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(buffer);
            in.close();
        } catch (IOException e) {
            return null;
        }
        return buffer;
    }

    public static String printHexString(byte[] data) {
        // Example: {0x0A, (byte) 0xFF} gives "0A FF ", and trim drops the trailing space left by
        // the last byte.
        return data == null ? "" : hex(data, "%02X ").trim();
    }

    private static String hex(byte[] data, String format) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // With a Byte argument, %x prints negative values as unsigned, so (byte) 0xFF becomes
            // ff rather than a sign-extended ffffffff.
            sb.append(String.format(format, b));
        }
        return sb.toString();
    }
}
