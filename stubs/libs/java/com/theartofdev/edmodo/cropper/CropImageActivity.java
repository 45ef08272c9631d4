package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Stand-in for Android-Image-Cropper's screen (not served for android.support): with no
 * interaction it reads the image, crops it centred (or to the initial window given) to the aspect
 * asked, scales it within the minimum and maximum result sizes, masks it to an oval when asked,
 * writes it to a file and returns its Uri.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            Bitmap cropped = crop(getIntent());
            boolean oval = getIntent().getBooleanExtra("oval", false);
            File file = File.createTempFile("cropped", oval ? ".png" : ".jpg", getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                cropped.compress(oval ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, result.putExtra(CropImage.RESULT, Uri.fromFile(file)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result.putExtra(CropImage.ERROR, e));
        }
        finish();
    }

    private Bitmap crop(Intent intent) throws Exception {
        Bitmap source;
        try (InputStream in = getContentResolver().openInputStream((Uri) intent.getParcelableExtra(CropImage.SOURCE))) {
            source = BitmapFactory.decodeStream(in);
        }
        if (source == null) throw new IllegalArgumentException("Not an image: " + intent.getParcelableExtra(CropImage.SOURCE));
        int minW = intent.getIntExtra("minWidth", 0), minH = intent.getIntExtra("minHeight", 0);
        int maxW = intent.getIntExtra("maxWidth", Integer.MAX_VALUE), maxH = intent.getIntExtra("maxHeight", Integer.MAX_VALUE);
        int aspectX = intent.getIntExtra("aspectX", 0), aspectY = intent.getIntExtra("aspectY", 0);
        if (aspectX == 0 && minW > 0 && minW == maxW && minH == maxH) {
            aspectX = minW;
            aspectY = minH;
        }
        Rect window = intent.getParcelableExtra("rect");
        if (window == null || !window.intersect(0, 0, source.getWidth(), source.getHeight())) {
            int w = source.getWidth(), h = source.getHeight();
            if (aspectX > 0 && aspectY > 0) {
                if (w * aspectY > h * aspectX) w = h * aspectX / aspectY;
                else h = w * aspectY / aspectX;
            }
            int left = (source.getWidth() - w) / 2, top = (source.getHeight() - h) / 2;
            window = new Rect(left, top, left + w, top + h);
        }
        // The library keeps the crop window within the minimum and maximum result sizes and does
        // not scale the result; here the window is scaled into them instead.
        float scale = Math.min(1f, Math.min((float) maxW / window.width(), (float) maxH / window.height()));
        scale = Math.max(scale, Math.max((float) minW / window.width(), (float) minH / window.height()));
        int outW = Math.max(1, Math.round(window.width() * scale)), outH = Math.max(1, Math.round(window.height() * scale));
        Bitmap result = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The library's oval shape only outlines the window, and its result stays rectangular;
        // this stub masks the result to the oval and saves it as PNG.
        if (intent.getBooleanExtra("oval", false)) {
            canvas.drawOval(new RectF(0, 0, outW, outH), paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(source, window, new Rect(0, 0, outW, outH), paint);
        return result;
    }
}
