package ralleza.detect.impl;

import java.io.IOException;
import java.io.InputStream;

/**
 * OLE2格式Office文件检查
 */
public interface OfficeCheckable {

    /**
     * 检查Office文件的格式
     *
     * @param input 输入流, 位于文件开头
     * @return 格式, 如doc、ms+xls、ks+ppt; 无法判断时为null
     * @throws IOException 异常
     */
    String check(InputStream input) throws IOException;
}
