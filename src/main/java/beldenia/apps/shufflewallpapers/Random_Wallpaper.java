/*
 * Shows either a local image passed in through the launching intent, or a wallpaper downloaded
 * from a URL built from the chosen category, and lets the user blur or darken it, save it, set it
 * as the wallpaper or share it. For downloads, loadWallpaper starts a WallpaperDownloadTask, whose
 * result is stored in wallpaperBitmap and then handed to applyEffects. applyEffects edits a copy
 * on a single background thread and posts it back to the UI thread for display. The blurEnabled,
 * darkenEnabled and blurApplied flags are shared between the switch listeners and the effects
 * passes. Save, set and share all capture the wallpaper container view rather than
 * wallpaperBitmap, so they get exactly what is on screen.
 */
package beldenia.apps.shufflewallpapers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crash.FirebaseCrash;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import beldenia.apps.mylibrary.ImageUtils;
import beldenia.apps.mylibrary.MiscUtils;
import beldenia.apps.mylibrary.PrefsStore;
import beldenia.apps.mylibrary.WallpaperHelper;

public class Random_Wallpaper extends WallpaperShuffler {

  private static final String TAG = "MST_SW_Random_Wallpaper";
  PhotoView wallpaperView = null;
  FrameLayout wallpaperContainer = null;
  Bitmap wallpaperBitmap = null;
  TextView statusText = null;
  ProgressBar progressBar = null;
  Context context;
  int launchCount = 1;
  /**
   * Decides which of the two layouts onCreate builds; an intent extra "type" overrides it, and
   * "String_option_view_full_image" selects the plain image view.
   */
  String viewType = "String_option_view_random_wallpaper";

  // Spinner stuffs

  Spinner categorySpinner = null;
  /**
   * Stays false until the spinner's posted runnable has set its first selection; until then
   * loadWallpaper takes the category from getRandomCategory instead of from the spinner.
   */
  Boolean spinnerInitialized = false;

  Boolean blurEnabled = false;
  /**
   * Written by each effects pass to record whether its blur succeeded, and then read back by that
   * same pass to fill msg.arg1.
   */
  Boolean blurApplied = false;

  Boolean darkenEnabled = false;

  /**
   * Runs the effects passes one at a time in the order asked, so the last image shown is the one
   * for the switches' last state.
   */
  private static final Executor effectsExecutor = Executors.newSingleThreadExecutor();

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_random__wallpaper);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // With no extras at all, url stays empty and viewType keeps its default, so the random
    // wallpaper branch runs.
    Bundle bundle = getIntent().getExtras();
    String url = "";
    if (bundle != null) {
      if (getIntent().hasExtra("type")) {
        this.viewType = bundle.getString("type");
      }
      if (!getIntent().hasExtra("IMG")) {
        this.showImageNotFound();
        return;
      }
      url = bundle.getString("IMG");
      if (url.equals("")) {
        this.showImageNotFound();
        return;
      }
      // Removes every ".cache/" segment from the path, so "/x/.cache/a.jpg" becomes "/x/a.jpg".
      url = url.replace(".cache/", "");
    }

    this.context = this;
    this.launchCount += 1;
    Log.i("MST_LIB_functions_misc", String.format("Skipped %s", String.valueOf(launchCount)));

    this.wallpaperView = this.findViewById(R.id.RW_IV_Wallpaper);
    if (this.wallpaperView == null) {
      Log.i(TAG, "View is null.");
      return;
    }

    if (this.viewType.equals("String_option_view_full_image")) {

      int screenHeight = MiscUtils.getScreenSize(this.context, true)[1];
      Log.i(TAG, "Loading...");
      if (!TextUtils.isEmpty(url)) {
        // Picasso treats a target height of 0 as keeping the aspect ratio, so the image is scaled
        // to a width equal to the second entry of getScreenSize. The separately loaded
        // wallpaperBitmap is what applyEffects later edits.
        Picasso.get().load(new File(url)).resize(screenHeight, 0).into(this.wallpaperView, null);
        this.wallpaperBitmap = ImageUtils.loadBitmap(url);
      } else {
        this.wallpaperView.setImageDrawable(null);
      }
      this.setTitle("Image");
    } else {
      this.statusText = this.findViewById(R.id.RW_TV_Text);

      this.statusText.setVisibility(View.VISIBLE);

      findViewById(R.id.RW_CV_Spinner_Category).setVisibility(View.VISIBLE);


      this.wallpaperContainer = findViewById(R.id.RW_FL_Wallpaper);
      this.progressBar = findViewById(R.id.progressBar1);

      this.categorySpinner = findViewById(R.id.RW_SPINNER_CATEGORY);
      if (this.categorySpinner == null) {
        Log.i(TAG, "Category Spinner is null");
      } else {
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
            R.array.string_array_wallpaper_categories, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        this.categorySpinner.setAdapter(adapter);
        // Posting defers the selection until the spinner is laid out. That point comes after
        // onCreate has returned, so the first loadWallpaper call below still uses
        // getRandomCategory. indexOf gives -1 when the returned category is not in the array.
        this.categorySpinner.post(new Runnable() {
          public void run() {
            String randomCategory = getRandomCategory(context);
            List<String> arrayList = Arrays.asList(getResources()
                .getStringArray(R.array.string_array_wallpaper_categories));
            Integer randomCategoryIndex = arrayList.indexOf(randomCategory);

            categorySpinner.setSelection(randomCategoryIndex);
            spinnerInitialized = true;
          }
        });

        this.categorySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String[] categories = getResources()
                .getStringArray(R.array.string_array_wallpaper_categories);
            // Saves the category name at the chosen position, so whatever selection the spinner
            // shows becomes the stored category preference.
            PrefsStore.savePref(context, "String_random_wallpaper_category", categories[position]);
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {

          }
        });
      }

      int screenHeight = MiscUtils.getScreenSize(this.context, true)[1];

      // The cast requires the container's parent to be a LinearLayout. Setting this height fixes
      // the size of the view that save, set and share later capture.
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.wallpaperContainer.getLayoutParams();
      layoutParams.height = screenHeight;
      this.wallpaperContainer.setLayoutParams(layoutParams);

      this.loadWallpaper(this.wallpaperView);
      FloatingActionButton floatingActionButton = this.findViewById(R.id.fab);
      floatingActionButton.show(null);
      floatingActionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          loadWallpaper(wallpaperView);
        }
      });
    }

    // Both switches start unchecked. Their flags only change once the user toggles them.
    this.bindPreferenceSwitch(this.context, "pref_blur", false);
    this.bindPreferenceSwitch(this.context, "pref_darken", false);
    getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  /**
   * Prefixes the short name, so "WRITE_EXTERNAL_STORAGE" becomes
   * "android.permission.WRITE_EXTERNAL_STORAGE". Returns true only when the permission is already
   * granted. When it asks for it, the method still returns false, and the answer arrives later in
   * onRequestPermissionsResult under reqCode.
   */
  private Boolean requestPermission(Context context, String permission, Boolean requestIfNot, Integer reqCode) {
    String perm = "android.permission.".concat(permission);
    if (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED) {
      return true;
    } else {
      if (requestIfNot) {
        ActivityCompat.requestPermissions(this, new String[]{perm}, reqCode);
      }
    }
    return false;
  }

  /**
   * The constructor runs on the caller's thread and shows the fetching status at once.
   * doInBackground then runs off the UI thread, and onPostExecute runs back on it.
   */
  public final class WallpaperDownloadTask extends AsyncTask<String, Void, Bitmap> {
    Context context;
    ImageView imageView;

    public WallpaperDownloadTask(Context context, ImageView imageView) {
      Log.i(TAG, "Inside Async");
      this.context = context;
      this.imageView = imageView;

      showStatus(View.VISIBLE, "Fetching image", R.color.colorGreen_Lighter);

      if (progressBar != null) {
        progressBar.setVisibility(View.VISIBLE);
      }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
      String imageURL = params[0];
      Log.i(TAG, String.format("imageURL: %s", imageURL));

      Bitmap bitmap = null;
      // Download Image from URL
      try (InputStream input = new URL(imageURL).openStream()) {
        // Decode Bitmap
        bitmap = BitmapFactory.decodeStream(input);
      } catch (Exception e) {
        Log.e("Error", e.getMessage());
        e.printStackTrace();
      }
      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      // Set the bitmap into ImageView
      Log.i(TAG, "Processing Complete");

      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }

      // On success the status bar fades out; on failure it stays visible in red.
      int status = result != null ? View.GONE : View.VISIBLE;
      String message = result != null ? "Image Set" : "Internet Not Working";
      int colorID = result != null ? R.color.colorGreen_Lighter : R.color.colorRed_3;

      if (result != null) {
        Log.i(TAG, "Image Downloaded.");
        if (this.imageView != null) {
          // The downloaded image is only displayed through applyEffects, so even with no effects
          // enabled the view shows a fresh copy made by an effects pass.
          wallpaperBitmap = result;

          applyEffects();
        } else {
          Log.i(TAG, "Imageview is null. Can't set image");
        }
      } else {
        Log.i(TAG, "Image Downloading Failed.");
      }

      showStatus(status, message, colorID);
    }
  }

  /**
   * When there is no network, the task is never started and only the red status is shown.
   */
  private void loadWallpaper(ImageView imageView) {
    if (!MiscUtils.NetworkCheck.isNetworkConnected(this.context)) {
      String message = "Please check your internet connection.";
      this.showStatus(View.VISIBLE, message, R.color.colorRed_3);
      return;
    }
    String urlString = ImageUtils.buildUnsplashUrl(this.context, "Square", false,
        "Integer_Device_Height", "Integer_Device_Width", "Array_Categories_Chosen");

    if (this.spinnerInitialized) {
      if (this.categorySpinner != null) {
        // The category is appended as a query string, giving "<built url>?<category>".
        urlString = urlString + "?" + this.categorySpinner.getSelectedItem();
      }
    } else {
      urlString = urlString + "?" + getRandomCategory(this.context);
    }

    final String requestUrl = urlString;
    // Only logs the redirect target. The download task below does not wait for this thread and
    // fetches urlString itself.
    Runnable logRedirect = new Runnable() {
      public void run() {
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).
              openConnection();
          connection.setInstanceFollowRedirects(false);
          String location = connection.getHeaderField("Location");
          connection.disconnect();
          URL url = new URL(location);
          Log.i(TAG, "MY URL: " + url);
        } catch (Exception e) {
          Log.e(TAG, "Exception 14.12.2018 00:09:59: " + e.toString());
        }
      }
    };
    new Thread(logRedirect).start();

    new Random_Wallpaper.WallpaperDownloadTask(this.context, imageView).execute(urlString);
  }

  private void bindPreferenceSwitch(final Context context, final String key, final Boolean defaultValue) {

    // Looks up the switch whose view id has the same name as the preference key. When there is no
    // such view, pSwitch is null and nothing is bound.
    int resourceID = getResources().getIdentifier(key, "id", getPackageName());
    Switch pSwitch = findViewById(resourceID);

    if (pSwitch == null) {
      return;
    }
    // Set before the listener is attached, so this initial state does not trigger an effects pass.
    pSwitch.setChecked(defaultValue);


    pSwitch.setOnCheckedChangeListener(new CompoundButton.
        OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (key) {
          case "pref_blur":
            blurEnabled = isChecked;
            applyEffects();
            break;
          case "pref_darken":
            darkenEnabled = isChecked;
            applyEffects();
            break;
          default:
            break;
        }
      }
    });
  }

  /**
   * The visibility is applied first, and the animation is chosen from it: fade when the status is
   * shown, fadeout when it is hidden. reset() lets the animation restart even if it was already
   * played.
   */
  private void showStatus(Integer visibility, String message, Integer colorID) {
    if (this.statusText == null) {
      return;
    }
    this.statusText.setVisibility(visibility);
    this.statusText.setBackgroundResource(colorID);
    int animationID;
    this.statusText.setText(message);

    if (visibility != View.VISIBLE) {
      animationID = R.anim.fadeout;
    } else {
      animationID = R.anim.fade;
    }
    Animation animation = AnimationUtils.loadAnimation(this.context, animationID);
    animation.reset();
    this.statusText.startAnimation(animation);
  }

  private void showImageNotFound() {
    Toast.makeText(this, "Image not found", Toast.LENGTH_LONG).show();
  }

  private void applyEffects() {

    // Guards against a switch being toggled before any download has finished.
    if (this.wallpaperBitmap == null) {
      Toast.makeText(this.context, "Image is still loading", Toast.LENGTH_LONG).show();
      return;
    }

    // 1 = show_image

    Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 1) {
          Bitmap bitmap = (Bitmap) msg.obj;
          wallpaperView.setImageBitmap(bitmap);
          // A blur was wanted but this pass could not produce one. Unchecking the switch fires
          // its listener, which clears blurEnabled and reruns applyEffects without blur.
          if (blurEnabled && msg.arg1 == 1) {
            Toast.makeText(context, "Image was not blurred because of slow system. Blurring has been turned off.", Toast.LENGTH_LONG).show();
            Switch pSwitch = findViewById(R.id.pref_blur);
            pSwitch.setChecked(false);
          }
        }
        super.handleMessage(msg);
      }
    };

    Runnable effectsPass = new Runnable() {
      public void run() {
        Message msg = new Message();
        msg.what = 1;
        // Each pass starts from a mutable copy of the unedited download. Turning an effect off
        // therefore restores the image instead of stacking edits.
        Bitmap edited = wallpaperBitmap.copy(wallpaperBitmap.getConfig(), true);
        if (edited == null) {
          // A toast needs the UI thread's looper.
          runOnUiThread(new Runnable() {
            public void run() {
              Toast.makeText(Random_Wallpaper.this.context, "Bitmap is null.", Toast.LENGTH_LONG).show();
            }
          });
          return;
        }
        if (blurEnabled) {
          blurApplied = false;
          Bitmap blurred = null;
          try {
            blurred = ImageUtils.blurBitmap(edited);
          } catch (Exception e) {
            Log.e(TAG, "Exception 09.12.2018 13:36:45: " + e.toString());
          }
          // Without a blurred result the unblurred copy is kept
          if (blurred != null) {
            edited = blurred;
            blurApplied = true;
          }
          // Sent with this pass's image, as the next pass resets blurApplied.
          msg.arg1 = blurApplied ? 0 : 1;
        }

        if (darkenEnabled) {
          Context context = Random_Wallpaper.this.context;

          Bitmap darkened = edited;

          // A Canvas needs a mutable bitmap, and a blurred result may not be one.
          // roundTripBitmapThroughDisk is used to get a bitmap that can be drawn on.
          if (!darkened.isMutable()) {
            darkened = ImageUtils.roundTripBitmapThroughDisk(context, darkened);
          }
          Canvas canvas = new Canvas(darkened);
          Paint paint = new Paint(0xffff0000);
          // A LightingColorFilter multiplies each pixel's channels by its first argument and adds
          // the second, here zero. Drawing the bitmap onto itself through this paint therefore
          // scales its colours in place.
          paint.setColorFilter(new LightingColorFilter(0xffebebeb, 0));
          Matrix m = new Matrix();
          canvas.drawBitmap(darkened, m, paint);
          edited = darkened;
        }
        msg.obj = edited;
        handler.sendMessage(msg);
      }
    };
    effectsExecutor.execute(effectsPass);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    getMenuInflater().inflate(R.menu.menu_random_wallpaper, menu);
    // The full image view has no save action.
    if (this.viewType.equals("String_option_view_full_image")) {
      menu.findItem(R.id.menu_action_save_image).setVisible(false);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    String message = "";

    switch (item.getItemId()) {

      case R.id.menu_action_save_image:

        if (requestPermission(this.context, "WRITE_EXTERNAL_STORAGE", true, 111)) {

          // Created on the UI thread, so the saver thread's result messages are shown as toasts
          // there.
          Handler saveHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
              // The saver reports 0 when the folder or the file cannot be created and 1 when the
              // file is written.
              switch (msg.what) {
                case 0:
                  Toast.makeText(Random_Wallpaper.this.context, "Not able to create the folder to save files. Please " +
                      "open the app again.", Toast.LENGTH_LONG).show();
                  break;
                case 1:
                  Toast.makeText(Random_Wallpaper.this.context, "File Saved", Toast.LENGTH_LONG).show();
                  break;
                default:
                  break;
              }
            }
          };


          boolean saveOriginal = true;
          boolean saveThumbnail = true;
          String folderName = "Random Wallpapers";
          String fileName = "user_saved.png";

          // Captures the container as drawn, so the saved file includes any blur or darkening.
          Bitmap bitmap = ImageUtils.captureView(findViewById(R.id.RW_FL_Wallpaper));

          ImageUtils.AsyncSaveFile thread = new ImageUtils.AsyncSaveFile(saveOriginal, saveThumbnail, bitmap,
              folderName, fileName, saveHandler);
          thread.start();


        }

        // When permission was missing, nothing is saved here. The save is retried from
        // onRequestPermissionsResult after the user grants it.
        break;


      case R.id.menu_action_set_wallpaper:


        String result = WallpaperHelper.setWallpaper(this.context, ImageUtils.captureView(findViewById(R.id.RW_FL_Wallpaper)));
        // An empty string from setWallpaper means success; any other text is the failure reason
        // that gets logged.
        if (result.equals("")) {
          message = "Wallpaper set";
        } else {
          FirebaseCrash.log("Not able to set wallpaper: " + result);
          message = "Not able to set Wallpaper";
        }

        Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
        break;


      case R.id.menu_action_share_image:
        if (requestPermission(this.context, "WRITE_EXTERNAL_STORAGE", true, 121)) {
          Context shareContext = this.context;
          View view = findViewById(R.id.RW_FL_Wallpaper);
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("image/*");
          try {
            Bitmap bitmap = ImageUtils.captureView(view);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            // The captured bitmap is inserted into the media store, and the returned path is
            // parsed into the Uri attached as the share stream.
            String path = MediaStore.Images.Media.insertImage(shareContext.getContentResolver(), bitmap,
                "Title", null);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
          } catch (Exception e) {
            Log.e("MST_LIB_func_bitmaps", "Exception 15.01.2019 02:17:04: " + e.toString());
            Toast.makeText(shareContext, "You can share the image after it finishes loading.",
                Toast.LENGTH_LONG).show();
            // Leaves the switch without opening the chooser, for example when the view cannot yet
            // be captured.
            break;
          }
          try {
            shareContext.startActivity(Intent.createChooser(shareIntent, "Share Image: "));
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
        }
        break;

      default:
        break;
    }
    // Every case ends here, so the result is always the superclass's answer for the item.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onSupportNavigateUp() {
    // Up navigation simply closes this screen.
    this.finish();
    return true;
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, String[] permissions,
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    //the given requestCode is the same which you have passed on requestPermissions() method.
    switch (requestCode) {
      case 111:
        // Checks again without asking, so a denial only shows the toast and does not prompt a
        // second time.
        if (!requestPermission(this.context, "WRITE_EXTERNAL_STORAGE", false, 111)) {
          Toast.makeText(getApplicationContext(), "We need storage permission to save the image.",
              Toast.LENGTH_LONG).show();
          return;
        }

        final Handler handler = new Handler();
        // Once the permission is granted, this replays the original menu action by clicking that
        // item's view after a short delay, so the save flow runs again from the start.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            findViewById(R.id.menu_action_save_image).performClick();
          }
        }, 10);
        break;
      case 121:
        if (!requestPermission(this.context, "WRITE_EXTERNAL_STORAGE", false, 121)) {
          Toast.makeText(getApplicationContext(), "We need storage permission to share the image.",
              Toast.LENGTH_LONG).show();
          return;
        }

        final Handler sHandler = new Handler();
        // Same replay as for saving, this time re-running the share flow once the permission is
        // granted.
        sHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            findViewById(R.id.menu_action_share_image).performClick();
          }
        }, 10);
        break;
    }
  }
}
