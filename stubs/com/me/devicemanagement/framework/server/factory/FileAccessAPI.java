// Stand-in for the host server's file access API: plain local file operations.
package com.me.devicemanagement.framework.server.factory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileAccessAPI {

    /** Deletes the file; a missing file is not an error. */
    public void deleteFile(String filePath) throws IOException {
        Files.deleteIfExists(Paths.get(filePath));
    }
}
