package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for Android-Image-Cropper (not served for android.support): builds the intent of
 * CropImageActivity, which crops with no interaction, and reads its result.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String RESULT = "CROP_IMAGE_EXTRA_RESULT";
    static final String ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result of CropImageActivity, or null when there is none (cancelled). */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null || (!data.hasExtra(RESULT) && !data.hasExtra(ERROR))) return null;
        return new ActivityResult((Uri) data.getParcelableExtra(RESULT), (Exception) data.getSerializableExtra(ERROR));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private final Bundle options = new Bundle();

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setInitialCropWindowRectangle(Rect rect) {
            options.putParcelable("rect", rect);
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            options.putInt("aspectX", x);
            options.putInt("aspectY", y);
            return this;
        }

        public ActivityBuilder setMinCropResultSize(int width, int height) {
            options.putInt("minWidth", width);
            options.putInt("minHeight", height);
            return this;
        }

        public ActivityBuilder setMaxCropResultSize(int width, int height) {
            options.putInt("maxWidth", width);
            options.putInt("maxHeight", height);
            return this;
        }

        /**
         * Ignored in this stub, unlike the library, whose crop screen limits zooming to this
         * factor.
         */
        public ActivityBuilder setMaxZoom(int maxZoom) {
            return this;
        }

        /**
         * Ignored in this stub, unlike the library, which fits the image in its crop view by this
         * scale type.
         */
        public ActivityBuilder setScaleType(CropImageView.ScaleType scaleType) {
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            options.putBoolean("oval", shape == CropImageView.CropShape.OVAL);
            return this;
        }

        public Intent getIntent(Context context) {
            return new Intent(context, CropImageActivity.class).putExtra(SOURCE, source).putExtras(options);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
