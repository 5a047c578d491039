/*
 * Reads, writes and deletes files in app-private storage, always through the Context held by the
 * AGCrossSelling2ContextManager singleton, so that manager must hold a current context before any
 * call. Read and write failures are swallowed: a failed load returns null and a failed save leaves
 * no signal. deleteAllFiles removes each name in AGCS2_FILENAMES.
 */
package com.garlano.agcrossselling2.utils;

import android.content.Context;

import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {
    /**
     * Appends "\n" after every line, so the result ends with a newline even when the file did not,
     * and "\r\n" endings become "\n". An empty stream gives "". Decoding uses the platform default
     * charset.
     */
    private static String convertStreamToString(InputStream inputStream) throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null)
        {
            stringBuilder.append(line).append("\n");
        }
        reader.close();
        return stringBuilder.toString();
    }

    /**
     * The boolean from Context.deleteFile is ignored, so deleting a name that does not exist is a
     * silent no-op.
     */
    public static void deleteFileWithName(String name) {
        AGCrossSelling2ContextManager.
                getSingletonObject().
                getCurrentContext().
                deleteFile(name);
    }

    public static void deleteAllFiles() {
        for (String name : AGCrossSelling2Utils.AGCS2_FILENAMES) {
            deleteFileWithName(name);
        }
    }

    /**
     * Returns null when the file cannot be opened or read, such as a missing file, which tells
     * that case apart from an empty file that yields "".
     */
    public static String loadStringFromFileWithName(String name) {
        String         str = null;
        FileInputStream fis = null;
        try {
            fis = AGCrossSelling2ContextManager.
                    getSingletonObject().
                    getCurrentContext().
                    openFileInput(name);
            str = convertStreamToString(fis);
        } catch (Exception exp) {

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException exp) {

                }
            }
        }

        return str;
    }

    /**
     * MODE_PRIVATE replaces any existing content instead of appending. getBytes uses the default
     * charset, the same one the loader decodes with. content must not be null.
     */
    public static void saveStringToFileWithName(String content, String filename) {
        FileOutputStream outputStream = null;
        try {
            outputStream = AGCrossSelling2ContextManager.
                    getSingletonObject().
                    getCurrentContext().
                    openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(content.getBytes());
            outputStream.close();
        } catch (FileNotFoundException e) {

        } catch (IOException exp) {

        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException exp) {

                }
            }
        }
    }
}
