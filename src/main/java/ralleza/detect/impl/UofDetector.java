/*
 * A Tika detector that searches up to 2000 leading bytes for UOF media-type markers. It maps
 * presentation, spreadsheet and text to ppt, xls and doc, and returns octet-stream otherwise or on
 * any error. The stream is reset afterwards so other detectors see it from the start.
 */
package ralleza.detect.impl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

public class UofDetector implements Detector {

    @Override
    public MediaType detect(InputStream input, Metadata metadata) throws IOException {
        if (input == null) {
            return MediaType.OCTET_STREAM;
        }

        try {
            byte[] cs = new byte[2000];
            input.mark(cs.length);
            // One read only; bytes left unfilled stay zero, which does not disturb the substring
            // search.
            input.read(cs);

            String head = new String(cs, "utf-8");

            String p = null;

            // Presentation is tested first, so it wins when the header holds more than one marker.
            if (head.contains("vnd.uof.presentation")) {
                p = "ppt";
            } else if (head.contains("vnd.uof.spreadsheet")) {
                p = "xls";
            } else if (head.contains("vnd.uof.text")) {
                p = "doc";
            }

            return p == null ? MediaType.OCTET_STREAM : MediaType.application(p);

        } catch (Exception e) {
            return MediaType.OCTET_STREAM;
        } finally {
            try {
                input.reset();
            } catch (IOException e) {
            }
        }

    }


}
