/*
 * Returns the external storage root as an absolute path with a trailing separator, so names can be
 * appended directly.
 */
package com.briteren.curatopad.util;

import android.os.Environment;

import java.io.File;

/**
 * 获取sdcard路径
 */

public class StorageUtil {
    public static String getExternalRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }
}
