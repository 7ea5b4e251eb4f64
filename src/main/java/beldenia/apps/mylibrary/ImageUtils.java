/*
 * Bitmap helpers that load, blur, thumbnail, capture and save images. It can also move a bitmap's
 * pixels through a memory-mapped cache file and build an image URL from stored size preferences.
 * File work goes through FileUtils: folders for the saving thread are resolved under the pictures
 * directory, and thumbnails go into a ".cache" subfolder next to the originals. Several methods
 * report failure by logging and returning null instead of throwing. AsyncSaveFile does its writes
 * on its own thread and can report the outcome of the main save to a Handler.
 */
package beldenia.apps.mylibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 *  Image functions.
 */
public final class ImageUtils {

    /**
     * On success the passed bitmap has been recycled and a new bitmap of the same width, height
     * and config is returned, so callers must switch to the returned one.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static Bitmap roundTripBitmapThroughDisk(Context context, Bitmap bitmap) {
        // Moves the pixels through a memory-mapped temp file and rebuilds the bitmap from it.

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap.Config config = bitmap.getConfig();

        File outputDir = context.getCacheDir();
        File outputFile = null;
        RandomAccessFile accessFile = null;
        try {
            // The temp file in the cache dir is named from the current time in milliseconds;
            // deleteOnExit only backs up the explicit deletes below.
            outputFile = File.createTempFile(Long.toString(System.currentTimeMillis()), null, outputDir);
            outputFile.deleteOnExit();

            accessFile = new RandomAccessFile(outputFile, "rw");
            FileChannel channel = accessFile.getChannel();
            // Maps exactly rowBytes * height bytes, the amount copyPixelsToBuffer writes; for
            // example, a 100x50 ARGB_8888 bitmap has 400 row bytes, so 20,000 bytes are mapped.
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, (bitmap.getRowBytes() * height));

                /* Swap the bitmap */
            bitmap.copyPixelsToBuffer(buffer);
            // The old bitmap is recycled before the new one is allocated, so while the new one is
            // created the pixels exist only in the mapped file.
            bitmap.recycle();
            bitmap = Bitmap.createBitmap(width, height, config);
            // copyPixelsToBuffer left the position at the end; without this rewind
            // copyPixelsFromBuffer would find no bytes left and throw.
            buffer.position(0);
            bitmap.copyPixelsFromBuffer(buffer);


            channel.close();
            accessFile.close();
            outputFile.delete();
        } catch (final Exception e) {
            // Any failure returns null, and the finally block still closes and deletes the temp
            // file.
            return null;
        } finally {
            // Closing the file also closes its channel; a second close does nothing.
            try {
                if (accessFile != null)
                    accessFile.close();
            } catch (IOException ignored) {
            }
            if (outputFile != null)
                outputFile.delete();
        }

        return bitmap;
    }// End of roundTripBitmapThroughDisk().

    /**
     * Box blur done in two passes: each row's channels are averaged over a sliding window into r,
     * g and b, then those arrays are averaged down each column. Returns null on OutOfMemoryError.
     */
    public static Bitmap blurBitmap(Bitmap originalBitmap) {
        Bitmap blurBitmap = null;
        try {
            // A radius of 5 gives a window of div = 11 pixels in each pass.
            int radius = 5;

            int w = originalBitmap.getWidth();
            int h = originalBitmap.getHeight();
            int wm = w - 1;
            int hm = h - 1;
            int wh = w * h;
            int div = radius + radius + 1;
            int r[] = new int[wh];
            int g[] = new int[wh];
            int b[] = new int[wh];
            int rIn, gIn, bIn, rsum, gsum, bsum, p, cp, yi;
            int yw = yi = 0;
            int radiusPlusOne = radius + 1;
            int vmin[] = new int[Math.max(w, h)];
            int vmax[] = new int[Math.max(w, h)];

            // Lookup table that turns a window sum into an average: dv[i] = i / 11. The largest
            // sum, 11 * 255 = 2805, stays below the 2816 entries, and a sum of 1100 maps to 100.
            int[] dv = new int[256 * div];
            for (int i = 0; i < 256 * div; i++) {
                dv[i] = (i / div);
            }

            int[] pix = new int[wh];
            originalBitmap.getPixels(pix, 0, w, 0, 0, w, h);

            // For each row, the sums start with the window from x-5 to x+5, with indices clamped
            // into the row, so at the left edge pixel 0 is counted six times.
            for (int y = 0; y < h; y++) {
                rsum = gsum = bsum = 0;

                for (int i = -radius; i <= radius; i++) {
                    p = pix[yi + Math.min(wm, Math.max(i, 0))];
                    rsum += (p & 0xff0000) >> 16;
                    gsum += (p & 0x00ff00) >> 8;
                    bsum += p & 0x0000ff;
                }// End of for.
                for (int x = 0; x < w; x++) {

                    r[yi] = dv[rsum];
                    g[yi] = dv[gsum];
                    b[yi] = dv[bsum];

                    // The entering column (x+6 capped at wm) and the leaving column (x-5 floored
                    // at 0) are the same for every row, so they are computed on the first row only
                    // and stored in vmin and vmax.
                    if (y == 0) {
                        vmin[x] = Math.min(x + radiusPlusOne, wm);
                        vmax[x] = Math.max(x - radius, 0);
                    }// End of if.
                    // Slides the window one pixel right by adding the entering pixel's channels
                    // and subtracting the leaving pixel's.
                    cp = pix[yw + vmin[x]];

                    rIn = (cp & 0xff0000) >> 16;
                    rsum += rIn - ((pix[yw + vmax[x]] & 0xff0000) >> 16);
                    gIn = (cp & 0x00ff00) >> 8;
                    gsum += gIn - ((pix[yw + vmax[x]] & 0x00ff00) >> 8);
                    bIn = cp & 0x0000ff;
                    bsum += bIn - (pix[yw + vmax[x]] & 0x0000ff);

                    yi++;
                }// End of for x.
                yw += w;
            }// End of for y.
            // Vertical pass over the row-averaged channels, with the same sliding scheme; here
            // vmin and vmax hold row indices already multiplied by w.
            for (int x = 0; x < w; x++) {
                rsum = gsum = bsum = 0;
                // yp starts five rows above the top, and max(0, yp) repeats row 0 for those rows,
                // so the top edge is weighted like the left edge.
                int yp = -radius * w;
                for (int i = -radius; i <= radius; i++) {
                    yi = Math.max(0, yp) + x;
                    rsum += r[yi];
                    gsum += g[yi];
                    bsum += b[yi];
                    yp += w;
                }// End of inner for.
                yi = x;
                for (int y = 0; y < h; y++) {
                    // The pixel is rebuilt as fully opaque from the averaged channels, so source
                    // alpha is discarded.
                    pix[yi] = 0xff000000 | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
                    if (x == 0) {
                        // vmin and vmax are sized max(w, h), so the column pass can reuse them,
                        // overwriting them on the first column.
                        vmin[y] = Math.min(y + radiusPlusOne, hm) * w;
                        vmax[y] = Math.max(y - radius, 0) * w;
                    }
                    p = x + vmin[y];

                    rsum += r[p] - r[x + vmax[y]];
                    gsum += g[p] - g[x + vmax[y]];
                    bsum += b[p] - b[x + vmax[y]];

                    yi += w;
                }// End of innder for.
            }// End of outer for.
            // RGB_565 keeps 5, 6 and 5 bits for red, green and blue and has no alpha.
            blurBitmap = Bitmap.createBitmap(pix, w, h, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError e) {
            Log.e("MST_LIB_func_bitmaps", "Exception 09.12.2018 13:27:46: " + e.toString());
        }
        return blurBitmap;
    }// End of blurBitmap().

    public static Bitmap captureView(View view) {
        view.buildDrawingCache();
        return view.getDrawingCache();
    }// End of captureView().

    public static Bitmap loadBitmap(String imagePath) {
        Bitmap bitmap = null;
        File checkFile = new File(imagePath);
        // A missing path returns null without trying to decode.
        if (!checkFile.exists()) {
            Log.i("MST_LIB_func_bitmaps", "Function (beldenia_compressed_jpg): File does not exists");
            return null;
        }

        try {
            // decodeFile gives null for a file it cannot decode, and an OutOfMemoryError is
            // caught, so either case returns null.
            bitmap = BitmapFactory.decodeFile(imagePath); // imagePath is path to our image file
        } catch (OutOfMemoryError e) {
            Log.i("MST_LIB_func_bitmaps", "11-12-18 04:55 PM: Exception " + e.toString());
        } catch (Exception e) {
            Log.i("MST_LIB_func_bitmaps", "11-12-18 04:43 PM: Exception " + e.toString());
            e.printStackTrace();
        }
        return bitmap;
    }

    public static String buildUnsplashUrl(Context context, String scope, Boolean useKeywords, String heightPref, String widthPref, String pageName) {

        // The base URL comes from a stored preference, falling back to the given default.
        String baseUrl = PrefsStore.loadPref(context, "String_Image_Server_Url", "https://source.unsplash.com/"), url = "";

        // With m = 1 the "Phone" sizes pass through unchanged.
        int m = 1; // Multiplier.

        // Read user values.
        int imageHeight = NumberPrefs.getIntPref(context, heightPref, 1920);
        // Defaults are 1920 high by 1080 wide.
        int imageWidth = NumberPrefs.getIntPref(context, widthPref, 1080);

        // With the defaults: "Phone" gives 1080x1920; "Square" raises the smaller side to
        // 1920x1920; "Landscape" gives 3840x1920, and with width 2000 and height 1000 it gives
        // 4000x2000.
        switch (scope) {
            case "Phone":
                imageWidth = imageWidth * m;
                imageHeight = imageHeight * m;
                break;
            case "Square":
                if (imageWidth > imageHeight)
                    imageHeight = imageWidth;
                else
                    imageWidth = imageHeight;
                break;
            case "Landscape":
                if (imageWidth > imageHeight) {
                    imageHeight = imageWidth;
                    imageWidth = imageWidth * 2;
                } else {
                    imageWidth = imageHeight * 2;
                }
                break;
            // Any other scope uses a fixed 2000x2000.
            default:
                imageWidth = 2000;
                imageHeight = 2000;
        }

        // Gives "<base><width>x<height>/", for example base + "1080x1920/".
        url = baseUrl + imageWidth + "x" + imageHeight + "/";

        if (useKeywords) {
            // Read keywords.
            String stringKeywords = StringLists.join(StringLists.loadSplitList(context, pageName, ",,"), ",", false);
            // The keywords stored under pageName are joined with commas and appended as the query
            // after "?".
            url = url + "?" + stringKeywords;
        }

        Log.i("MST_LIB_func_bitmaps", "URL: " + url);
        return url;
    }// End of buildUnsplashUrl().

    public static String createThumbnail(String originalFile, String thumbFile) {
        try {
            // thumbFile must contain a "/"; the part before the last one is used as its folder.
            int pos = thumbFile.lastIndexOf("/");
            String folderPath = thumbFile.substring(0, pos);
            // Ensure Cache Folder exists.
            Boolean folderExists = FileUtils.ensureDirectoryExists(folderPath);
            if (!folderExists) {
                Log.i("MST_LIB_func_bitmaps", "Generating Thumbnail. Folder not found.");
                return null;
            }

            Bitmap fullsizeImageBitmap = BitmapFactory.decodeFile(originalFile);
            int thumbWidth = 256;
            // extractThumbnail scales and center-crops to 256x256.
            Bitmap thumb = ThumbnailUtils.extractThumbnail(fullsizeImageBitmap, thumbWidth, thumbWidth);
            // Null here also covers an original that decodeFile could not read, since
            // extractThumbnail returns null for a null source.
            if (thumb == null)
                return null;
            // Create output file stream.
            FileOutputStream outputStream = FileUtils.openStreamForPath(thumbFile);
            if (outputStream == null)
                return null;
            // PNG is lossless, so the quality value of 100 has no effect.
            thumb.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();

            Log.i("MST_LIB_func_bitmaps", "13-12-18: Cache file created: " + thumbFile);
            // On success the path passed in is returned unchanged.
            return thumbFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }// End of createThumbnail().

    /**
     * Describes a file for a log line: its path, and its size and date when it exists.
     */
    public static String getFileInfo(String filePath) {
        File file = new File(filePath);
        // A directory also fails isFile and is reported as "no such file".
        if (!file.isFile()) return filePath + " (no such file)";
        return filePath + " (" + file.length() + " bytes, modified " + new java.util.Date(file.lastModified()) + ")";
    }

    /**
     * Background thread, started with start(), that saves a bitmap as a PNG and/or a 256x256 PNG
     * thumbnail in a ".cache" subfolder.
     */
    public static final class AsyncSaveFile extends Thread {

        final Bitmap bitmap;
        final String folderPath;
        final String fileName;
        final Boolean saveThumbnail;
        final Boolean saveOriginal;
        final Handler handler;

        public AsyncSaveFile(Boolean saveOriginal, Boolean saveThumbnail, Bitmap bitmap, String folderPath, String fileName, Handler handler) {
            this.saveOriginal = saveOriginal;
            this.saveThumbnail = saveThumbnail;
            this.bitmap = bitmap;
            this.folderPath = folderPath;
            this.fileName = fileName;
            this.handler = handler;
        }

        @Override
        public final void run() {

            Bitmap bitmapCopy = null;

            // When both files are written, the thumbnail is made from this copy, taken before the
            // original is compressed.
            if (saveOriginal && saveThumbnail)
                bitmapCopy = bitmap.copy(bitmap.getConfig(), true);

            if (saveOriginal) {
                Boolean folderExists;
                FileOutputStream outputStream;
                // Sent to the handler as msg.what: 1 once the PNG was written and closed, 0 for
                // any failure.
                Integer action = 0;
                try {
                    // createFolder resolves folderPath under the pictures directory and reports
                    // true if the folder already exists.
                    folderExists = FileUtils.createFolder(folderPath);

                    // Ensure Folder exists.
                    if (folderExists) {
                        // The name may get a suffix such as "name_0.png" when fileName is already
                        // taken, and null comes back if the stream cannot be opened.
                        outputStream = FileUtils.openOutputStream(folderPath, fileName);
                        if (outputStream != null) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            outputStream.close();
                            action = 1;
                        }
                    } else {
                        Log.i("MST_LIB_func_bitmaps", "Folder not found.");
                    }
                } catch (OutOfMemoryError e) {
                    Log.i("MST_LIB_func_bitmaps", "OOM Caught");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only the main save is reported; the thumbnail step sends no message.
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = action;
                    handler.sendMessage(msg);
                }
            }

            if (saveThumbnail) {
                try {
                    // Create Cache Folder directory.
                    String cacheFullpath = folderPath + File.separator + ".cache";
                    // Ensure Cache Folder exists.
                    Boolean folderExists = FileUtils.createFolder(cacheFullpath);
                    // Create output file stream.
                    FileOutputStream outputStream;
                    if (folderExists) {
                        outputStream = FileUtils.openOutputStream(cacheFullpath, fileName);

                        int thumbWidth = 256;
                        // This local shadows the field and points to the copy when the original
                        // was also saved.
                        Bitmap bitmap = AsyncSaveFile.this.bitmap;
                        if (saveOriginal)
                            bitmap = bitmapCopy;

                        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, thumbWidth, thumbWidth);
                        if (outputStream != null) {
                            thumb.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                            outputStream.close();
                        }
                    } else {
                        Log.i("MST_LIB_func_bitmaps", "Generating Thumbnail. Folder not found.");
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }// End of run().
    }
}
