/*
 * Opens a file as a stream, or reads a whole file into one byte array.
 */
package lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Files as streams or bytes.
 */
public class DataTransUtil {

    public static InputStream File2Input(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    /**
     * The whole file, or null when it cannot be read.
     */
    public static byte[] File2byte(String path) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            // The buffer is sized from the file length, so readFully fills it exactly. A failure
            // to open or read returns null, and the finally block closes the file on both paths.
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            return null;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }
}
