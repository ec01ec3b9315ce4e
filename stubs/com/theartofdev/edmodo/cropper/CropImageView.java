// Stand-in for the Android Image Cropper library (not served by any registry): only the crop shape
// option that the app passes to the crop screen.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    private CropImageView() {
    }
}
