/*
 * Lists the stored wallpapers in a grid once storage permission is granted. setupViews sizes the
 * grid, attaches the shared SavedImagesAdapter and starts LoadImagesRunnable on a background
 * thread. The runnable reads the wallpapers and posts them back through handler. The handler
 * either shows a toast when there are none or swaps the list into the adapter on its own thread.
 * setupViews runs from onCreate when the permission check passes, or shortly after a granted
 * permission result; a refusal finishes the screen.
 */
package beldenia.apps.shufflewallpapers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import beldenia.apps.mylibrary.ItemOffsetDecoration;
import beldenia.apps.mylibrary.MiscUtils;

public class Saved_Images extends WallpaperShuffler {
    Context context;
    ItemOffsetDecoration itemDecoration;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerView;
    SavedImagesAdapter adapter;
    Thread loaderThread;
    LoadImagesRunnable loader;
    String themeName = "";
    boolean loaded = false, loading = false, failed = false;
    ArrayList<CachedWallpaper> wallpapers;
    /**
     * A Handler built with no Looper argument binds to the thread that constructs the activity, so
     * handleMessage runs there and may touch the views.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                // Sent when the loaded list is empty; the adapter keeps its current list.
                case 0:
                    Toast.makeText(context, "There are no selected wallpapers", Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    // The adapter's previous list is cleared and replaced by the loaded one. Only
                    // after the refresh does the adapter get the RecyclerView whose pool it clears
                    // on a tap.
                    wallpapers = (ArrayList<CachedWallpaper>) message.obj;
                    adapter.wallpapers.clear();
                    adapter.wallpapers = wallpapers;
                    // tell the adapter's observers that the data set changed
                    adapter.notifyDataSetChanged();
                    adapter.recyclerView = recyclerView;
            }
        }
    };

    public Saved_Images() {
        // The adapter exists before any view, so setupViews can attach it and the handler can fill
        // it whenever the load finishes.
        adapter = new SavedImagesAdapter(new ArrayList<>());
        wallpapers = new ArrayList<>();
    }

    private void setupViews(){
        recyclerView = findViewById(R.id.SV_RV_saved_images);

        int[] screenSize = MiscUtils.getScreenSize(context,true);
        int screenWidth = screenSize[1];

        // The column count is the number of 100dp cells that fit the width. For example, 1080 px
        // with 100dp at 300 px gives 1080 / 300 = 3 columns.
        int desiredWidth =  MiscUtils.dpToPx(context,100);

        int noOfColumns = screenWidth / desiredWidth;

        layoutManager = new GridLayoutManager(context, noOfColumns);
        itemDecoration = new ItemOffsetDecoration(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        // Each call starts a new loader thread, and its result arrives later through handler.
        loader = new LoadImagesRunnable();
        loaderThread = new Thread(loader);
        loaderThread.start();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Log.d("tag", "config changed");
        super.onConfigurationChanged(configuration);
        // The orientation is only logged; the grid is not rebuilt.
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                Log.d("tag", "Portrait");
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                Log.d("tag", "Landscape");
                break;
            default:
                Log.w("tag", "other: " + configuration.orientation);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedStateInstance) {
        super.onCreate(savedStateInstance);

        context = this;
        // The returned theme name replaces the current one. It is applied before setContentView so
        // the inflated layout uses it.
        themeName = applyTheme(context, themeName);
        setContentView(R.layout.activity_saved__images);

        Toolbar myToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(myToolbar);

        // When the check returns true the grid is built at once. Otherwise setupViews waits for
        // onRequestPermissionsResult with request code 111.
        if (MiscUtils.requestPermission(
                context,
                "WRITE_EXTERNAL_STORAGE",
                true,
                111))
        {
            setupViews();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        // Only code 111, the one used in onCreate, is handled. The permission is checked again
        // with false instead of reading grantResults.
        if(requestCode == 111)
            if (!MiscUtils.requestPermission(
                    context,
                    "WRITE_EXTERNAL_STORAGE",
                    false,
                    111))
            {
                Toast.makeText(getApplicationContext(),"We need storage permission to show the images.",Toast.LENGTH_LONG).show();
                finish();
            }
            else
            {
                // setupViews is posted to run 10 ms later on the thread that received the result.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run()
                    {
                        setupViews();
                    }
                },10);
            }
    }

    public final class LoadImagesRunnable implements Runnable {

        public LoadImagesRunnable() {
            Log.i("WallpaperApp", "Inside Thread Constructor");
        }

        @Override
        public final void run()
        {
            Log.i("MST_SW_Saved_Images", "Inside Thread");

            // Runs off the main thread. The list travels in the message's obj, with what set to 1
            // when it has entries and 0 when it is empty.
            ArrayList<CachedWallpaper> wallpapers = getWallpapers(context, 0, -1);

            Message msg = Message.obtain();

            msg.what = 0;

            if (wallpapers.size() > 0) {
                msg.what = 1;
            }

            msg.obj = wallpapers;

            handler.sendMessage(msg);
        }
    }
}
