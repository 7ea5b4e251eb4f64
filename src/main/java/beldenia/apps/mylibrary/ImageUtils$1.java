package beldenia.apps.mylibrary;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Worker thread that saves the bitmap as a PNG and/or a 256 × 256 thumbnail under the pictures
 * directory. Only the original save reports to the handler.
 */
public final class ImageUtils$1 extends Thread {

    final Bitmap bitmap;
    final String folderPath;
    final String fileName;
    final Boolean saveThumbnail;
    final Boolean saveOriginal;
    final Handler handler;

    public ImageUtils$1(Boolean saveOriginal, Boolean saveThumbnail, Bitmap bitmap, String folderPath, String fileName, Handler handler) {
        this.saveOriginal = saveOriginal;
        this.saveThumbnail = saveThumbnail;
        this.bitmap = bitmap;
        this.folderPath = folderPath;
        this.fileName = fileName;
        this.handler = handler;
    }

    @Override
    public final void run() {

        Bitmap temporarybitmap = null;

        // When both are saved, the thumbnail comes from this copy, taken before the original is
        // written.
        if (saveOriginal && saveThumbnail)
            temporarybitmap = bitmap.copy(bitmap.getConfig(), true);

        if (saveOriginal) {
            Boolean folderExists;
            FileOutputStream outputStream;
            Integer action = 0;
            try {
                // folderPath is relative to the pictures directory.
                folderExists = FileUtils.createFolder(folderPath);

                // Ensure Folder exists.
                if (folderExists) {
                    outputStream = FileUtils.openOutputStream(folderPath, fileName);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.close();
                    action = 1;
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

            if (handler != null) {
                Message msg = new Message();
                // 1 when the PNG was written, 0 for any failure.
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
                    Bitmap bitmap = ImageUtils$1.this.bitmap;
                    // Uses the copy taken at the start rather than the bitmap just compressed.
                    if (saveOriginal)
                        bitmap = temporarybitmap;

                    Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, thumbWidth, thumbWidth);
                    thumb.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                    outputStream.close();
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
