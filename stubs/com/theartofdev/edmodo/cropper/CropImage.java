// Stand-in for the Android Image Cropper library (com.theartofdev.edmodo:android-image-cropper, not served
// by any registry): the builder that starts the crop screen and the reader of its result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";
    static final String EXTRA_TITLE = "title";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * Reads the result of the crop screen: the Uri of the cropped file.
     */
    public static ActivityResult getActivityResult(Intent data) {
        // Null data throws here, unlike the library, which returns null for it.
        return new ActivityResult(data.getData());
    }

    public static final class ActivityBuilder {
        private final Intent mIntent = new Intent();

        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            // The stand-in screen has no flip controls.
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            // The stand-in screen has no crop menu.
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence title) {
            mIntent.putExtra(EXTRA_TITLE, title);
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            // The shape only outlines the crop area on screen; the cropped file is a rectangle either way.
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            mIntent.putExtra(EXTRA_ASPECT_X, aspectRatioX);
            mIntent.putExtra(EXTRA_ASPECT_Y, aspectRatioY);
            return this;
        }

        public void start(Activity activity) {
            mIntent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(mIntent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri mUri;

        ActivityResult(Uri uri) {
            mUri = uri;
        }

        public Uri getUri() {
            return mUri;
        }

        /**
         * The stand-in always returns a file, never an in-memory bitmap.
         */
        public Bitmap getBitmap() {
            return null;
        }
    }
}
