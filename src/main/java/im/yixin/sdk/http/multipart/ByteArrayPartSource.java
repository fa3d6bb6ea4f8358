/*
 * Serves an in-memory byte array as a PartSource. Its length is the array length, and each
 * createInputStream call starts a fresh stream over the same bytes, so the data can be read more
 * than once.
 */
package im.yixin.sdk.http.multipart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayPartSource implements PartSource {
    private final String mFileName;
    private final byte[] mBytes;

    public ByteArrayPartSource(String fileName, byte[] bytes) {
        mFileName = fileName;
        mBytes = bytes;
    }

    @Override
    public long getLength() {
        return mBytes.length;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    @Override
    public InputStream createInputStream() {
        return new ByteArrayInputStream(mBytes);
    }
}
