// Stand-in for the image picker library (not served here): the builder calls that MainActivity
// makes, which start ImagePickerActivity for request code 553.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

public class ImagePicker {

    public static final int REQUEST_CODE = 553;

    private final Activity activity;
    private final Intent intent;

    private ImagePicker(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, ImagePickerActivity.class);
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    /** Lets the user pick several images; the stand-in always does. */
    public ImagePicker multi() {
        return this;
    }

    /** The picker's title. */
    public ImagePicker title(String title) {
        intent.putExtra(ImagePickerActivity.EXTRA_TITLE, title);
        return this;
    }

    /** A display option of the library that the stand-in has no counterpart for. */
    public ImagePicker b() {
        return this;
    }

    /** A display option of the library that the stand-in has no counterpart for. */
    public ImagePicker c() {
        return this;
    }

    /** Files that the picker leaves out. */
    public ImagePicker exclude(ArrayList<File> excluded) {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : excluded) paths.add(file.getAbsolutePath());
        intent.putStringArrayListExtra(ImagePickerActivity.EXTRA_EXCLUDED, paths);
        return this;
    }

    /** Starts the picker; its result comes back to the activity under REQUEST_CODE. */
    public void start() {
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
