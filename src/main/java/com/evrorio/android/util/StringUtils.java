package com.evrorio.android.util;

import android.util.Patterns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * String helpers for stream bodies, resource file names and email checks.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String convertInputStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
        } finally {
            reader.close();
        }

        return sb.toString();
    }

    /**
     * Lowercases the text and replaces every character that is not a letter or digit with an
     * underscore, so "Vault of Glass" gives "vault_of_glass".
     */
    public static String convertToFilename(String text) {
        return text.toLowerCase().replaceAll("[^a-z0-9]", "_");
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
