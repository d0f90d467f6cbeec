/*
 * Stream wrapper that reports mark/reset as supported but leaves the real work to the wrapped
 * stream, and can release that stream so later reads see an empty stream.
 */
package ralleza.io;

import ralleza.util.IOUtils;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * 可释放的输入流, 支持mark/reset, 未mark时reset回到流的开头
 */
public class ReleasableInputStream extends FilterInputStream {

    /**
     * @param in 被包装的流, 未mark时其reset须回到开头, 如ByteArrayInputStream
     */
    public ReleasableInputStream(InputStream in) {
        super(in);
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * 释放占用的资源
     */
    public void release() {
        IOUtils.closeQuietly(in);
        in = InputStream.nullInputStream();
    }
}
