// Stand-in for com.xuyang.utilcode.util.FileUtils (library not served): deleteFile only.
package com.xuyang.utilcode.util;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /** 删除文件；文件不存在也算成功 */
    public static boolean deleteFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }
        File file = new File(filePath);
        return !file.exists() || (file.isFile() && file.delete());
    }
}
