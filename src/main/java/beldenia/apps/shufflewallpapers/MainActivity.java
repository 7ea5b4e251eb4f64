/*
 * Main screen of the wallpaper shuffler. It restores two switches and a shuffle-interval spinner
 * from preferences, writes each change back, and restarts the scheduled job through the inherited
 * startJob and isMasterEnabled helpers. Buttons are routed by their view tag to image selection,
 * image removal, the battery-optimization screen, the hideable notice and shortcut creation.
 * Request code 111 links the storage-permission request in button_click to
 * onRequestPermissionsResult, which opens the picker once access is granted. Picked images are
 * handled on a background thread: each one gets a thumbnail saved under a hidden Pictures
 * subfolder, bumps a name counter and is added to the database.
 */
package beldenia.apps.shufflewallpapers;

import android.content.Context;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import beldenia.apps.mylibrary.BooleanPrefs;
import beldenia.apps.mylibrary.DisableBatteryOptimize;
import beldenia.apps.mylibrary.FileUtils;
import beldenia.apps.mylibrary.ImageUtils;
import beldenia.apps.mylibrary.MiscUtils;
import beldenia.apps.mylibrary.NumberPrefs;
import beldenia.apps.mylibrary.PrefsStore;

public class MainActivity extends WallpaperShuffler {

    /**
     * Set to the activity itself in onCreate before any helper runs. The listeners and the
     * picker's background thread capture it.
     */
    Context context;
    /**
     * Filled from applyTheme's return value. Only its prefix is read, to derive darkTheme.
     */
    String themeName = "";
    /**
     * Stays false until onUserInteraction sets it. Nothing in this class resets it, so once the
     * user touches the screen every later spinner selection restarts the job.
     */
    boolean userInteracted;
    /**
     * True when the applied theme name starts with "My_Dark". It is forwarded only to the
     * battery-optimization screen.
     */
    boolean darkTheme;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        context = this;
        // The theme is applied before setContentView so the layout inflates with it.
        themeName = applyTheme(context, "");
        darkTheme = themeName.startsWith("My_Dark");

        setContentView(R.layout.activity_main);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Both switches restore with a default of false. applyMasterEnabled acts only on the
        // master key, so the unlock switch only persists its preference here.
        initSwitch(context, "pref_master_enable", "Boolean_Master_Enabled", false);
        initSwitch(context, "pref_shuffle_on_device_unlock", "BOOLEAN_SHUFFLE_ON_DEVICE_UNLOCK", false);

        // Setup spinner for shuffle frequency.
        Spinner spinner = findViewById(R.id.SP_Interval);
        if (spinner == null) {
            Log.i("MST_SW_Main", "Interval Spinner is null");
        }
        else {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.string_array_intervals, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // Posting defers the restore until after the adapter is attached. The resulting
            // selection fires onItemSelected, which saves the same value again.
            spinner.post(new Runnable() {
                @Override
                public void run() {
                    String string = PrefsStore.loadPref(context, "String_Frequency_Interval", "Every Hour");
                    Log.i("MST_SW_Main", "Interval String: " + String.valueOf(string));

                    String[] intervals_values = getResources().getStringArray(R.array.string_array_intervals);
                    int position = 0;
                    // A saved string missing from the array, such as an interval removed from
                    // resources, falls back to position 0, the first entry.
                    if (Arrays.asList(intervals_values).contains(string)) {
                        position = Arrays.asList(intervals_values).indexOf(string);
                    }

                    spinner.setSelection(position);
                }
            });

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    String[] intervals_values = getResources().getStringArray(R.array.string_array_intervals);
                    // The same resource array backs the adapter, so the position maps to the
                    // string the user saw.
                    PrefsStore.savePref(context, "String_Frequency_Interval", intervals_values[position]);

                    // The preference is written on every selection, including the one made from
                    // the restore posted above, but the job restarts only once the user has touched
                    // the screen. onUserInteraction sets this flag, so restoring the saved
                    // interval does not reschedule anything.
                    if (userInteracted) {
                        startJob(context, false, isMasterEnabled(context));
                        logMessage(context, "MST_SW_Main", "Interval Changed", "Frequency: " + intervals_values[position]);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Index 0 is read as height and index 1 as width. A zero value is replaced by a 1920 x
        // 1080 default, so a height of 0 and a width of 720 store 1920 and 720.
        int[] sizes = MiscUtils.getScreenSize(context, true);
        int originalHeight = sizes[0];
        int originalWidth = sizes[1];
        int bestHeight = (originalHeight == 0) ? 1920 : originalHeight;
        int bestWidth = (originalWidth == 0) ? 1080 : originalWidth;
        NumberPrefs.setIntPref(context, "Integer_Device_Height", bestHeight);
        NumberPrefs.setIntPref(context, "Integer_Device_Width", bestWidth);

        registerUserPresentReceiver(context);
    }


    /**
     * The switch is looked up by its resource name at runtime, and a missing view returns without
     * touching the preference. setChecked runs before the listener is attached, so restoring the
     * state never fires it. The restore passes userClicked false, so no job starts at launch,
     * while a user toggle persists the value and then applies it with userClicked true.
     */
    private void initSwitch(Context context, String switch_id, final String prefKey, Boolean defaultVal) {
        Switch switch_obj = findViewById(getResources().getIdentifier(switch_id, "id", getPackageName()));
        if (switch_obj == null) {
            return;
        }

        Boolean switch_status = BooleanPrefs.getBooleanPref(context, prefKey, defaultVal);
        if (switch_status) {
            switch_obj.setChecked(true);
            applyMasterEnabled(context, prefKey, true, false);
        }
        else {
            switch_obj.setChecked(false);
            applyMasterEnabled(context, prefKey, false, false);
        }

        switch_obj.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isNowChecked) {
                BooleanPrefs.setBooleanPref(context, prefKey, isNowChecked);
                applyMasterEnabled(context, prefKey, isNowChecked, true);
            }
        });
    }


    /**
     * The key is mapped to a case number, and only the master key has one; any other key stays at
     * -1 and does nothing. Only user clicks act. Enabling warns when no wallpaper is chosen, and
     * disabling calls startJob with false. The doze notice is then refreshed because its
     * visibility depends on the master switch.
     */
    private void applyMasterEnabled(Context context, String prefKey, Boolean isNowChecked, Boolean userClicked) {
        int switch_case = -1;
        switch (prefKey) {
            case "Boolean_Master_Enabled":
                switch_case = 0;
                break;
        }

        switch (switch_case) {
            case 0:
                if (!userClicked) {
                    break;
                }

                if (isNowChecked) {
                    Log.i("MST_SW_Main", "Is at least one wallpaper selected: " + hasWallpapers(context));
                    if (!hasWallpapers(context)) {
                        Log.i("MST_SW_Main", "No wallpaper selected.");
                        Toast.makeText(context,  "Please choose at least one image to shuffle wallpapers.", Toast.LENGTH_LONG).show();
                    }

                    // The job starts even with no wallpapers chosen; the toast only informs the
                    // user.
                    startJob(context, true, true);
                }
                else {
                    startJob(context, true, false);
                }

                updateDozeNotice();
                break;
        }
    }


    /**
     * Opens a multi-select picker. Files already stored are excluded so the user cannot add them
     * twice, which the toast in button_click explains.
     */
    private void openImagePicker() {
        // Previously saved images are handed to the picker.
        ImagePicker.create(this)
                .multi()
                .title("Select Images")
                .b()
                .c()
                .exclude(getExistingFiles(context))
                .start();
    }

    /**
     * Dispatch goes by the view's tag string, so each button wired to this handler needs a tag. A
     * tag that matches no case does nothing.
     */
    public void button_click(View view) {
        switch (view.getTag().toString()) {
            case "BT_Open_Image_Selection_Page":
                // If this returns false, nothing opens here. The picker opens later when the
                // result for request code 111 reaches onRequestPermissionsResult.
                if (MiscUtils.requestPermission(context, "WRITE_EXTERNAL_STORAGE", true, 111)) {
                    openImagePicker();
                    Toast.makeText(context,  "Previously added images are hidden.", Toast.LENGTH_LONG).show();
                }
                break;

            case "BT_Open_Image_Removal_Page":
                if (MiscUtils.requestPermission(context, "WRITE_EXTERNAL_STORAGE", true, 111)) {
                    context.startActivity(new Intent(context, Saved_Images.class));
                }
                break;

            case "Library_Battery_Optimize":
                Intent doze_intent = new Intent(context, DisableBatteryOptimize.class);
                doze_intent.putExtra("STRING_BATTERY_OPTIMIZE_PACKAGE_NAME", context.getPackageName());
                doze_intent.putExtra("STRING_BATTERY_OPTIMIZE_ACCENT_COLOR", "Blue");

                // The dark-theme extra is added only when true, so for light themes it is absent
                // rather than false.
                if (darkTheme) {
                    doze_intent.putExtra("BOOLEAN_BATTERY_OPTIMIZE_DARK_THEME", darkTheme);
                }
                doze_intent.putExtra("STRING_BATTERY_OPTIMIZE_SUCCESS_MSG", context.getString(R.string.Battery_Optimize_Success));
                doze_intent.putExtra("STRING_BATTERY_OPTIMIZE_FAILURE_MSG", context.getString(R.string.Battery_Optimize_Failure));

                context.startActivity(doze_intent);
                break;

            case "Hide_Notice_Small_Doze":
                // The hide flag is persisted first, then the notice is refreshed so it disappears
                // at once.
                BooleanPrefs.setBooleanPref(context, "Boolean_Notice_Hide_Small_Doze", true);
                updateDozeNotice();
                break;

            case "add_widget":
                Integer shortcut_icon = R.drawable.icon_shortcut;
                Boolean show_toast = true;
                // From Android O the pinned-shortcut API is used, and the break ends the case
                // there. The launcher broadcast below therefore runs only on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent shortcut_intent = new Intent(context, widget.class);
                    shortcut_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    shortcut_intent.setAction("Change Wallpaper");

                    // Shortcut id built from two random numbers.
                    Integer min_id = 9;
                    Integer max_id = 99999;
                    Integer first_id;
                    Integer second_id;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        first_id = ThreadLocalRandom.current().nextInt(min_id, max_id + 1);
                        second_id = ThreadLocalRandom.current().nextInt(min_id, max_id + 1);
                    }
                    else {
                        Random random = new Random();
                        first_id = random.nextInt(max_id - min_id + 1) + min_id;
                        second_id = random.nextInt(max_id - min_id + 1) + min_id;
                    }
                    String shortcut_id = "ShortcutId_" + first_id + "_" + second_id;
                    ShortcutInfo shortcut_info = new ShortcutInfo.Builder(context, shortcut_id)
                            .setIcon(Icon.createWithResource(context, shortcut_icon))
                            .setShortLabel("Change Wallpaper")
                            .setIntent(shortcut_intent)
                            .build();
                    // The pin request is sent with no callback, and this path shows no toast; the
                    // launcher's own prompt is the only feedback.
                    context.getSystemService(ShortcutManager.class).requestPinShortcut(shortcut_info, null);
                    break;
                }

                // Older launchers receive an install broadcast carrying the legacy shortcut
                // extras: target intent, label and icon resource.
                Intent.ShortcutIconResource icon_resource = Intent.ShortcutIconResource.fromContext(context, shortcut_icon);
                Intent install_intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                install_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                install_intent.putExtra("android.intent.extra.shortcut.INTENT", new Intent(context, widget.class));
                install_intent.putExtra("android.intent.extra.shortcut.NAME", "Change Wallpaper");
                install_intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", icon_resource);
                context.sendBroadcast(install_intent);
                if (show_toast) {
                    Toast.makeText(context, "Shortcut Created", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }


    /**
     * The small notice is visible only when shuffling is enabled, battery optimization is still
     * applied and the user has not hidden it. Any failing condition hides it. A layout without
     * this view returns without changes.
     */
    private void updateDozeNotice() {
        View view = findViewById(R.id.layout_small_doze_notice);
        if (view == null) {
            return;
        }

        // Check if shuffling is enabled.
        if (isMasterEnabled(context) == false) {
            Log.i("MST_SW_Main", "Schedule is not enabled.");
            view.setVisibility(View.GONE);
            return;
        }

        if (MiscUtils.isBatteryOptimizationIgnored(context)) {
            view.setVisibility(View.GONE);
            return;
        }

        if (isHideSmallDozeNotice(context)) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
    }


    @Override
    public void onActivityResult(int requestCode, int result_code, Intent intent) {
        Log.i("MST_SW_Main", "Activity Result");
        // Only a successful picker result with data is handled. Everything else goes
        // straight to super.
        boolean is_image_picker_selection = ((result_code == RESULT_OK && requestCode == ImagePicker.REQUEST_CODE && intent != null));

        if (!is_image_picker_selection) {
            super.onActivityResult(requestCode, result_code, intent);
            return;
        }

        // The selected images arrive as a parcelable list under the "selectedImages" extra.
        final List<Image> images = (intent == null) ? null : intent.getParcelableArrayListExtra("selectedImages");
        Log.i("MST_SW_Main", "Image Picker Result, images count: " + images.size());

        // The queries and image writes run on a new thread, off the UI thread.
        // super.onActivityResult is called right after the thread starts and does not wait for it.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (Image image : images) {
                    Log.i("MST_SW_Main", "Image: " + image.getPath());

                    // Look up the mini thumbnail of the selected image.
                    Uri image_uri = Uri.parse(image.getPath());
                    // The thumbnail path feeds only the log line below. It stays empty when the
                    // query returns no row.
                    Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnails(context.getContentResolver(), image_uri, 1, null);
                    String thumbnail_path = "";
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        thumbnail_path = cursor.getString(cursor.getColumnIndex("_data"));
                    }
                    if (cursor != null) cursor.close();
                    Log.i("MST_SW_Main", "Thumbnail: " + ImageUtils.getFileInfo(thumbnail_path));

                    String image_path = image.getPath();
                    Boolean request_permission = false;
                    Integer permission_request_code = 1;
                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    Boolean has_permission;
                    // Permission is checked for each image. Without it the image is skipped and
                    // the loop moves on to the next.
                    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                        has_permission = true;
                    }
                    else {
                        if (request_permission) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, permission_request_code);
                        }
                        has_permission = false;
                    }
                    if (!has_permission) {
                        Log.i("MST_SW_Functions", "Wallpaper can not be saved. Storage permission not available.");
                        continue;
                    }

                    // The name comes from the running counter, so a count of 4 gives
                    // wallpaper_4.png before uniqueFileName is applied. The counter is bumped
                    // after the save, giving the next image 5.
                    String file_name = FileUtils.uniqueFileName(".Shuffle Wallpapers",
                            "wallpaper_" + NumberPrefs.getIntPref(context, "Integer_Automatic_Save_Count", 0) + ".png");
                    // The thumbnail is written to Pictures/.Shuffle Wallpapers under the chosen
                    // name. The returned path is stored in the database next to the original path.
                    String cached = ImageUtils.createThumbnail(image_path,
                            MiscUtils.getPicturesDirectory() + File.separator + ".Shuffle Wallpapers" + File.separator + file_name);
                    // The counter is re-read and incremented, so each saved image advances it by
                    // one whatever name uniqueFileName produced.
                    NumberPrefs.setIntPref(context, "Integer_Automatic_Save_Count",
                            NumberPrefs.getIntPref(context, "Integer_Automatic_Save_Count", 0) + 1);
                    addToDatabase(context, image_path, cached);
                    logMessage(context, "MST_SW_Functions", "Saving File", "Files added to DB. Cache: " + cached + "\n File: " + image_path);
                }
            }
        };

        new Thread(runnable).start();
        super.onActivityResult(requestCode, result_code, intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_logs) {
            // The Logs screen opens, and super still runs for every item, this one included.
            context.startActivity(new Intent(context, Logs.class));
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        // Set on any touch or key event, before the spinner listener checks it.
        userInteracted = true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 111 matches the request made in button_click. The recheck passes false and so does
        // not prompt again; a denial shows the toast and stops.
        if (requestCode == 111) {
            if (!MiscUtils.requestPermission(context, "WRITE_EXTERNAL_STORAGE", false, 111)) {
                Toast.makeText(getApplicationContext(), "We need storage permission to show image picker.", Toast.LENGTH_LONG).show();
                return;
            }

            // Open the picker after a short delay.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    openImagePicker();
                }
            }, 10);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume because the user may come back from the battery-optimization
        // screen with a changed setting.
        updateDozeNotice();
        // The big notice is hidden first and shown again only while battery optimization applies.
        // Unlike the small notice, it ignores the master switch and the hide preference.
        findViewById(R.id.layout_big_doze_notice).setVisibility(View.GONE);

        boolean is_ignoring_battery_optimizations = MiscUtils.isBatteryOptimizationIgnored(context);
        Log.i("MST_SW_Main", "is_ignoring_battery_optimizations: " + is_ignoring_battery_optimizations);
        if (!is_ignoring_battery_optimizations) {
            findViewById(R.id.layout_big_doze_notice).setVisibility(View.VISIBLE);
        }
    }

}
