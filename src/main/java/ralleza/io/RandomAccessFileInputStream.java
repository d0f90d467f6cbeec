/*
 * File-backed input stream whose mark and reset move the file channel's position, so reset can
 * jump back any distance without buffering. Reads go through a stream view of the same channel, so
 * both share one position. Closing that view in release also closes the channel, and after that
 * the file is deleted if requested.
 */
package ralleza.io;

import ralleza.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

/**
 * 基于RandomAccessFile的文件输入流
 */
public class RandomAccessFileInputStream extends ReleasableInputStream {

    private final File file;

    private final boolean deleteOnRelease;

    private final FileChannel channel;

    /**
     * Starts at 0, so reset with no earlier mark returns to the start of the file, as the parent
     * class requires.
     */
    private long mark;

    /**
     * @param file            文件
     * @param deleteOnRelease 释放时是否删除文件
     * @throws IOException 异常
     */
    public RandomAccessFileInputStream(File file, boolean deleteOnRelease) throws IOException {
        this(file, deleteOnRelease, new RandomAccessFile(file, "r").getChannel());
    }

    private RandomAccessFileInputStream(File file, boolean deleteOnRelease, FileChannel channel) {
        super(Channels.newInputStream(channel));
        this.file = file;
        this.deleteOnRelease = deleteOnRelease;
        this.channel = channel;
    }

    public File getFile() {
        return file;
    }

    @Override
    public synchronized void mark(int readlimit) {
        try {
            // readlimit is ignored, and if the position cannot be read the earlier mark stays.
            mark = channel.position();
        } catch (IOException e) {
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        channel.position(mark);
    }

    @Override
    public void release() {
        super.release();
        if (deleteOnRelease) {
            FileUtils.deleteQuietly(file);
        }
    }
}
