/*
 * Declares a public class with no fields or methods.
 */
package com.evrorio.android.util;

public class ImageUtils {
}
