package ralleza.util;

import java.util.HexFormat;

/**
 * 十六进制编码
 */
public class Hex {

    /**
     * 编码为小写十六进制字符串
     *
     * @param data 数据
     * @return 字符串
     */
    public static String encodeHexString(byte[] data) {
        return HexFormat.of().formatHex(data);
    }
}
