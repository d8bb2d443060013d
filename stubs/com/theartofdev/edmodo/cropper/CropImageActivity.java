// Stand-in for Android Image Cropper's crop screen (com.theartofdev.edmodo.cropper), which is not served: it shows
// the picked image with a button that crops it to a centred square, scales it down to a requested size, saves
// that as a JPEG in the app's cache and returns its uri (or the error) to the caller.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";
    static final String EXTRA_MAX_SIZE = "CROP_IMAGE_EXTRA_MAX_SIZE";

    private Button cropButton;
    /** The picked image, decoded once for the preview and the crop; null when it could not be read. */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView preview = new ImageView(this);
        // Decoded from the stream: setImageURI's ImageDecoder path does not run under Robolectric.
        try (InputStream in = getContentResolver().openInputStream(getIntent().getParcelableExtra(EXTRA_SOURCE))) {
            bitmap = BitmapFactory.decodeStream(in);
            preview.setImageBitmap(bitmap);
        } catch (Exception e) {
            // crop() reports an unreadable source
        }
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(v -> crop());
        root.addView(cropButton);
        setContentView(root);
    }

    /**
     * The library's crop screen has no such button and crops from a menu item in its action bar.
     */
    public Button getCropButton() {
        return cropButton;
    }

    private void crop() {
        Intent result = new Intent();
        try {
            if (bitmap == null) {
                throw new IllegalArgumentException("Unreadable or not an image: " + getIntent().getParcelableExtra(EXTRA_SOURCE));
            }
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            int[] max = getIntent().getIntArrayExtra(EXTRA_MAX_SIZE);
            if (max != null && max[0] > 0 && max[1] > 0 && side > Math.min(max[0], max[1])) {
                int scaled = Math.min(max[0], max[1]);
                square = Bitmap.createScaledBitmap(square, scaled, scaled, true);
            }
            File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                square.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            setResult(RESULT_OK, result.putExtra(EXTRA_RESULT, Uri.fromFile(out)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result.putExtra(EXTRA_ERROR, e));
        }
        finish();
    }
}
