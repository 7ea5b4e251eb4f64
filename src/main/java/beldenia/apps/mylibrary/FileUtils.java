package beldenia.apps.mylibrary;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *  File functions.
 */

/*  Usage:
    ------

    Create folder
        folderPath == folder names, must be relative and not begin with "/"

    Find a unique file path
        folderPath == folder names, must be relative and not begin with "/"
        Returns == name only, without folder and path

*/

public final class FileUtils {

    /**
     * folderPath is relative to the pictures directory. Returns true if the folder already exists
     * or was created, false if mkdirs fails.
     */
    public static Boolean createFolder(String folderPath) {
        File folderLocation = new File(MiscUtils.getPicturesDirectory() + File.separator + folderPath);
        // Check directory exists, create if not.
        Boolean folderExists = true;
        if (!folderLocation.exists())
            folderExists = folderLocation.mkdirs();

        return folderExists;
    }// End of createFolder().

    /**
     * Returns a file name, without folder, that is unused in folderPath under the pictures
     * directory. fileName must contain ".", or substring throws.
     */
    public static String uniqueFileName(String folderPath, String fileName) {
        Boolean fileExists = true;
        String[] fileSegments;
        int pos = fileName.lastIndexOf(".");
        // Splits at the last dot, e.g. "a.b.png" gives "a.b" and ".png".
        fileSegments = new String[] {fileName.substring(0, pos), fileName.substring(pos)};

        File file = getFile(folderPath, fileName);
        Log.i("MST_LIB_func_files", "File Location: " + file.getAbsolutePath());

        fileExists = file.exists();
        Log.i("MST_LIB_func_files", (fileExists ? "File exists" : "File doesn't exists."));
        int i = 0;
        // If "a.png" exists, it tries "a_0.png", "a_1.png" and so on until a free name is found.
        while (fileExists) {
            // e.g. fileName = "name_0.png"
            fileName = fileSegments[0] + "_" + i + fileSegments[1];
            file = getFile(folderPath, fileName);
            fileExists = file.exists();
            i++;
        }

        Log.i("MST_LIB_func_files", "Final File Location: " + file.getAbsolutePath());
        return fileName;
    }// End of uniqueFileName().

    /**
     * The stream opens under the pictures directory with a name from uniqueFileName, so it never
     * overwrites an existing file. Returns null if it cannot be opened.
     */
    public static FileOutputStream openOutputStream(String folderPath, String fileName) {
        FileOutputStream outputStream;

        // Ensure folder exists, create it if not.
        Boolean folderExists = FileUtils.ensureDirectoryExists(folderPath);

        // Try to create the file.
        File file = new File(folderPath + File.separator + fileName);
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e("MST_LIB_func_files", "Exception 19.01.2019 03:22:48: IOException: " + e.toString());
        } catch (Exception e) {
            Log.e("MST_LIB_func_files", "Exception 19.01.2019 03:22:48: " + e.toString());
        }

        try {
            String filePath = folderPath + File.separator + uniqueFileName(folderPath, fileName);
            outputStream = new FileOutputStream(MiscUtils.getPicturesDirectory() + File.separator + filePath);
        } catch (Exception e) {
            Log.e("MST_LIB_func_files", "Exception 23.11.2018 02:42:08: " + e.toString());
            outputStream = null;
        }
        return outputStream;
    }// End of openOutputStream().

    /**
     * Takes the path as given, not relative to the pictures directory. Returns true if the folder
     * exists or was created.
     */
    public static Boolean ensureDirectoryExists(String folderPath) {
        Boolean folderExists = true;
        File fullFolderPath = new File(folderPath);
        if (!fullFolderPath.exists())
            folderExists = fullFolderPath.mkdirs();
        return folderExists;
    }

    private static File getFile(String folderPath, String fileName) {
        return new File(MiscUtils.getPicturesDirectory() + File.separator + folderPath, fileName);
    }// End of getFile().

    public static FileOutputStream openStreamForPath(String fullPath) {
        FileOutputStream outputStream;

        // fullPath must contain "/". Otherwise substring throws here, outside the try.
        int pos = fullPath.lastIndexOf("/");
        String filePath = fullPath.substring(0, pos);

        // Ensure folder exists, create it if not.
        Boolean folderExists = FileUtils.ensureDirectoryExists(filePath);

        try {
            outputStream = new FileOutputStream(fullPath);
        } catch (Exception e) {
            Log.e("MST_LIB_func_files", "Exception 12.01.2019 02:42:08: " + e.toString());
            outputStream = null;
        }
        return outputStream;
    }// End of openStreamForPath().

    /**
     * A missing file is a no-op; failures are only logged.
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);

        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Log.e("MST_LIB_func_files", "Exception 04.01.2019 16:56:18: " + e.toString());
        }
    }
}
