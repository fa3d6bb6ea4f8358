/*
 * Supplies a text/plain multipart field whose value is encoded once, at construction. A null
 * charset means US-ASCII both in the header and for the bytes, so the declared charset and the
 * sent data agree.
 */
package im.yixin.sdk.http.multipart;

import java.io.OutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A text field, its value encoded in the given charset.
 */
public class StringPart extends Part {
    private final byte[] mContent;

    public StringPart(String name, String value, String charset) {
        super(name, "text/plain", charset == null ? "US-ASCII" : charset, "8bit");
        if (value == null) {
            throw new IllegalArgumentException("Value may not be null");
        }
        // An unknown charset name makes Charset.forName throw here rather than at send time.
        mContent = value.getBytes(Charset.forName(charset == null ? "US-ASCII" : charset));
    }

    @Override
    String getFileName() {
        return null;
    }

    @Override
    long lengthOfData() {
        return mContent.length;
    }

    @Override
    void sendData(OutputStream out) throws IOException {
        out.write(mContent);
    }
}
