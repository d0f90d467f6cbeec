/*
 * A Tika detector for legacy Office content. It first looks for known Office XML markers in up to
 * 512 leading bytes and maps them to doc, xls, ppt or vsd. Failing that, the first eight bytes
 * must match the compound-file signature. An OfficeCheckable then names the finer subtype, with
 * "application/office-x" as the fallback. The stream is marked and reset so callers can read it
 * again from the start.
 */
package ralleza.detect.impl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

public class MSOffice2007Detector implements Detector {

    private static final long serialVersionUID = -5647996050623162115L;

    /**
     * Leading signature bytes that must match exactly; it is the same table that
     * SimpleOfficeCheck's Header checks.
     */
    private static final int[] OFFICE_MAGIC = {0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1};

    private OfficeCheckable office;

    /**
     * Tries to load an OfficeCheckable by class name through reflection. If the class is absent or
     * is of the wrong type, the exception is caught and SimpleOfficeCheck is used instead.
     */
    public MSOffice2007Detector() {
        try {
            Class<?> c = Class.forName("com.suwell.ofd.office.OfficeCheck");
            office = (OfficeCheckable) c.newInstance();
        } catch (Exception e) {
        }
        if (office == null) {
            office = new SimpleOfficeCheck();
        }
    }

    @Override
    public MediaType detect(InputStream input, Metadata metadata) throws IOException {
        if (input == null) {
            return MediaType.OCTET_STREAM;
        }

        if (!input.markSupported()) {
            input = new BufferedInputStream(input);
        }

        input.mark(1024);

        try {
            byte[] buf = new byte[512];
            // A single read may return fewer than 512 bytes. Under eight bytes, including end of
            // stream (-1), the result is octet-stream.
            int len = input.read(buf);
            if (len < OFFICE_MAGIC.length) {
                return MediaType.OCTET_STREAM;
            }

            // Decoded only so the ASCII markers can be searched; the bytes do not need to be valid
            // UTF-8.
            String head = new String(buf, 0, len, "UTF-8");

            if (head.contains("<?xml")) {

                if (head.contains("http://schemas.microsoft.com/office/word/2003/wordml")) {
                    return MediaType.application("doc");
                } else if (head.contains("schemas-microsoft-com:office:spreadsheet")) {
                    return MediaType.application("xls");
                } else if (head.contains("<?mso-application progid=\"PowerPoint.Show\"?>")) {
                    return MediaType.application("ppt");
                } else if (head.contains("http://schemas.microsoft.com/visio/")) {
                    return MediaType.application("vsd");
                }

            }

            for (int i = 0; i < OFFICE_MAGIC.length; i++) {
                if (OFFICE_MAGIC[i] != (buf[i] & 0xff)) {
                    return MediaType.OCTET_STREAM;
                }
            }

            // Rewinds so the checker reads the compound file from byte 0.
            input.reset();

            try {
                String ret = office.check(input);
                if (ret != null) {
                    return MediaType.application(ret);
                }
            } catch (Exception e) {
            }

            // A compound file that the checker could not name still counts as Office, because
            // Detectors.isOffice matches "office" in this subtype.
            return MediaType.parse("application/office-x");
        } finally {
            try {
                input.reset();
            } catch (IOException e) {
            }
        }
    }
}
