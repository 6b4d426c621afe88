// Stand-in for the Radaee PDF SDK's PDFFileStream (com.radaee.pdf is a vendor SDK no registry
// serves): opening reads the whole file, which Document.OpenStream then takes.
package com.radaee.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFFileStream {
    byte[] data;

    /** False when the file can't be read. */
    public boolean open(String path) {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } catch (IOException e) {
            return false;
        }
        data = bytes;
        return true;
    }

    public void close() {
        data = null;
    }
}
