/*
 * Maps files, streams and URLs to MIME type strings through a Tika instance built from a
 * config.xml resource in this package. Per-file results are cached by absolute path, and a cached
 * result is reused only while the file's length and last-modified time are unchanged. The yes/no
 * helpers work from the subtype that suffix() takes from detect(File). isOffice then splits
 * subtypes of the form "app+format" into an Office record. Every route ends in the private
 * detect(ReleasableInputStream, String), which passes the file name as a hint when one is known.
 */
package ralleza.detect;

import ralleza.detect.impl.ZipContainerDetector;
import ralleza.io.RandomAccessFileInputStream;
import ralleza.io.ReleasableInputStream;
import ralleza.util.CacheManager;
import ralleza.util.IOUtils;
import ralleza.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

/**
 * 格式探测器
 */
public class Detectors {

    /**
     * Tika实例
     */
    private static Tika tika;

    /**
     * 缓存管理器
     */
    private static CacheManager<Info> cache;


    /**
     * Builds an Info entry by recording the file's size and modification time and then running
     * stream detection. The cache and the refresh path in detect(File) both use it.
     */
    private static InfoLoader loader;

    /**
     * Substrings that mark a subtype as Office-family. They are matched with contains, so subtypes
     * such as "ks+doc" or "office-x" both qualify.
     */
    private static final String[] OFFICE = {"doc", "xls", "ppt", "vsd", "office"};

    static {
        try {
            // getResource resolves config.xml relative to this class's package.
            TikaConfig config = new TikaConfig(Detectors.class.getResource("config.xml"));
            tika = new Tika(config);
        } catch (Exception e) {
        }
        cache = CacheManager.newMgr(200);
        loader = new InfoLoader();
    }


    /**
     * 检测是否为图片文件
     *
     * @param file 文件
     * @return 是否
     */
    public static boolean isImage(File file) {
        try {
            String type = detect(file);
            if (type == null) {
                return false;
            }
            // Takes the text before the first "/", so "image/png" gives "image". A type with no
            // slash makes substring throw, and the catch turns that into false.
            String prefix = type.substring(0, type.indexOf("/"));
            return "image".equals(prefix);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检测是否为.zip文件
     *
     * @param file 文件
     * @return 结果
     */
    public static boolean isZip(File file) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // Only four leading bytes are read and passed to the zip signature test. Any failure
            // to open or read the file gives false.
            byte[] b = StreamUtils.read(is, 4);
            return ZipContainerDetector.isZipArchive(b);
        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * 检测是否为OFD文件
     *
     * @param file 文件
     * @return 是否
     */
    public static boolean isOFD(File file) {
        try {
            // Compares the detected subtype, so the answer follows content detection, with the
            // name used only as a hint, and not the file extension alone.
            return "ofd".equals(suffix(file));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检测是否为XPS文件
     *
     * @param file 文件
     * @return 是否
     */
    public static boolean isXPS(File file) {
        try {
            return "xps".equals(suffix(file));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检测是否为PDF文件
     *
     * @param file 文件
     * @return 是否
     */
    public static boolean isPDF(File file) {
        try {
            return "pdf".equals(suffix(file));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检测是否为源码
     *
     * @param file 文件
     * @return 是否
     */
    public static boolean isSourcePackage(File file) {
        try {
            return "x-source-pkg".equals(suffix(file));
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Immutable result of isOffice: the encryption flag, an application code and the raw subtype
     * it was parsed from.
     */
    public static class Office {
        public static final int APP_MicroSoft = 1;
        public static final int APP_KingSoft = 2;

        public final boolean isEncrypted;
        public final int application;
        public final String format;

        private Office(boolean isEncrypted, int application, String format) {
            this.isEncrypted = isEncrypted;
            this.application = application;
            this.format = format;
        }

        /**
         * Any application code other than APP_KingSoft, including unknown ones, falls through to
         * the default name.
         */
        public String appName() {
            switch (application) {
                case APP_KingSoft:
                    return "kingsoft";

                case APP_MicroSoft:
                default:
                    return "microsoft";
            }
        }


        /**
         * Drops everything up to the first "+" and everything from the first "-" after that. For
         * example, "ks+doc-encrypt" becomes "doc-encrypt" and then "doc".
         */
        public String curtFormat() {
            int index = format.indexOf("+");
            String cf = format;
            if (index != -1) {
                cf = cf.substring(index + 1);
            }
            index = cf.indexOf("-");
            if (index != -1) {
                cf = cf.substring(0, index);
            }
            return cf;
        }


        @Override
        public String toString() {
            return "Office{" +
                    "isEncrypted=" + isEncrypted +
                    ", application=" + appName() +
                    ", format='" + curtFormat() + '\'' +
                    '}';
        }
    }


    /**
     * 检测是否为MS/WPS等Office系列的文件
     *
     * @param file   文件
     * @param format 格式
     * @return Office信息, 非Office文件时为null
     * @throws Exception 异常
     */
    public static Office isOffice(File file, String format) throws Exception {
        // A non-null format hint with no Office marker returns null without reading the file. A
        // null hint always triggers detection.
        boolean isOffice = false;

        if (format != null) {
            for (String s : OFFICE) {
                if (format.contains(s)) {
                    isOffice = true;
                    break;
                }
            }
        }

        String suffix = null;
        if (isOffice || format == null) {
            suffix = suffix(file);
        }

        if (suffix == null) {
            return null;
        }

        // The hint only decides whether to detect at all; the verdict below rests on the detected
        // subtype alone.
        isOffice = false;

        for (String s : OFFICE) {
            if (suffix.contains(s)) {
                isOffice = true;
                break;
            }
        }

        if (isOffice) {
            int appType = Office.APP_MicroSoft;
            // The text before "+" picks the application, and only "ks" changes it. So "ms+doc" and
            // a plain "office-x" both keep APP_MicroSoft.
            int index = suffix.indexOf("+");
            if (index != -1) {
                String app = suffix.substring(0, index);
                if ("ks".equals(app)) {
                    appType = Office.APP_KingSoft;
                }

            }

            // The full subtype is stored. Encryption is inferred from "encrypt" appearing anywhere
            // in it.
            return new Office(suffix.contains("encrypt"), appType, suffix);
        }
        return null;
    }



    public static String suffix(File file) throws Exception {
        String mime = detect(file);

        if (mime == null) {
            return null;
        }

        // Octet-stream means nothing was recognised, so it yields null just like a missing file.
        // Otherwise "application/pdf" gives "pdf", with text/plain special-cased to "txt".
        if (mime.equals(MediaType.OCTET_STREAM.toString())) {
            return null;
        }
        if (mime.equals("text/plain")) {
            return "txt";
        }
        return mime.substring(mime.indexOf("/") + 1);
    }

    /**
     * A ReleasableInputStream is used as is and is not released here. Any other stream goes
     * through StreamUtils.duplicate with the argument 1048576, and that result is released
     * afterwards.
     */
    public static String detect(InputStream is) throws IOException {
        if (is instanceof ReleasableInputStream) {
            return detect((ReleasableInputStream) is, null);
        }

        ReleasableInputStream ris = StreamUtils.duplicate(is, 1048576L);
        try {
            return detect(ris, null);
        } finally {
            ris.release();
        }
    }


    /**
     * 基本格式探测
     *
     * @param file 文件
     * @return 结果
     */
    public static String detect(File file) throws Exception {
        // A null or missing file gives null rather than an exception.
        if (file == null || !file.exists()) {
            return null;
        }

        String path = file.getAbsolutePath();

        Info info = cache.get(path, loader);

        // When both length and last-modified time still match, the cached type is returned.
        // Otherwise the file is detected again below.
        if (info.same(file)) {
            return info.type;
        }

        // The reload calls the loader directly, and cache.cache then replaces the stale entry for
        // this path.
        info = loader.load(path);

        cache.cache(path, info);

        return info.type;

    }

    /**
     * Opens the file as a RandomAccessFileInputStream and passes its name as a detection hint. The
     * stream is released in finally whether detection succeeds or throws.
     */
    private static String _detect(File file) throws IOException {
        ReleasableInputStream ris = null;
        try {
            ris = new RandomAccessFileInputStream(file, false);
            return detect(ris, file.getName());
        } finally {
            if (ris != null) {
                ris.release();
            }
        }
    }

    /**
     * URL input carries no name hint and goes through detect(InputStream). The opened stream is
     * closed afterwards.
     */
    public static String detect(URL url) throws IOException {
        InputStream is = null;
        try {
            is = url.openStream();
            return detect(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }


    /**
     * Adding "resourceName" lets Tika weigh the file name together with the content; unnamed
     * streams are judged by content alone.
     */
    private static String detect(ReleasableInputStream ris, String name) throws IOException {
        Metadata m = new Metadata();

        if (name != null) {
            m.add("resourceName", name);
        }

        return tika.detect(ris, m);
    }


    /**
     * Records length and modification time before detecting, so the snapshot describes the file as
     * it was when detection began.
     */
    private static class InfoLoader implements CacheManager.ItemLoader<Info> {

        @Override
        public Info load(String key) throws Exception {
            File file = new File(key);

            Info info = Info.from(file);

            info.type = Detectors._detect(file);

            return info;
        }
    }

    /**
     * Cache value holding the detected MIME string plus the length and modification-time snapshot
     * that same() compares.
     */
    private static class Info {
        private String type;

        private long length;

        private long modify;


        public static Info from(File file) {
            Info info = new Info();

            info.length = file.length();
            info.modify = file.lastModified();

            return info;
        }

        public boolean same(File file) {
            return length == file.length() && modify == file.lastModified();
        }
    }


}
