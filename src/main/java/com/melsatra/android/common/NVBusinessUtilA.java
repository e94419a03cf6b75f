/*
 * Static helpers used across the app's screens. They cover an install id and a push user kept in
 * one private preferences file, app version and locale lookups, and S3 picture downloads through
 * AmazonClientManager. They also build MD5 hex strings and Wi-Fi QR text, and format dates in a
 * device's time zone. validateCameraID returns result codes that share one code space with
 * NVBusinessUtil's camera-name codes, and getMessageByUtilCode turns all of them into localized
 * text; getAPIReturnMessage does the same for service errors. Dialog builders round it off, and
 * apart from SharedPreferences nothing is kept between calls.
 */
package com.melsatra.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.belvenix.business.NVBusinessUtil;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.qkeeper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/** 业务工具: 设备标识, 对话框, 错误信息, AWS 图片下载等 */
public class NVBusinessUtilA {
    /**
     * Name of the private preferences file that holds the install id under "udid" and the push
     * user under "pns_user".
     */
    private static final String PREFS = "nv_business";

    // codes of validateCameraID, 0 = valid (NVBusinessUtil.validateCameraName has its own)
    public static final int CODE_CAMERAID_EMPTY = 1;
    public static final int CODE_CAMERAID_LENGTH = 2;
    public static final int CODE_CAMERAID_FORMAT = 3;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** a random id of this installation, kept in the preferences */
    public static String getUDID(Context context) {
        // The id is made once, and later calls read it back, so it stays the same until the app's
        // data is cleared.
        String udid = prefs(context).getString("udid", null);
        if (udid == null) {
            // UUID text is 36 characters including four hyphens, so removing them leaves 32 hex
            // digits.
            udid = UUID.randomUUID().toString().replace("-", "");
            // commit() writes synchronously, so the id is stored before it is returned.
            prefs(context).edit().putString("udid", udid).commit();
        }
        return udid;
    }

    public static String getLocale(Context context) {
        return context.getResources().getConfiguration().locale.toString();
    }

    public static int getAppVersionCode(Context context) {
        try {
            // Any failure of the package lookup yields 0, and versionName's lookup below yields an
            // empty string, so callers never get an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** remembers the user the push registration belongs to */
    public static void savePNSUser(Context context) {
        // With nobody logged in the credential is null, and any push user already kept is left
        // unchanged.
        NVUserCredential user = NVRestFactory.getKeyManager().loadUserCredential();
        if (user != null) {
            prefs(context).edit().putString("pns_user", user.username).commit();
        }
    }

    public static void cleanPNSUser(Context context) {
        prefs(context).edit().remove("pns_user").commit();
    }

    public static SharedPreferences getAWSCredentialSP(Context context) {
        return context.getSharedPreferences("aws_credential", Context.MODE_PRIVATE);
    }

    /** downloads bucket/key into target; false if it can't be had */
    public static boolean downloadAWSFile(AmazonClientManager clientManager, String bucket, String key, File target) {
        // try-with-resources closes both streams on every path. With no valid kept credential,
        // s3() gives an anonymous client.
        try (InputStream in = clientManager.s3().getObject(bucket, key).getObjectContent();
             OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, such as a missing object, a network error or a missing parent
            // folder, the partly written file is removed so no truncated picture remains.
            target.delete();
            return false;
        }
        return true;
    }

    /** key of a motion-capture picture of the user's camera */
    public static String getMCKey(String username, String serialNumber, String imageKey) {
        // A plain slash join with no checks or escaping: "u1", "SN9", "a.jpg" gives
        // "u1/SN9/a.jpg".
        return username + "/" + serialNumber + "/" + imageKey;
    }

    public static String getMD5(String s) {
        try {
            // The digest is 16 bytes, so the result is 32 lowercase hex digits.
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff"
                // instead of a sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Wraps the checked exceptions of the algorithm and charset lookups into an unchecked
            // one.
            throw new IllegalStateException(e);
        }
    }

    /** the Wi-Fi part of the QR code the camera reads; \ ; , : and " in the name and password escaped with a \ */
    public static String getWiFiConfigMessage(String ssid, String pass) {
        // Neither argument may be null. For example, ssid "a;b" and pass "x" give
        // WIFI:S:a\;b;P:x;; because the replacement puts one backslash before each matched
        // character.
        return "WIFI:S:" + ssid.replaceAll("([\\\\;,:\"])", "\\\\$1") + ";P:" + pass.replaceAll("([\\\\;,:\"])", "\\\\$1") + ";;";
    }

    public static TimeZone getDeviceTimeZone(Context context, NVDeviceNode node) {
        // Serial numbers starting with "01" or "02" use UTC; a null node, a null serial or any
        // other serial uses the phone's default zone.
        if (node != null && node.serialNumber != null
                && (node.serialNumber.startsWith("01") || node.serialNumber.startsWith("02"))) {
            return TimeZone.getTimeZone("UTC");
        }
        return TimeZone.getDefault();
    }

    public static String getDeviceDayStr(long date, Context context, NVDeviceNode node) {
        // A new formatter is made on each call, since SimpleDateFormat holds mutable state.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Example: date 0 formats as "1970-01-01" in UTC, while in a zone west of UTC the same
        // instant gives "1969-12-31".
        f.setTimeZone(getDeviceTimeZone(context, node));
        return f.format(new Date(date));
    }

    public static int validateCameraID(String id) {
        // Ids made only of spaces count as empty. The checks run in this order, so only the first
        // failing rule's code is returned.
        if (id == null || id.trim().length() == 0) {
            return CODE_CAMERAID_EMPTY;
        }
        // The length is measured on the untrimmed text, so 21 characters give 2 before the format
        // is checked.
        if (id.length() > 20) {
            return CODE_CAMERAID_LENGTH;
        }
        // Only ASCII letters and digits pass: "AB-12" gives 3 and "AB12" gives 0.
        if (!id.matches("[0-9A-Za-z]+")) {
            return CODE_CAMERAID_FORMAT;
        }
        return 0;
    }

    public static String getMessageByUtilCode(int code, Context context) {
        switch (code) {
            case CODE_CAMERAID_EMPTY:
                return context.getString(R.string.err_cameraid_empty);
            case CODE_CAMERAID_LENGTH:
                return context.getString(R.string.err_cameraid_length);
            case CODE_CAMERAID_FORMAT:
                return context.getString(R.string.err_cameraid_format);
            // Java rejects duplicate case labels, so these camera-name codes must differ from the
            // three camera-id codes above.
            case NVBusinessUtil.CODE_CAMERANAME_EMPTY:
                return context.getString(R.string.err_cameraname_empty);
            case NVBusinessUtil.CODE_CAMERANAME_TOO_LONG:
                return context.getString(R.string.err_cameraname_length);
            default:
                // Any unmapped code is passed as the argument of the err_util_unknown format
                // string.
                return context.getString(R.string.err_util_unknown, code);
        }
    }

    /** the message of an error the service answered, by its NVRestAPIReturnErrorCode */
    public static String getAPIReturnMessage(NVAPIException e, Context context) {
        NVRestAPIReturnErrorCode code = e.getReturnErrorCode();
        // Switching on a null enum throws NullPointerException, so the exception must carry a
        // return code.
        switch (code) {
            case CREDENTIAL_INVALID:
                return context.getString(R.string.rr_err_user_pwd_not_match_login);
            case TOKEN_INVALID:
                return context.getString(R.string.token_error);
            case NETWORK_ERROR:
                return context.getString(R.string.api_err_network_error);
            case PARAMETER_INVALID:
                return context.getString(R.string.api_err_parameter_invalid);
            case USER_NOT_EXIST:
                return context.getString(R.string.api_err_user_not_exist);
            case PERMISSION_DENIED:
                return context.getString(R.string.api_err_permission_denied);
            case DEVICE_NOT_EXIST:
                return context.getString(R.string.api_err_device_not_exist);
            case DEVICE_ALREADY_REGISTERED:
                return context.getString(R.string.api_err_device_already_registered);
            case EVENT_NOT_EXIST:
                return context.getString(R.string.api_err_event_not_exist);
            case BANK_CARD_NOT_EXIST:
                return context.getString(R.string.api_err_bank_card_not_exist);
            case NO_NEW_VERSION:
                return context.getString(R.string.more_version_latest);
            default:
                // Any other code puts its constant's name into the api_err_unknown text.
                return context.getString(R.string.api_err_unknown, code.name());
        }
    }

    /**
     * The dialog is only built; the caller calls show().
     */
    public static ProgressDialog getProgressDialogWithMessage(String msg, Context context) {
        ProgressDialog pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A null message falls back to the loading text.
        pd.setMessage(msg != null ? msg : context.getString(R.string.pd_message_loading_str));
        // Touches outside the dialog do not dismiss it.
        pd.setCanceledOnTouchOutside(false);
        return pd;
    }

    /** shows an error dialog */
    public static AlertDialog getErrorAlertDialogWithMessage(String msg, Context context) {
        AlertDialog d = new AlertDialog.Builder(context).setTitle(R.string.util_err_alert_title_str)
                .setMessage(msg).setPositiveButton(R.string.util_err_alert_button_ok_str, null).create();
        // show() is skipped only when the context is an Activity that is finishing. The dialog is
        // returned either way, so the caller can still dismiss or reuse it.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            d.show();
        }
        return d;
    }

    /** a notice dialog, shown by the caller */
    public static AlertDialog getNoticeAlertDialogWithMessage(int resId, Context context) {
        return new AlertDialog.Builder(context).setMessage(resId)
                .setPositiveButton(R.string.util_notice_alert_button_ok_str, null).create();
    }
}
