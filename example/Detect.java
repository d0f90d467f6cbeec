/*
 * Command-line demo that, for each path argument, prints the detected type, the suffix name and
 * the Office result that Detectors reports.
 */
import java.io.File;

import ralleza.detect.Detectors;

/**
 * 示例: 打印命令行中每个文件的类型、格式名及Office信息
 */
public class Detect {

    public static void main(String[] args) throws Exception {
        for (String path : args) {
            File file = new File(path);
            System.out.println(path + ": " + Detectors.detect(file)
                    + ", suffix=" + Detectors.suffix(file)
                    + ", office=" + Detectors.isOffice(file, null));
        }
    }
}
