package ralleza.util;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 删除文件, 忽略失败
     *
     * @param file 文件, 可为null
     */
    public static void deleteQuietly(File file) {
        if (file != null) {
            file.delete();
        }
    }
}
