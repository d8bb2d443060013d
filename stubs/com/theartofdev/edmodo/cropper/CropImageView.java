// Stand-in for Android Image Cropper's CropImageView (com.theartofdev.edmodo.cropper), which is not served:
// only the option that asks the crop screen for a requested size.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    /**
     * Only SAMPLING here, unlike the library's fuller enum.
     */
    public enum RequestSizeOptions { SAMPLING }
}
