/*
 * Each value is a whole file named after its key, read and written as UTF-8 text.
 */
package com.jaldelia.togetitapp.user.support;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small text values kept in the app's private files ("key", "on", "destino", "placa"). A file
 * that was never written reads as "{}".
 */
public class StoreageConfigFile {

    public static String readFile(Context context, String name) {
        try {
            // A missing file makes openFileInput throw FileNotFoundException, an IOException, so
            // it and any read error answer "{}". A stored "{}" cannot be told apart from no value.
            FileInputStream in = context.openFileInput(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "{}";
        }
    }

    public static void writefile(String text, Context context, String name) {
        try {
            // MODE_PRIVATE replaces the file's previous contents, so after each write the file
            // holds exactly text.
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            // Write failures are only printed; callers get no signal.
            e.printStackTrace();
        }
    }
}
