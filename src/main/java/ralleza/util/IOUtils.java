/*
 * Closes a resource, does nothing for null and swallows IOException, so cleanup code never has to
 * handle it.
 */
package ralleza.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * IO工具
 */
public class IOUtils {

    /**
     * 关闭, 忽略异常
     *
     * @param closeable 可关闭对象, 可为null
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
