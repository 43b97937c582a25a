/*
 * Prepares storage for bundled resources: getModelDir picks and creates a directory, trying the
 * external storage root first and then the app's own external files area, and copyAsset streams a
 * file from the APK's assets to a destination path. ensureDir is the existence-or-create check
 * that both steps of getModelDir rely on. Failures to find any usable directory surface as a
 * RuntimeException, while copy failures surface as IOException.
 */
package com.briteren.curatopad.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * 获取模型资源目录，SD卡下无法创建时改用应用外部文件目录
     *
     * @param context 上下文
     * @return 资源目录路径
     */
    public static String getModelDir(Context context) {
        // First choice is a baiduTTS folder directly under the external storage root; ensureDir
        // creates it if it is absent.
        String modelPath = Environment.getExternalStorageDirectory().toString() + "/baiduTTS";
        if (!FileUtil.ensureDir(modelPath)) {
            // 改为app目录
            modelPath = context.getExternalFilesDir("baiduTTS").getAbsolutePath();
            // If the app-specific folder cannot be created either, there is no usable location, so
            // the method throws an unchecked exception instead of returning a path that cannot be
            // used.
            if (!ensureDir(modelPath)) {
                throw new RuntimeException("create model resources dir failed :" + modelPath);
            }
        }
        return modelPath;
    }


    /**
     * Any existing entry at the path counts as success; otherwise the result is whether mkdirs
     * created the folder together with any missing parents.
     */
    public static boolean ensureDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return file.mkdirs();
        }
        return true;
    }

    /**
     * 将assets中的资源文件拷贝到SD卡中
     *
     * @param assets        assets管理器
     * @param srcFileName   assets中的文件名
     * @param descFileName  需要拷贝的目的文件名
     * @param forceOverride 如果SD卡中有文件，是否强制拷贝 覆盖原始文件
     * @throws IOException 抛出IO异常
     */
    public static void copyAsset(AssetManager assets, String srcFileName, String descFileName, boolean forceOverride) throws IOException {
        InputStream is = null;
        FileOutputStream os = null;
        File desFile = new File(descFileName);
        // The copy runs when forced, or when nothing exists at the destination yet; otherwise an
        // existing file is left untouched.
        if (forceOverride || (!forceOverride && !desFile.exists())) {
            try {
                is = assets.open(srcFileName);
                os = new FileOutputStream(descFileName);
                // Streams in 1 KB chunks so the asset never has to fit in memory at once: a
                // 3000-byte asset takes reads of 1024, 1024 and 952 bytes before read returns -1
                // and the loop ends.
                byte[] buffer = new byte[1024];
                int length = 0;
                while ((length = is.read(buffer, 0, buffer.length)) >= 0) {
                    os.write(buffer, 0, length);
                }
            } finally {
                // The nested finally blocks close the output first and still close the input if
                // closing the output throws; any IOException from open, read, write or close
                // reaches the caller.
                try {
                    if (os != null) {
                        os.close();
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }
        }
    }
}
