/*
 * Manages the on-device media cache in a CuratoPad folder under the external storage root. The
 * path helpers create the video and apk subfolders on demand and turn a URL or a name into a file
 * path by taking its last segment. deleteUnusedVideos prunes cached videos that no playlist item
 * still refers to. All folder paths are computed once, when the class loads.
 */
package com.briteren.curatopad.util;

import com.briteren.curatopad.CuratoPadApp;
import com.briteren.curatopad.bean.multiMedia.MultimediaBean;

import java.io.File;
import java.util.ArrayList;

/**
 * 缓存与目录管理
 */

public class MediaCache {
    // rootDir
    private static final String rootDir = StorageUtil.getExternalRootPath() + "CuratoPad/";
    // video目录
    private static final String videoDir = rootDir + "video/";
    // apk 目录
    private static final String apkDir = rootDir + "apk/";
    // app私有目录
    public static final String dataPath = "Android/data/" + ActivityStack.getPackageName(CuratoPadApp.getContext());

    /**
     * Deletes only a regular file: a directory or a missing path returns false and nothing is
     * touched; otherwise the result of File.delete is returned.
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // 路径为文件且存在则进行删除
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Creates the folder and any missing parents when absent, and returns the File whether or not
     * mkdirs succeeded.
     */
    public static File ensureDirExists(String dirName) {
        File tempFile = new File(dirName);
        if (!tempFile.exists())
            tempFile.mkdirs();
        return tempFile;
    }

    /**
     * The folder is checked and created on every call, so the returned path can be written to
     * directly; it ends with a slash, so a file name can be appended.
     */
    public static String getVideoDir() {
        ensureDirExists(videoDir);
        return videoDir;
    }

    public static String getVideoPath(String fileName) {
        return getVideoDir() + getFileName(fileName);
    }

    public static File getVideoFile(String fileName) {
        return new File(getVideoDir() + getFileName(fileName));
    }

    /**
     * Keeps the text after the last '/': for "media/ads/a.mp4" the index is 9 and the result is
     * "a.mp4"; with no slash, lastIndexOf gives -1 and the whole string is returned.
     */
    public static String getFileName(String url) {
        int mid = url.lastIndexOf('/');
        return url.substring(mid + 1);
    }

    /**
     * Works like getVideoPath but under the apk folder, so only the last segment of the given name
     * is used.
     */
    public static String getApkPath(String fileName) {
        return getApkDir() + getFileName(fileName);
    }

    public static String getApkDir() {
        ensureDirExists(apkDir);
        return apkDir;
    }

    /**
     * Returns null, not an empty array, when the path is not a directory or cannot be read.
     */
    public static File[] listFiles(String path) {
        File file = new File(path);
        return file.listFiles();
    }


    /**
     * The playlist decides what survives: every item typed "video" adds its URL's file name to a
     * comma-joined list, and any file in the video folder whose name, with ".temp" removed, does
     * not occur in that list is deleted.
     */
    public static void deleteUnusedVideos(ArrayList<MultimediaBean.Multimedia> ads) {
        // 所有视频集合
        StringBuffer sbuff = new StringBuffer();
        for (MultimediaBean.Multimedia multimedia : ads) {
            if (multimedia.type.equals("video")) {
                sbuff.append(MediaCache.getFileName(multimedia.url)).append(",");
            }
        }
        String files = sbuff.toString();
        File[] filesCach = MediaCache.listFiles(MediaCache.getVideoDir());
        // A null listing means the folder could not be read, and then nothing is deleted.
        if (filesCach != null) {
            for (int i = 0; i < filesCach.length; i++) {
                // Removing ".temp" lets a file carrying that suffix be matched by its finished
                // name: with the list "a.mp4,b.mp4,", both a.mp4 and a.mp4.temp are kept, while
                // c.mp4 is removed.
                String cacheFileName = filesCach[i].getName().replace(".temp", "");
                if (!files.contains(cacheFileName)) {
                    // 删除广告中已经不存在的视频
                    deleteFile(filesCach[i].getPath());
                }
            }
        }
    }
}
