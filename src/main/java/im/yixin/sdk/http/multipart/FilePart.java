/*
 * Supplies a multipart part whose data comes from a PartSource and is sent in binary, with
 * application/octet-stream as the default content type. The File constructor wraps the file in an
 * anonymous PartSource that reports the file's length and opens a new FileInputStream on each
 * send.
 */
package im.yixin.sdk.http.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file field: the data of a file or of another PartSource, sent in binary.
 */
public class FilePart extends Part {
    private final PartSource mSource;

    public FilePart(String name, PartSource source, String contentType, String charset) {
        super(name, contentType == null ? "application/octet-stream" : contentType, charset, "binary");
        if (source == null) {
            throw new IllegalArgumentException("Source may not be null");
        }
        mSource = source;
    }

    public FilePart(String name, final String fileName, final File file, String contentType, String charset)
            throws FileNotFoundException {
        this(name, new PartSource() {
            @Override
            public long getLength() {
                return file.length();
            }

            @Override
            public String getFileName() {
                return fileName;
            }

            @Override
            public InputStream createInputStream() throws IOException {
                return new FileInputStream(file);
            }
        }, contentType, charset);
        // The check runs after the delegation to this(...), which Java requires to come first; a
        // directory or an unreadable path throws here.
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("File is not a readable file: " + file);
        }
    }

    @Override
    String getFileName() {
        return mSource.getFileName();
    }

    @Override
    long lengthOfData() {
        return mSource.getLength();
    }

    @Override
    void sendData(OutputStream out) throws IOException {
        InputStream in = mSource.createInputStream();
        try {
            byte[] buf = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read returns -1 at end of stream; the finally block
            // closes the stream even when a write fails.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
