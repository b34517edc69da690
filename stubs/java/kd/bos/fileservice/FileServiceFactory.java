// Stand-in for the platform's file services: files are kept in memory by path.
package kd.bos.fileservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public class FileServiceFactory {
    private static final Map<String, byte[]> FILES = new HashMap<>();
    /**
     * Both getters return this one in-memory service, while the platform's image and attachment
     * services store files on its file server.
     */
    private static final FileService SERVICE = item -> {
        try (InputStream in = item.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            FILES.put(item.getPath(), out.toByteArray());
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    };

    public static FileService getImageFileService() {
        return SERVICE;
    }

    public static FileService getAttachmentFileService() {
        return SERVICE;
    }

    /** The content of a stored file, or null. */
    public static byte[] read(String path) {
        return FILES.get(path);
    }
}
