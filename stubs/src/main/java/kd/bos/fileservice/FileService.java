// Stand-in for the platform's file service (kd.bos.fileservice.FileService): files in a folder under java.io.tmpdir/tsate-files.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.exception.KDBizException;

public class FileService {

    private final File root;

    FileService(File root) {
        this.root = root;
    }

    /** The folder file for a service path such as "/a/b.log". */
    public File file(String path) {
        String p = path == null ? "" : path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return new File(root, p);
    }

    public boolean exists(String path) {
        return file(path).isFile();
    }

    /** Stores the item's content at its path; returns that path. */
    public String upload(FileItem item) {
        File target = file(item.getPath());
        target.getParentFile().mkdirs();
        try (InputStream in = item.getInputStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new KDBizException("upload failed: " + item.getPath());
        }
        return item.getPath();
    }

    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(file(path));
        } catch (IOException e) {
            throw new KDBizException("file not found: " + path);
        }
    }
}
