// Stand-in for the image picker library's screen (not served here): lists the image files in the
// device's picture, camera and download folders, less the excluded ones, and returns the checked
// ones as "selectedImages".
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends Activity {

    static final String EXTRA_TITLE = "title";
    static final String EXTRA_EXCLUDED = "excluded";

    final ArrayList<String> paths = new ArrayList<>();
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(EXTRA_TITLE)) setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        List<String> excluded = getIntent().getStringArrayListExtra(EXTRA_EXCLUDED);
        // This stub scans three public folders on disk directly, whereas the library's picker
        // lists images through a MediaStore query.
        for (String folder : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM,
                Environment.DIRECTORY_DOWNLOADS}) {
            collect(Environment.getExternalStoragePublicDirectory(folder), excluded == null ? new ArrayList<>() : excluded);
        }

        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> finishWithSelection());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(done);
        layout.addView(list);
        setContentView(layout);
    }

    /** Image files below folder, hidden folders left out, as a gallery would. */
    private void collect(File folder, List<String> excluded) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().startsWith(".")) continue;
            if (file.isDirectory()) {
                collect(file, excluded);
            } else if (file.getName().toLowerCase().matches(".*\\.(png|jpe?g|webp|gif|bmp)")
                    && !excluded.contains(file.getAbsolutePath())) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    void finishWithSelection() {
        ArrayList<Image> selected = new ArrayList<>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < paths.size(); i++) {
            if (checked.get(i)) selected.add(new Image(paths.get(i)));
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("selectedImages", selected));
        finish();
    }
}
