/*
 * Drives the saved-images grid and the full-image screen through Robolectric as a user would,
 * starting from MainActivity's button rather than building screens by hand. Images are written as
 * real PNGs and recorded in the table before the grid opens, and the grid, Picasso loads and
 * effect passes finish asynchronously. Tests therefore wait with await, which also moves the
 * paused main-looper clock. openFullImage, assertBlurAndDarken and assertSetAndShare are
 * package-visible static helpers that take or return the Random_Wallpaper screen they check.
 */
package beldenia.apps.shufflewallpapers;

import static beldenia.apps.shufflewallpapers.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Native graphics mode gives real pixel storage, PNG encoding and Bitmap.sameAs, which the pixel
 * and copy checks below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedImagesTest {

    /**
     * Runs before every test: the receiver flag is reset first, and Picasso is set up before any
     * screen asks it to load an image.
     */
    @Before
    public void picasso() throws Exception {
        newProcess();
        startPicasso();
    }

    /** Saved_Images as the main screen's button starts it, with its grid laid out. */
    private static RecyclerView openSavedImages(int expected) throws Exception {
        MainActivity main = startMain();
        click(main, "BT_Open_Image_Removal_Page");
        // Saved_Images is built from the very intent MainActivity started, so it sees whatever
        // extras and component the button set.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Saved_Images.class.getName(), intent.getComponent().getClassName());
        RecyclerView grid = Robolectric.buildActivity(Saved_Images.class, intent).setup().get()
                .findViewById(R.id.SV_RV_saved_images);
        // Waits until the adapter reports the expected count and that many children are laid out,
        // because callers use getChildAt right after this returns; with expected 0 it passes as
        // soon as the empty adapter is attached.
        await("cards", () -> grid.getAdapter().getItemCount() == expected && grid.getChildCount() == expected);
        return grid;
    }

    @Test
    public void gridShowsOneCardPerChosenImage() throws Exception {
        grantStorage();
        File[] images = chooseTwoImages();
        // A screen whose physical dpi is not its density bucket's: 320 px at mdpi still holds
        // three columns of 100dp.
        app().getResources().getDisplayMetrics().xdpi = 240f;
        RecyclerView grid = openSavedImages(2);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // One item decoration is expected on the grid.
        assertEquals(1, grid.getItemDecorationCount());
        // The missing cached copies were made again from the originals.
        assertTrue(new File(images[0].getPath() + ".thumb.png").exists());

        // The grid's context is the Saved_Images activity, so the next line reads the intent that
        // this card click started from it.
        grid.getChildAt(0).findViewById(R.id.CV_Image).performClick();
        Intent full = shadowOf((android.app.Activity) grid.getContext()).getNextStartedActivity();
        assertEquals(Random_Wallpaper.class.getName(), full.getComponent().getClassName());
        assertEquals(images[0].getPath(), full.getStringExtra("IMG"));
        assertEquals("String_option_view_full_image", full.getStringExtra("type"));
    }

    @Test
    public void withoutImagesItSaysSo() throws Exception {
        grantStorage();
        // Zero cards is the expected state here; the assertion is on the toast the empty screen
        // shows.
        openSavedImages(0);
        await("told", () -> ShadowToast.showedToast("There are no selected wallpapers"));
    }

    @Test
    public void deniedPermissionClosesTheScreen() {
        // Storage is not granted in this test, so setup requests it with code 111, and the denial
        // is then fed straight to the callback.
        Saved_Images screen = Robolectric.buildActivity(Saved_Images.class).setup().get();
        assertEquals(111, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("We need storage permission to show the images.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    private static AlertDialog askToRemove(RecyclerView grid) {
        // Always acts on the first card; each call shows a new dialog, so the latest one is the
        // one just opened.
        grid.getChildAt(0).findViewById(R.id.CV_Remove_Image).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Wallpaper?", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void removeAsksThenDeletesRowAndCachedCopy() throws Exception {
        grantStorage();
        File[] images = chooseTwoImages();
        RecyclerView grid = openSavedImages(2);
        File cached = new File(images[0].getPath() + ".thumb.png");

        // Cancelling must leave both table rows and the cached copy in place; getWallpapers(app,
        // 0, -1) means no count limit and every row id.
        askToRemove(grid).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, WallpaperShuffler.getWallpapers(app(), 0, -1).size());
        assertTrue(cached.exists());

        askToRemove(grid).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the posted removal and adapter update run before the count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, grid.getAdapter().getItemCount());
        // After removing the first card, the only row left is the second image's.
        assertEquals(images[1].getPath(), WallpaperShuffler.getWallpapers(app(), 0, -1).get(0).mOriginalUri);
        assertFalse(cached.exists());
    }

    /** Random_Wallpaper as a card starts it, on an image that is black on the left, white on the right. */
    static Random_Wallpaper openFullImage() throws Exception {
        Bitmap edge = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        edge.eraseColor(Color.WHITE);
        // Columns 0 to 19 are black and 20 to 39 white, so there is a sharp edge at x = 20 for the
        // blur to soften.
        for (int x = 0; x < 20; x++) for (int y = 0; y < 30; y++) edge.setPixel(x, y, Color.BLACK);
        File image = image("edge.png", edge);
        Intent intent = new Intent(app(), Random_Wallpaper.class).putExtra("IMG", image.getPath())
                .putExtra("type", "String_option_view_full_image");
        Random_Wallpaper screen = Robolectric.buildActivity(Random_Wallpaper.class, intent).setup().get();
        ImageView view = screen.findViewById(R.id.RW_IV_Wallpaper);
        // Waits for a drawable and a non-zero height, so the image is both loaded and laid out.
        await("image shown", () -> view.getDrawable() != null && view.getHeight() > 0);
        return screen;
    }

    private static Bitmap current(Random_Wallpaper screen) {
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.RW_IV_Wallpaper)).getDrawable()).getBitmap();
    }

    /** Clicks the switch and waits for the effects pass to show its new copy. */
    private static Bitmap toggle(Random_Wallpaper screen, int id) throws Exception {
        Bitmap before = current(screen);
        screen.findViewById(id).performClick();
        // Compares references, so this waits until a different Bitmap object is shown; if the pass
        // never swaps in a new object, await fails after 500 tries of 10 ms each.
        await("effects shown", () -> current(screen) != before);
        return current(screen);
    }

    /** Blur shows a blurred copy, darken scales each channel to 235/255; the loaded bitmap stays as it was. */
    static void assertBlurAndDarken(Random_Wallpaper screen) throws Exception {
        Bitmap loaded = screen.wallpaperBitmap;
        // An unmodified copy taken before any toggle, used at the end to prove the effects drew
        // into new bitmaps.
        Bitmap source = loaded.copy(loaded.getConfig(), false);

        Bitmap blurred = toggle(screen, R.id.pref_blur);
        assertEquals(Bitmap.Config.RGB_565, blurred.getConfig());
        // Blurring the black and white edge changes pixels, so the result cannot equal a plain
        // RGB_565 conversion of the loaded image.
        assertFalse(blurred.sameAs(loaded.copy(Bitmap.Config.RGB_565, false)));

        // Blur is switched off again before darken, so the next copy shows darken alone.
        toggle(screen, R.id.pref_blur);
        Bitmap dark = toggle(screen, R.id.pref_darken);
        int x = loaded.getWidth() - 1;
        // x is 39, a white column: red 255 * 235 / 255 gives 235, and the shown pixel may differ
        // from that by at most 1.
        assertEquals(Color.red(loaded.getPixel(x, 0)) * 235 / 255.0, Color.red(dark.getPixel(x, 0)), 1);
        assertTrue(loaded.sameAs(source));
    }

    /** Set as wallpaper hands over what is shown; share opens a chooser with an image stream. */
    static void assertSetAndShare(Random_Wallpaper screen) {
        shadowOf(screen).clickMenuItem(R.id.menu_action_set_wallpaper);
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        // wallpaper() reads the system wallpaper bitmap that Robolectric's WallpaperManager
        // recorded.
        assertTrue(wallpaper().getWidth() > 0);

        // Storage permission is granted just before sharing; until this line the full-image tests
        // run without it.
        grantStorage();
        shadowOf(screen).clickMenuItem(R.id.menu_action_share_image);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent inside EXTRA_INTENT, and that inner intent has
        // the image type and stream.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void fullImageShowsTheFileWithEffectsAndActions() throws Exception {
        Random_Wallpaper screen = openFullImage();
        assertEquals("Image", screen.getTitle().toString());
        // In full-image mode the floating button is gone and the save action is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.fab).getVisibility());
        assertFalse(((androidx.appcompat.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_action_save_image).isVisible());
        assertBlurAndDarken(screen);
        assertSetAndShare(screen);
    }

    @Test
    public void fullImageWithoutImgSaysImageNotFound() {
        // Only the type extra is given; without IMG the screen reports that the image was not
        // found.
        Robolectric.buildActivity(Random_Wallpaper.class,
                new Intent(app(), Random_Wallpaper.class).putExtra("type", "String_option_view_full_image")).setup();
        assertEquals("Image not found", ShadowToast.getTextOfLatestToast());
    }
}
