package com.theartofdev.edmodo.cropper;

/** Stand-in for Android-Image-Cropper (not served for android.support): the crop options' kinds. */
public class CropImageView {
    public enum ScaleType {
        FIT_CENTER, CENTER, CENTER_CROP, CENTER_INSIDE
    }

    public enum CropShape {
        RECTANGLE, OVAL
    }
}
