// Stand-in for the platform's file service factory (kd.bos.fileservice.FileServiceFactory).
package kd.bos.fileservice;

import java.io.File;

public class FileServiceFactory {

    private static final FileService ATTACHMENTS =
            new FileService(new File(System.getProperty("java.io.tmpdir"), "tsate-files"));

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
