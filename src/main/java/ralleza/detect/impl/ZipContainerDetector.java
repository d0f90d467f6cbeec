/*
 * Recognises zip-based containers from their entry names alone. It checks the zip signature,
 * collects every entry name it can read, then tests the names in a fixed priority: OFD.xml at the
 * root, any .fdseq entry for XPS, the OOXML top-level folders, and last source-file suffixes. The
 * stream must support mark/reset, and once marked it is rewound before the method returns, so
 * callers can read it again.
 */
package ralleza.detect.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

import ralleza.util.StreamUtils;

/**
 * zip容器格式探测: OFD、XPS、Office Open XML及源码包
 */
public class ZipContainerDetector implements Detector {

    /**
     * Checked in array order, so an archive holding both word/ and xl/ entries reports docx.
     */
    private static final String[][] OOXML = {{"word/", "docx"}, {"xl/", "xlsx"}, {"ppt/", "pptx"}, {"visio/", "vsdx"}};

    private static final String[] SOURCES = {".java", ".c", ".h", ".cpp", ".cs", ".py", ".js", ".go"};

    /**
     * 是否为zip文件头: PK\3\4, 或空zip的PK\5\6
     *
     * @param b 文件的前4个字节
     * @return 是否
     */
    public static boolean isZipArchive(byte[] b) {
        // The second signature is an end-of-central-directory record, which is all an empty
        // archive contains.
        return b != null && b.length >= 4 && b[0] == 'P' && b[1] == 'K'
                && (b[2] == 3 && b[3] == 4 || b[2] == 5 && b[3] == 6);
    }

    @Override
    public MediaType detect(InputStream input, Metadata metadata) throws IOException {
        if (input == null) {
            return MediaType.OCTET_STREAM;
        }

        // No read limit is set because the whole archive is walked before the reset in the finally
        // block.
        input.mark(Integer.MAX_VALUE);
        List<String> names = new ArrayList<String>();
        try {
            if (!isZipArchive(StreamUtils.read(input, 4))) {
                return MediaType.OCTET_STREAM;
            }
            input.reset();

            ZipInputStream zis = new ZipInputStream(input);
            // A read error midway keeps the names collected so far, so a truncated archive can
            // still match.
            try {
                for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
                    names.add(entry.getName());
                }
            } catch (IOException e) {
                //损坏的zip, 按已读到的条目判断
            }
        } finally {
            input.reset();
        }

        // Only an exact name matches, so docs/OFD.xml does not count.
        if (names.contains("OFD.xml")) {
            return MediaType.application("ofd");
        }
        for (String name : names) {
            if (name.endsWith(".fdseq")) {
                return MediaType.application("xps");
            }
        }
        for (String[] ooxml : OOXML) {
            for (String name : names) {
                if (name.startsWith(ooxml[0])) {
                    return MediaType.application(ooxml[1]);
                }
            }
        }
        for (String name : names) {
            for (String source : SOURCES) {
                if (name.endsWith(source)) {
                    return MediaType.application("x-source-pkg");
                }
            }
        }
        return MediaType.OCTET_STREAM;
    }
}
