/*
 * Produces a multipart/form-data HTTP body. Each part is preceded by "--boundary" and a line
 * break, and the body ends with "--boundary--". getContentLength counts the same layout that
 * writeTo emits, so the two must change together.
 */
package im.yixin.sdk.http.multipart;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * A multipart/form-data body of the given parts, separated by a random boundary that the
 * content type names.
 */
public class MultipartEntity extends AbstractHttpEntity {
    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final Part[] mParts;
    private final byte[] mBoundary;

    public MultipartEntity(Part[] parts) {
        if (parts == null) {
            throw new IllegalArgumentException("parts cannot be null");
        }
        mParts = parts;
        Random random = new Random();
        // The boundary is 30 to 40 characters long, because nextInt(11) gives 0 to 10.
        char[] boundary = new char[30 + random.nextInt(11)];
        for (int i = 0; i < boundary.length; i++) {
            boundary[i] = BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)];
        }
        String b = new String(boundary);
        mBoundary = b.getBytes(Part.HEADER_CHARSET);
        setContentType("multipart/form-data; boundary=" + b);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        try {
            long total = 0;
            for (Part part : mParts) {
                long length = part.length();
                // One part of unknown length makes the whole length unknown, and execute then
                // skips fixed-length streaming.
                if (length < 0) {
                    return -1;
                }
                // Each part adds 2 dashes, the boundary, a CRLF, then its headers, data and
                // closing CRLF. For example, a 30-byte boundary and a part of length 100 add
                // 2+30+2+100 = 134.
                total += 2 + mBoundary.length + Part.CRLF.length + length;
            }
            // The closing line adds 2 dashes, the boundary, 2 more dashes and a CRLF.
            return total + 2 + mBoundary.length + 2 + Part.CRLF.length;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public InputStream getContent() throws IOException {
        // Builds the whole body in memory and returns a stream over it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] dashes = {'-', '-'};
        for (Part part : mParts) {
            out.write(dashes);
            out.write(mBoundary);
            out.write(Part.CRLF);
            part.send(out);
        }
        out.write(dashes);
        out.write(mBoundary);
        out.write(dashes);
        out.write(Part.CRLF);
        out.flush();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
