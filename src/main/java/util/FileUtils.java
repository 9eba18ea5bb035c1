package util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the licence file given at init and keeps the copy fetched from the server in the app's
 * files dir.
 */
public class FileUtils {

    private static final String LOCAL_FILE_NAME = "qn_first_data_file";

    public static boolean exists(Context context, String path) {
        // A null path or a directory gives false.
        return path != null && new File(path).isFile();
    }

    /**
     * The whole file as text, or "" when it cannot be read.
     */
    public static String readFile(Context context, String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes content to the local file, replacing what was there.
     */
    public static boolean writeFile(Context context, String content) {
        // Opening the stream truncates the existing file, so a write that fails partway can leave
        // it shorter than before.
        try (FileOutputStream out = new FileOutputStream(getLocalFilePath(context))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getLocalFilePath(Context context) {
        // Always the same name in the app's private files dir, so only one stored copy exists per
        // app.
        return new File(context.getFilesDir(), LOCAL_FILE_NAME).getAbsolutePath();
    }
}
