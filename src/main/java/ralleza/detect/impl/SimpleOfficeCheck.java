package ralleza.detect.impl;

import ralleza.io.RandomAccessFileInputStream;
import ralleza.util.FileUtils;
import ralleza.util.Hex;
import ralleza.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleOfficeCheck implements OfficeCheckable {

    private static class Office {
        private RandomAccessFile raf;

        private String type;

        private String appName;

        private boolean encrypted; //暂时不支持加密的文件


        private Office(File file) throws IOException {
            raf = new RandomAccessFile(file, "r");
        }


        private void read() throws IOException {
            Header header = new Header(raf);

            List<Entry> entries = new ArrayList<Entry>();
            for (long sid : header.chain(header.entryStartSid)) {
                entries.addAll(entries(header, sid));
            }

            for (Entry entry : entries) {
                if (entry.type == Entry.TYPE_ROOT) {
                    header.root = entry;
                    break;
                }
            }


            header.ready();

            for (Entry entry : entries) {
                if ("\u0005SummaryInformation".equals(entry.name)) {
                    entry.load(header);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    for (Site site : entry.sites) {
                        raf.seek(site.offset);
                        byte[] b = new byte[(int) site.count];
                        SimpleOfficeCheck.readFully(raf, b);
                        baos.write(b);
                    }

                    Summary info = new Summary(baos.toByteArray());

                    appName = info.appName();

                } else if ("WordDocument".equals(entry.name)) {
                    type = "doc";
                } else if ("Workbook".equals(entry.name)) {
                    type = "xls";
                } else if ("PowerPoint Document".equals(entry.name)) {
                    type = "ppt";
                } else if ("VisioDocument".equals(entry.name)) {
                    type = "vsd";
                }


            }

        }


        private List<Entry> entries(Header header, long sid) throws IOException {
            raf.seek(header.sectorOffset(sid));

            byte[] data = new byte[header.sectorSize];
            SimpleOfficeCheck.readFully(raf, data);

            int count = data.length / Entry.LENGTH;

            List<Entry> list = new ArrayList<Entry>();

            for (int i = 0; i < count; i++) {
                Entry e = new Entry(data, i * Entry.LENGTH);
                if (Entry.isValid(e.type)) {
                    list.add(e);
                }
            }

            return list;
        }

        private void close() {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 读取定长数据
     *
     * @param input 输入流
     * @param data  数据
     * @throws IOException 异常
     */
    private static void readFully(RandomAccessFile input, byte[] data) throws IOException {
        int len = input.read(data, 0, data.length);
        if (len != data.length) {
            throw new IOException("Read data length error");
        }
    }

    @Override
    public String check(InputStream input) throws IOException {
        File file = null;
        boolean del = false;
        if (input instanceof RandomAccessFileInputStream) {
            RandomAccessFileInputStream fis = (RandomAccessFileInputStream) input;
            file = fis.getFile();
        } else {
            file = File.createTempFile("SOC-", ".dat");
            del = true;
        }

        Office office = null;
        try {
            if (del) {
                StreamUtils.store(input, file);
            }
            office = new Office(file);
            office.read();
            String ret = office.type;
            if (office.appName != null && ret != null) {
                String appName = office.appName.toLowerCase();
                if (appName.contains("wps")
                        || appName.contains("kso")) {
                    ret = "ks+" + ret;
                } else if (appName.contains("microsoft")) {
                    ret = "ms+" + ret;
                }
            }

            return ret;
        } finally {
            if (office != null) {
                office.close();
            }
            if (del) {
                FileUtils.deleteQuietly(file);
            }
        }
    }


    /**
     * 消息头,固定512字节
     */
    private static class Header {
        /**
         * 前8位魔数
         */
        private static final int[] OFFICE_MAGIC = {0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1};

        /**
         * 长度定义
         */
        private static final int LENGTH = 512;

        /**
         * SectorId: DIFSECTOR
         */
        private static final int DifSector = 0xfffffffc;

        /**
         * SectorId: FATSECTOR
         */
        private static final int FatSector = 0xfffffffd;

        /**
         * SectorId: ENDOFCHAIN
         */
        private static final long END_OF_CHAIN = 0xfffffffeL;

        private static final long FREE_SECTOR = 0xffffffffL;

        private RandomAccessFile raf;


        /**
         * 普通扇区大小
         */
        private int sectorSize;

        /**
         * Mini扇区大小
         */
        private int miniSectorSize;

        /**
         * 小于该大小的流存放在Mini扇区中
         */
        private long miniStreamCutoff;

        /**
         * 目录起始sid
         */
        private long entryStartSid;

        /**
         * Mini信息起始sid
         */
        private final long miniFatStartSid;

        /**
         * Mini信息扇区个数
         */
        private final long miniFatCount;

        /**
         * DIF起始sid
         */
        private final long difStartSid;

        /**
         * DIF信息个数
         */
        private final long difCount;

        /**
         * fat数据所在在的扇区序号
         */
        private List<Long> fatSids;

        /**
         * miniStream所在扇区序号
         */
        private List<Long> miniSids;

        /**
         * mini fat扇区序号
         */
        private List<Long> miniFatSids;


        private Entry root;

        private Header(RandomAccessFile raf) throws IOException {
            this.raf = raf;

            this.raf.seek(0);

            byte[] data = new byte[LENGTH];
            SimpleOfficeCheck.readFully(raf, data);

            //check magic
            for (int i = 0; i < OFFICE_MAGIC.length; i++) {
                if (OFFICE_MAGIC[i] != (data[i] & 0xff)) {
                    throw new IOException("MagicNumber match failed");
                }
            }

            //sectorSize
            int sectorShift = LittleEndian.getUShort(data, 30);
            if (sectorShift != 9 && sectorShift != 12) {
                throw new IOException("Unsupported sector size");
            }
            sectorSize = 1 << sectorShift;

            //miniSectorSize
            int miniSectorShift = LittleEndian.getUShort(data, 32);
            if (miniSectorShift > sectorShift) {
                throw new IOException("Unsupported mini sector size");
            }
            miniSectorSize = 1 << miniSectorShift;

            //total FAT sectors
            long fatCount = LittleEndian.getUInt(data, 44);

            //entrySId
            entryStartSid = LittleEndian.getUInt(data, 48);

            //miniStreamCutoff
            miniStreamCutoff = LittleEndian.getUInt(data, 56);

            //miniFatSId
            miniFatStartSid = LittleEndian.getUInt(data, 60);

            //total mini FAT sectors
            miniFatCount = LittleEndian.getUInt(data, 64);

            //difSId
            difStartSid = LittleEndian.getUInt(data, 68);

            //difCount
            difCount = LittleEndian.getUInt(data, 72);

            //fatSids in the header
            if (fatCount > 0) {
                fatSids = new ArrayList<Long>();

                for (int i = 0; i < 109; i++) {
                    long ui = LittleEndian.getUInt(data, 76 + i * 4);

                    if (ui == FREE_SECTOR) {
                        break;
                    } else {
                        fatSids.add(ui);
                    }
                }

            }

            //load the other fatSids from the DIFAT
            if (difCount > 0) {
                long difSid = difStartSid;
                Set<Long> visited = new HashSet<Long>();
                do {
                    visited.add(difSid);
                    raf.seek(sectorOffset(difSid));

                    byte[] b = new byte[sectorSize];
                    SimpleOfficeCheck.readFully(raf, b);

                    int sidCount = sectorSize / 4 - 1;

                    for (int i = 0; i < sidCount; i++) {
                        long fatSid = LittleEndian.getUInt(b, i * 4);

                        if (fatSid == FREE_SECTOR) {
                            return;
                        } else {
                            fatSids.add(fatSid);
                        }
                    }

                    difSid = LittleEndian.getUInt(b, sectorSize - 4);

                } while (!visited.contains(difSid) && difSid < END_OF_CHAIN);

            }

        }

        private void ready() throws IOException {
            //load miniFatSids
            if (miniFatCount > 0) {
                miniFatSids = chain(miniFatStartSid);
            }

            //load miniSids
            if (miniFatSids != null && !miniFatSids.isEmpty() && root != null) {
                miniSids = chain(root.startSid);
            }

        }


        /**
         * 根据SID号获取所在的扇区的offset
         *
         * @param sid SID号
         * @return offset
         */
        private long sectorOffset(long sid) {
            return sectorSize * (sid + 1);
        }

        private long miniSectorOffset(long sid) {
            long id = miniSids.get((int) (sid * miniSectorSize / sectorSize));
            long offset = (sid * miniSectorSize) % sectorSize;
            return sectorOffset(id) + offset;
        }

        private long offset(long sid, boolean normal) {
            return normal ? sectorOffset(sid) : miniSectorOffset(sid);
        }


        /**
         * 按照扇区和存储的SID进行下一个SID查找
         *
         * @param currentSid 当前SID
         * @return 下一个SID
         * @throws IOException 异常
         */
        private long nextNormalSid(long currentSid) throws IOException {
            try {
                Long fatSid = fatSids.get((int) (currentSid / (sectorSize / 4)));
                long offset = sectorOffset(fatSid) + 4L * (currentSid % (sectorSize / 4));

                raf.seek(offset);
                byte[] b = new byte[4];
                SimpleOfficeCheck.readFully(raf, b);
                return LittleEndian.getUInt(b);
            } catch (IndexOutOfBoundsException e) {
                throw new IOException("Sector id out of FAT: " + currentSid);
            }
        }

        /**
         * 按照FAT读取从sid开始的扇区链, 到链尾或已读过的扇区为止
         *
         * @param sid 起始SID
         * @return 链上的SID
         * @throws IOException 异常
         */
        private List<Long> chain(long sid) throws IOException {
            Set<Long> sids = new LinkedHashSet<Long>();

            do {
                sids.add(sid);

                sid = nextNormalSid(sid);

            } while (!sids.contains(sid) && sid < END_OF_CHAIN);

            return new ArrayList<Long>(sids);
        }

        private long nextSid(long currentSid, boolean normal) throws IOException {
            return normal ? nextNormalSid(currentSid) : nextMiniSid(currentSid);
        }

        /**
         * 根据minisectors的SID链进行小扇区SID的查找
         *
         * @param currentSid 当前SID
         * @return 下一个SID
         * @throws IOException 异常
         */
        private long nextMiniSid(long currentSid) throws IOException {
            Long miniFatSid = miniFatSids.get((int) (currentSid / (sectorSize / 4)));
            long offset = sectorOffset(miniFatSid) + 4L * (currentSid % (sectorSize / 4));

            raf.seek(offset);
            byte[] b = new byte[4];
            SimpleOfficeCheck.readFully(raf, b);
            return LittleEndian.getUInt(b);
        }


    }

    private static class Site {
        private final long offset;

        private final long count;

        private Site(long offset, long count) {
            this.offset = offset;
            this.count = count;
        }

        @Override
        public String toString() {
            return "Site{" +
                    "offset=" + offset +
                    ", count=" + count +
                    '}';
        }
    }


    /**
     * 目录入口
     */
    private static class Entry {
        /**
         * 入口定长
         */
        private static final int LENGTH = 128;

        private static final short TYPE_DIR = 1;

        private static final short TYPE_NODE = 2;

        private static final short TYPE_ROOT = 5;

        private String name;

        private short type;

        private long leftDid;

        private long rightDid;

        private long childDid;

        private long startSid;

        private long size;


        //数据所在的位置
        private List<Site> sites;


        private Entry(byte[] data, int offset) {
            type = LittleEndian.getUByte(data, offset + 66);


            if (isValid(type)) {
                char[] cs = new char[32];
                for (int i = 0; i < cs.length; i++) {
                    cs[i] = (char) LittleEndian.getUShort(data, offset + i * 2);
                }

                int len = LittleEndian.getUShort(data, offset + 64) / 2 - 1;
                name = new String(cs, 0, len);
            }

            leftDid = LittleEndian.getUInt(data, offset + 68);

            rightDid = LittleEndian.getUInt(data, offset + 72);

            childDid = LittleEndian.getUInt(data, offset + 76);

            //start sector sid
            startSid = LittleEndian.getUInt(data, offset + 116);

            //size
            size = LittleEndian.getUInt(data, offset + 120);
        }


        private static boolean isValid(short type) {
            return type == TYPE_ROOT
                    || type == TYPE_NODE
                    || type == TYPE_DIR;
        }

        private void load(Header header) throws IOException {
            if (type != TYPE_NODE) {
                return;
            }

            sites = new ArrayList<Site>();

            long sid = startSid;

            boolean isMini = size < header.miniStreamCutoff;

            Set<Long> visited = new HashSet<Long>();

            for (; sid != Header.END_OF_CHAIN && sid != Header.FREE_SECTOR; sid = header.nextSid(sid, !isMini)) {
                if (!visited.add(sid)) {
                    throw new IOException("Sector chain loop");
                }
                long offset = header.offset(sid, !isMini);
                long count = isMini ? header.miniSectorSize : header.sectorSize;

                sites.add(new Site(offset, count));
            }

        }

    }


    private static class Summary {
        private List<Group> list = new ArrayList<Group>();


        Summary(byte[] data) {
            //count
            long count = LittleEndian.getUInt(data, 24);

            for (int i = 0; i < count; i++) {
                //propertySet GUID
                int offset = 28 + i * 20;

                byte[] b = Arrays.copyOfRange(data, offset, offset + 16);

                String v = Hex.encodeHexString(b);

                if (!"E0859FF2F94F6810AB9108002B27B3D9".equalsIgnoreCase(v)) {
                    System.err.println("Not SummaryInformation Group");
                    continue;
                }

                //offset
                long start = LittleEndian.getUInt(data, offset + 16);

                Group group = new Group(data, (int) start);

                list.add(group);
            }

        }

        public String appName() {
            for (Group group : list) {
                String val = group.value(0x12);
                if (val != null) {
                    return val;
                }
            }

            return null;
        }


    }

    private static class Group {
        private Map<Long, Value> map = new LinkedHashMap<Long, Value>();

        Group(byte[] data, int offset) {
            //length
            LittleEndian.getUInt(data, offset);

            //size
            long count = LittleEndian.getUInt(data, offset + 4);

            //propId and offset
            int start = offset + 8;

            for (int i = 0; i < count; i++) {
                //propId
                long propId = LittleEndian.getUInt(data, start);

                //offset
                long off = LittleEndian.getUInt(data, start + 4);

                Value value = new Value(data, (int) (offset + off));
                map.put(propId, value);

                start += 8;
            }

        }

        public String value(long key) {
            Value val = map.get(key);
            return val == null ? null : val.toString();
        }
    }

    private static class Value {
        private Object val;

        Value(byte[] data, int offset) {
            long type = LittleEndian.getUInt(data, offset);

            switch ((int) type) {
                case 0x1E:
                    long len = LittleEndian.getUInt(data, offset + 4);

                    try {
                        val = new String(data, offset + 8, (int) len, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    break;

                case 0x40:
                    val = LittleEndian.getUInt(data, offset + 4) | LittleEndian.getUInt(data, offset + 8) << 32;
                    break;

                default:
                    val = LittleEndian.getUInt(data, offset + 4);
            }
        }


        @Override
        public String toString() {
            return val == null ? null : val.toString();
        }
    }


}
