package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

/**
 * Stand-in for Google Play services Vision (not served for android.support): decodes the QR codes
 * of each frame with zxing.
 */
public class BarcodeDetector extends Detector<Barcode> {

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The formats are ignored in this stub, unlike Vision, which detects only the formats
         * given; here only QR codes are read.
         */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }

    @Override
    protected SparseArray<Barcode> detect(Bitmap frame) {
        SparseArray<Barcode> codes = new SparseArray<>();
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        BinaryBitmap imagen = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels)));
        try {
            for (Result result : new QRCodeMultiReader().decodeMultiple(imagen)) {
                codes.append(codes.size(), new Barcode(result.getText()));
            }
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return codes;
    }
}
