package ralleza.util;

import ralleza.io.RandomAccessFileInputStream;
import ralleza.io.ReleasableInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流工具
 */
public class StreamUtils {

    /**
     * 读取至多n个字节
     *
     * @param is 输入流
     * @param n  字节数
     * @return 数据, 流结束时可能不足n个字节
     * @throws IOException 异常
     */
    public static byte[] read(InputStream is, int n) throws IOException {
        return is.readNBytes(n);
    }

    /**
     * 复制流, 不超过内存限制时在内存中, 否则在释放时删除的临时文件中
     *
     * @param is          输入流
     * @param memoryLimit 内存限制(字节)
     * @return 副本
     * @throws IOException 异常
     */
    public static ReleasableInputStream duplicate(InputStream is, long memoryLimit) throws IOException {
        byte[] head = is.readNBytes((int) memoryLimit + 1);
        if (head.length <= memoryLimit) {
            return new ReleasableInputStream(new ByteArrayInputStream(head));
        }

        File file = File.createTempFile("RIS-", ".dat");
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(head);
            is.transferTo(os);
            return new RandomAccessFileInputStream(file, true);
        } catch (IOException e) {
            FileUtils.deleteQuietly(file);
            throw e;
        }
    }

    /**
     * 将流的剩余部分存入文件, 不关闭流
     *
     * @param is   输入流
     * @param file 文件
     * @throws IOException 异常
     */
    public static void store(InputStream is, File file) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            is.transferTo(os);
        }
    }
}
