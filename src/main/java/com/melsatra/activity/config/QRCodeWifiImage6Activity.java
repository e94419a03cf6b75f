/*
 * Sixth step of QR set-up: draws the static qrMessage as a QR code four-fifths of the screen wide
 * for the camera to read. qrMessage must be set before start is called, because onCreate encodes
 * whatever it holds at that moment. On next, the screen hands over to ConfigLoadingActivity with
 * the add mode and, when needGetDeviceInfo was set, the serial number from AddCameraStep2Activity.
 * Any click finishes this screen.
 */
package com.melsatra.activity.config;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melsatra.AddCameraStep1Activity;
import com.melsatra.AddCameraStep2Activity;
import com.melsatra.android.common.NVUtils;
import com.melsatra.app.NetViewApp;
import com.qkeeper.R;

import java.util.EnumMap;
import java.util.Map;

/** QR set-up, step 6: shows the Wi-Fi message as a QR code for the camera to read */
public class QRCodeWifiImage6Activity extends BaseConfigActivity implements View.OnClickListener {
    /** set when the serial number is known (typed before): the camera is then looked for by it */
    public static boolean needGetDeviceInfo = false;
    /** the message made by NetViewApp.makeQrcodeMessage */
    public static String qrMessage;
    private int mode;
    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_wifi_image6_layout);
        NetViewApp.getInstanc().addBackGroundActivity(this);
        mode = getIntent().getIntExtra("key add mode", AddCameraStep1Activity.KEY_MODE_NETVIEW_3);
        ((TextView) findViewById(R.id.navbar_label_tv)).setText(R.string.navbar_label_addcamera_str);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(this);
        findViewById(R.id.next_btn).setOnClickListener(this);
        // Example: a 1080-pixel-wide screen gives an 864 by 864 code.
        int size = NVUtils.getScreenWidth(this) * 4 / 5;
        qrBitmap = makeQRCode(qrMessage, size);
        ((ImageView) findViewById(R.id.qrcode_image)).setImageBitmap(qrBitmap);
        setConfig();
    }

    public static Bitmap makeQRCode(String message, int size) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // UTF-8 lets non-ASCII text in the message be encoded; MARGIN sets the quiet zone around
        // the code in modules.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 2);
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(message, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            // An encoding failure becomes an unchecked exception that propagates out of onCreate.
            throw new IllegalArgumentException(e);
        }
        // Width and height are read from the matrix rather than taken from size, so the bitmap
        // matches what the writer produced.
        int w = m.getWidth(), h = m.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels are row-major at index y * w + x, black for set modules and white
                // otherwise.
                pixels[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_btn) {
            // the camera heard/read the code: wait for it
            String serial = needGetDeviceInfo && !TextUtils.isEmpty(AddCameraStep2Activity.serialNumber)
                    ? AddCameraStep2Activity.serialNumber : null;
            // Cleared after use, so a later pass through this screen does not reuse the serial
            // unless the flag is set again.
            needGetDeviceInfo = false;
            // The serial passed on is null when none was known.
            ConfigLoadingActivity.gotConfigLoadingActivity(this, serial, mode);
        }
        finish();
    }

    public static void start(Activity activity, int mode) {
        Intent it = new Intent(activity, QRCodeWifiImage6Activity.class);
        it.putExtra("key add mode", mode);
        activity.startActivity(it);
    }
}
