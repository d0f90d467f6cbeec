/*
 * JUnit tests for the Detectors facade and UofDetector that build every input on the fly: raw byte
 * headers, text files, archives written with ZipOutputStream, OLE2 files written through POI, and
 * one OLE2 file laid out byte by byte. Files live in a TemporaryFolder rule, so each test gets
 * fresh paths. The office helper flattens an Office result into "app format", or null, so
 * assertions stay one line.
 */
package ralleza.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralleza.detect.impl.UofDetector;

public class DetectorsTest {

    /**
     * Header bytes the tests expect to be detected as image/png; the length of 16 matters because
     * the PDF bytes are later cut to this same size.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

    /**
     * ISO-8859-1 turns each char into exactly one byte, so the high characters on the comment line
     * become single bytes above 0x7F.
     */
    private static final byte[] PDF = "%PDF-1.4\n%\u00e2\u00e3\n1 0".getBytes(StandardCharsets.ISO_8859_1);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, byte[] data) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    private File text(String name, String text) throws Exception {
        return file(name, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each entry gets a tiny XML body; with no entry names the result is an archive made of only
     * the end record.
     */
    private File zip(String name, String... entries) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(baos)) {
            for (String entry : entries) {
                zos.putNextEntry(new ZipEntry(entry));
                zos.write("<x/>".getBytes(StandardCharsets.UTF_8));
            }
        }
        return file(name, baos.toByteArray());
    }

    /**
     * OLE2文件, stream与appName为null时不写入, more为stream之后写入的小流
     */
    private byte[] ole2(String stream, String appName, int size, String... more) throws Exception {
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            if (stream != null) {
                // Zero-filled data of the requested size, so callers control how large the main
                // stream is.
                fs.createDocument(new ByteArrayInputStream(new byte[size]), stream);
            }
            for (String name : more) {
                fs.createDocument(new ByteArrayInputStream(new byte[10]), name);
            }
            if (appName != null) {
                // The application name goes into the summary information stream, which is what
                // tells the Microsoft and Kingsoft makers apart in the assertions below.
                SummaryInformation si = PropertySetFactory.newSummaryInformation();
                si.setApplicationName(appName);
                si.write(fs.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            fs.writeFilesystem(baos);
            return baos.toByteArray();
        }
    }

    /**
     * 4096字节扇区的OLE2文件: FAT在扇区0, 目录链为131 -> 130, 根在131, WordDocument在130
     */
    private static byte[] ole2v4() {
        // One 4096-byte header slot plus sectors 0 to 131, where sector N starts at byte
        // (N+1)*4096.
        ByteBuffer b = ByteBuffer.allocate(133 * 4096).order(ByteOrder.LITTLE_ENDIAN);
        // Compound file header fields: signature, minor and major version 4, byte-order mark,
        // sector shift 12 (4096 bytes) and mini-sector shift 6 (64 bytes).
        b.putInt(0, 0xE011CFD0).putInt(4, 0xE11AB1A1).putShort(24, (short) 0x3E).putShort(26, (short) 4)
                .putShort(28, (short) 0xFFFE).putShort(30, (short) 12).putShort(32, (short) 6);
        // One FAT sector, directory starting at sector 131, mini-stream cutoff 4096, and -2 (end
        // of chain) for the mini FAT and DIFAT starts.
        b.putInt(44, 1).putInt(48, 131).putInt(56, 4096).putInt(60, -2).putInt(68, -2);
        for (int i = 1; i < 109; i++) {
            // The first DIFAT slot stays 0 from allocate, pointing at the FAT in sector 0; the
            // other slots are -1, unused.
            b.putInt(76 + i * 4, -1);
        }
        for (int i = 0; i < 1024; i++) {
            // Sector 0 is marked as a FAT sector (-3), 131 links to 130, 130 ends the chain (-2),
            // and every other sector is free (-1).
            b.putInt(4096 + i * 4, i == 0 ? -3 : i == 130 ? -2 : i == 131 ? 130 : -1);
        }
        String[] names = {"Root Entry", "WordDocument"};
        for (int e = 0; e < names.length; e++) {
            // e=0 writes the root into sector 131 at byte 132*4096, and e=1 writes WordDocument at
            // the start of sector 130.
            int at = (132 - e) * 4096;
            for (int i = 0; i < names[e].length(); i++) {
                b.putChar(at + i * 2, names[e].charAt(i));
            }
            // The name length is counted in bytes including the terminating null, so
            // "WordDocument" gives 12*2+2 = 26; type 5 is the root and 2 a stream.
            b.putShort(at + 64, (short) (names[e].length() * 2 + 2)).put(at + 66, (byte) (e == 0 ? 5 : 2));
            // A 4096-byte sector holds 32 entries of 128 bytes, so the root's child index 32 is
            // reached only by following the directory chain into its second sector.
            b.putInt(at + 68, -1).putInt(at + 72, -1).putInt(at + 76, e == 0 ? 32 : -1).putInt(at + 116, -2);
        }
        return b.array();
    }

    private static String office(File file) throws Exception {
        Detectors.Office office = Detectors.isOffice(file, null);
        return office == null ? null : office.appName() + " " + office.curtFormat();
    }

    @Test
    public void detectFileIsCachedUntilSizeOrTimeChanges() throws Exception {
        File file = file("a", PNG);
        long modified = file.lastModified();
        assertEquals("image/png", Detectors.detect(file));

        // Same length and an unchanged timestamp, so the cached image/png answer is expected even
        // though the content is now a PDF.
        Files.write(file.toPath(), Arrays.copyOf(PDF, PNG.length));
        file.setLastModified(modified);
        assertEquals("image/png", Detectors.detect(file));

        // Shifting the timestamp by 5 s is expected to force a fresh detection.
        file.setLastModified(modified + 5000);
        assertEquals("application/pdf", Detectors.detect(file));
        // A missing file gives null rather than an exception.
        assertNull(Detectors.detect(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void detectStreamAndUrl() throws Exception {
        assertEquals("application/pdf", Detectors.detect(new ByteArrayInputStream(PDF)));
        assertEquals("image/png", Detectors.detect(file("b.png", PNG).toURI().toURL()));

        // The 1,200,000-byte stream makes the input large, and counting .dat files in the temp
        // directory before and after checks that any temporary copy made while detecting a plain
        // stream is removed.
        File big = file("big", ole2("WordDocument", "Microsoft Office Word", 1200000));
        File temp = new File(System.getProperty("java.io.tmpdir"));
        int before = temp.list((dir, name) -> name.endsWith(".dat")).length;
        try (InputStream is = new FileInputStream(big)) {
            assertEquals("application/ms+doc", Detectors.detect(is));
        }
        assertEquals(before, temp.list((dir, name) -> name.endsWith(".dat")).length);
    }

    @Test
    public void suffixNamesTextAndNothingForUnknown() throws Exception {
        assertEquals("txt", Detectors.suffix(text("c", "just some plain text\n")));
        // An empty file and bytes with no known signature are both expected to give no suffix.
        assertNull(Detectors.suffix(file("empty", new byte[0])));
        assertNull(Detectors.suffix(file("unknown", new byte[]{0, 1, 2, 3, (byte) 0xfe, 0, 7, (byte) 0x81})));
    }

    @Test
    public void imagePdfAndZip() throws Exception {
        File png = file("d.png", PNG);
        File pdf = file("d.pdf", PDF);
        assertTrue(Detectors.isImage(png));
        assertFalse(Detectors.isImage(pdf));
        assertTrue(Detectors.isPDF(pdf));
        assertFalse(Detectors.isPDF(png));
        assertTrue(Detectors.isZip(zip("d.zip", "a.txt")));
        // An archive with no entries still counts as zip, while a two-byte file holding only PK is
        // too short for the four-byte signature.
        assertTrue(Detectors.isZip(zip("empty.zip")));
        assertFalse(Detectors.isZip(file("tiny", "PK".getBytes(StandardCharsets.US_ASCII))));
        assertFalse(Detectors.isZip(png));
    }

    @Test
    public void zipContainers() throws Exception {
        File ofd = zip("e1", "OFD.xml", "Doc_0/Document.xml");
        File xps = zip("e2", "FixedDocSeq.fdseq", "Documents/1/FixedDoc.fdoc");
        // main.go carries a source suffix; the bare src/ directory entry would match nothing.
        File source = zip("e3", "src/", "src/main.go");
        // docs/OFD.xml is not at the root and readme.txt has no source suffix, so this archive is
        // expected to fall back to application/zip.
        File plain = zip("e4", "readme.txt", "docs/OFD.xml");
        assertTrue(Detectors.isOFD(ofd));
        assertTrue(Detectors.isXPS(xps));
        assertTrue(Detectors.isSourcePackage(source));
        for (File file : new File[]{xps, source, plain}) {
            assertFalse(Detectors.isOFD(file));
        }
        assertFalse(Detectors.isXPS(ofd));
        assertFalse(Detectors.isSourcePackage(plain));
        assertEquals("application/zip", Detectors.detect(plain));
    }

    @Test
    public void ole2OfficeFiles() throws Exception {
        assertEquals("microsoft doc", office(file("f1", ole2("WordDocument", "Microsoft Office Word", 100))));
        assertEquals("microsoft xls", office(file("f2", ole2("Workbook", "Microsoft Excel", 5000))));
        assertEquals("microsoft ppt", office(file("f3", ole2("PowerPoint Document", "Microsoft Office PowerPoint", 100))));
        assertEquals("microsoft vsd", office(file("f4", ole2("VisioDocument", "Microsoft Visio", 100))));
        // The application name sets the maker: "WPS Office" and "KSO" are expected to count as
        // kingsoft.
        assertEquals("kingsoft doc", office(file("f5", ole2("WordDocument", "WPS Office", 100))));
        assertEquals("kingsoft xls", office(file("f6", ole2("Workbook", "KSO", 100))));
        // An OLE2 file with no streams and no summary is still reported as Microsoft, with the
        // generic format "office".
        assertEquals("microsoft office", office(file("f7", ole2(null, null, 0))));
        assertEquals("application/ks+ppt", Detectors.detect(
                new ByteArrayInputStream(ole2("PowerPoint Document", "WPS Presentation", 100))));
        // 需要DIFAT的大文件, 目录与mini流的后续扇区在第109个FAT扇区之后
        assertEquals("microsoft doc", office(file("f8", ole2("Data", "Microsoft Office Word", 8000000,
                "s1", "s2", "s3", "s4", "s5", "s6", "WordDocument"))));
        // Exercises 4096-byte sectors and a directory spread over two chained sectors.
        assertEquals("microsoft doc", office(file("f9", ole2v4())));
    }

    @Test
    public void xmlUofAndOoxmlOfficeFiles() throws Exception {
        // Flat XML files marked by an mso-application processing instruction are expected to map
        // to the binary format names doc, xls and ppt.
        assertEquals("microsoft doc", office(text("g1", "<?xml version=\"1.0\"?><?mso-application progid=\"Word.Document\"?>"
                + "<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\"/>")));
        assertEquals("microsoft xls", office(text("g2", "<?xml version=\"1.0\"?><?mso-application progid=\"Excel.Sheet\"?>"
                + "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"/>")));
        assertEquals("microsoft ppt", office(text("g3", "<?xml version=\"1.0\"?><?mso-application progid=\"PowerPoint.Show\"?>"
                + "<pkg:package xmlns:pkg=\"http://schemas.microsoft.com/office/2006/xmlPackage\"/>")));
        File uof = text("g4", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<uof:UOF xmlns:uof=\"http://schemas.uof.org/cn/2003/uof\" uof:mimetype=\"vnd.uof.text\"/>");
        // A UOF text document is reported as doc.
        assertEquals("microsoft doc", office(uof));
        // BufferedInputStream supports mark/reset, so reading '<' after detection shows that
        // UofDetector rewound the stream to its start.
        InputStream is = new BufferedInputStream(new ByteArrayInputStream(Files.readAllBytes(uof.toPath())));
        assertEquals(MediaType.application("doc"), new UofDetector().detect(is, new Metadata()));
        assertEquals('<', is.read());
        // OOXML archives are told apart by their top-level folder, matching ZipContainerDetector's
        // prefixes.
        assertEquals("microsoft docx", office(zip("g5", "[Content_Types].xml", "word/document.xml")));
        assertEquals("microsoft xlsx", office(zip("g6", "[Content_Types].xml", "xl/workbook.xml")));
        assertEquals("microsoft pptx", office(zip("g7", "[Content_Types].xml", "ppt/presentation.xml")));
        assertNull(office(file("g8", PDF)));
        // Passing "pdf" as the second argument is expected to make isOffice return null, even for
        // a valid Word file.
        assertNull(Detectors.isOffice(file("g9", ole2("WordDocument", "Microsoft Office Word", 100)), "pdf"));
    }
}
