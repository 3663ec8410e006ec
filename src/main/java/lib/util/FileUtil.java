package lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers. Writing creates the missing parent folders.
 */
public class FileUtil {

    public static void copyFile(String from, String to) throws IOException {
        File target = new File(to);
        File dir = target.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        InputStream in = new FileInputStream(from);
        try {
            write(in, target);
        } finally {
            in.close();
        }
    }

    /**
     * copyFile that reports instead of throwing; a failed copy leaves no target file.
     */
    public static boolean copyFileResult(String from, String to) {
        try {
            copyFile(from, to);
            return true;
        } catch (IOException e) {
            new File(to).delete();
            return false;
        }
    }

    /**
     * Deletes a file, or everything inside a folder (the folder itself stays, so paths that
     * point into it stay usable).
     */
    public static void deleteFile(String path) {
        deleteFile(new File(path));
    }

    public static void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                    child.delete();
                }
            }
        } else {
            file.delete();
        }
    }

    /**
     * The bytes of a file, or of everything inside a folder; 0 when it does not exist.
     */
    public static long getFileSize(String path) {
        return size(new File(path));
    }

    private static long size(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += size(child);
            }
        }
        return total;
    }

    /**
     * Extracts the zip into the folder dir, over what is there. Only plain (unencrypted)
     * archives can be read, so the password is not used. Entries that would land outside dir
     * are refused.
     */
    public static void unZipFile(File zip, String dir, String password) throws IOException {
        File root = new File(dir).getCanonicalFile();
        root.mkdirs();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(root, entry.getName()).getCanonicalFile();
                if (!out.getPath().startsWith(root.getPath() + File.separator)) {
                    throw new IOException("zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    write(in, out);
                }
            }
        } finally {
            in.close();
        }
    }

    private static void write(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
