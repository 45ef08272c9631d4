package com.google.android.gms.vision.barcode;

/** Stand-in for Google Play services Vision (not served for android.support): one code read in a frame. */
public class Barcode {
    public static final int QR_CODE = 256;

    public String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
