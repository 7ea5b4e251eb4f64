/*
 * Tests the Random_Wallpaper screen against an ImageServer started for each test on a free port.
 * The server's URL is saved in String_Image_Server_Url, so the screen downloads from it. start()
 * first runs MainActivity to store the screen size, then launches the screen from its launcher
 * intent and waits for the status "Image Set". server.categories records each category requested,
 * which lets tests check what the screen asked for. The effect checks and the set-and-share checks
 * reuse SavedImagesTest's helpers on this screen.
 */
package beldenia.apps.shufflewallpapers;

import static beldenia.apps.shufflewallpapers.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import beldenia.apps.mylibrary.MiscUtils;
import beldenia.apps.mylibrary.PrefsStore;
import imageserver.ImageServer;

/** The random-wallpaper screen, downloading from the image-server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RandomWallpaperTest {

    private ImageServer server;

    @Before
    public void startServer() throws Exception {
        newProcess();
        startPicasso();
        // Port 0 lets the server pick a free port, which port() reports back.
        server = new ImageServer(0);
        // The URL ends in a slash, ready for request paths to be added to it.
        PrefsStore.savePref(app(), "String_Image_Server_Url", "http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void stopServer() {
        // Stopping after each test releases the port for the next one.
        server.stop();
    }

    /** Started from its launcher entry after the main screen stored the device size. */
    private static Random_Wallpaper start() throws Exception {
        // The main screen has to run first so the device size is stored for the download.
        startMain();
        Random_Wallpaper screen = launch();
        // The download starts at launch, and the screen is ready once its status text reads "Image
        // Set".
        awaitStatus(screen, "Image Set");
        return screen;
    }

    private static Random_Wallpaper launch() {
        return Robolectric.buildActivity(Random_Wallpaper.class, launcherIntent(Random_Wallpaper.class)).setup().get();
    }

    private static void awaitStatus(Random_Wallpaper screen, String status) throws Exception {
        TextView text = screen.findViewById(R.id.RW_TV_Text);
        await(status, () -> text.getText().toString().equals(status));
    }

    @Test
    public void downloadsASquareImageOfTheSavedCategory() throws Exception {
        Random_Wallpaper screen = start();

        assertEquals("Abstract", ((Spinner) screen.findViewById(R.id.RW_SPINNER_CATEGORY)).getSelectedItem());
        // The stored height is the longer side, so the square takes it.
        int side = MiscUtils.getScreenSize(app(), true)[0];
        await("shown", () -> ((ImageView) screen.findViewById(R.id.RW_IV_Wallpaper)).getDrawable() != null);
        assertEquals(side, screen.wallpaperBitmap.getWidth());
        assertEquals(side, screen.wallpaperBitmap.getHeight());
        // With nothing else saved, the first request uses "Abstract".
        assertTrue(server.categories.contains("Abstract"));
    }

    @Test
    public void fabLoadsAnotherOfThePickedCategory() throws Exception {
        Random_Wallpaper screen = start();
        Bitmap first = screen.wallpaperBitmap;
        FloatingActionButton fab = screen.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertNotNull(fab.getDrawable());

        ((Spinner) screen.findViewById(R.id.RW_SPINNER_CATEGORY)).setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("City", PrefsStore.loadPref(app(), "String_random_wallpaper_category", ""));
        fab.performClick();
        // The check compares references, so the test waits for a new bitmap object to replace the
        // first.
        await("another", () -> screen.wallpaperBitmap != first);
        assertEquals("City", server.categories.get(server.categories.size() - 1));
    }

    @Test
    public void saysWhenTheNetworkOrTheServerIsDown() throws Exception {
        // With the server stopped before launch, the first download fails with "Internet Not
        // Working". Removing the active network then gives a different message, so a missing
        // connection is told apart from a failing download.
        server.stop();
        Random_Wallpaper screen = launch();
        awaitStatus(screen, "Internet Not Working");

        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.fab).performClick();
        awaitStatus(screen, "Please check your internet connection.");
    }

    @Test
    public void effectsWorkOnTheDownloadedImage() throws Exception {
        Random_Wallpaper screen = start();
        await("shown", () -> ((ImageView) screen.findViewById(R.id.RW_IV_Wallpaper)).getDrawable() != null);
        SavedImagesTest.assertBlurAndDarken(screen);
    }

    @Test
    public void saveWritesTheImageAndItsThumbnail() throws Exception {
        Random_Wallpaper screen = start();

        shadowOf(screen).clickMenuItem(R.id.menu_action_save_image);
        // The first save asks for storage permission. A denial gives a toast, and nothing is
        // saved.
        assertEquals(111, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("We need storage permission to save the image.", ShadowToast.getTextOfLatestToast());

        // Granted at the second ask, the save goes on by itself.
        shadowOf(screen).clickMenuItem(R.id.menu_action_save_image);
        // The grant is in place before the result arrives, so the save that resumes can write.
        grantStorage();
        screen.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        await("saved", () -> ShadowToast.showedToast("File Saved"));
        File folder = new File(MiscUtils.getPicturesDirectory(), "Random Wallpapers");
        // The image is saved as user_saved.png. Its 256-wide thumbnail in ".cache" appears later,
        // hence the wait.
        assertTrue(new File(folder, "user_saved.png").isFile());
        await("thumbnail", () -> BitmapFactory.decodeFile(new File(folder, ".cache/user_saved.png").getPath()) != null);
        assertEquals(256, BitmapFactory.decodeFile(new File(folder, ".cache/user_saved.png").getPath()).getWidth());
    }

    @Test
    public void saveSaysWhenTheFileCannotBeWritten() throws Exception {
        // A file stands where the folder would be.
        File blocked = new File(MiscUtils.getPicturesDirectory(), "Random Wallpapers");
        blocked.getParentFile().mkdirs();
        // createNewFile succeeding proves nothing stood there before. The save then cannot make
        // its folder and says so in a toast.
        assertTrue(blocked.createNewFile());
        grantStorage();
        Random_Wallpaper screen = start();

        shadowOf(screen).clickMenuItem(R.id.menu_action_save_image);
        await("failure told", () -> ShadowToast.showedToast(
                "Not able to create the folder to save files. Please open the app again."));
    }

    @Test
    public void setAndShareTheDownloadedImage() throws Exception {
        Random_Wallpaper screen = start();
        await("shown", () -> ((ImageView) screen.findViewById(R.id.RW_IV_Wallpaper)).getDrawable() != null);
        // Reuses the set-and-share checks once the downloaded image is on screen.
        SavedImagesTest.assertSetAndShare(screen);
    }
}
