package im.yixin.sdk.http.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * One part of a multipart/form-data body: its headers, then its data. MultipartEntity writes
 * the boundaries between the parts.
 */
public abstract class Part {
    static final Charset HEADER_CHARSET = Charset.forName("UTF-8");
    static final byte[] CRLF = "\r\n".getBytes(HEADER_CHARSET);

    private final String mName;
    private final String mContentType;
    private final String mCharSet;
    private final String mTransferEncoding;

    Part(String name, String contentType, String charSet, String transferEncoding) {
        if (name == null) {
            throw new IllegalArgumentException("Name must not be null");
        }
        mName = name;
        mContentType = contentType;
        mCharSet = charSet;
        mTransferEncoding = transferEncoding;
    }

    /** The file name of the Content-Disposition header; null for a plain field. */
    abstract String getFileName();

    abstract long lengthOfData() throws IOException;

    abstract void sendData(OutputStream out) throws IOException;

    byte[] headers() {
        StringBuilder sb = new StringBuilder("Content-Disposition: form-data; name=\"").append(mName).append('"');
        if (getFileName() != null) {
            sb.append("; filename=\"").append(getFileName()).append('"');
        }
        sb.append("\r\n");
        if (mContentType != null) {
            sb.append("Content-Type: ").append(mContentType);
            if (mCharSet != null) {
                sb.append("; charset=").append(mCharSet);
            }
            sb.append("\r\n");
        }
        if (mTransferEncoding != null) {
            sb.append("Content-Transfer-Encoding: ").append(mTransferEncoding).append("\r\n");
        }
        return sb.append("\r\n").toString().getBytes(HEADER_CHARSET);
    }

    /** Headers, data and the closing line break; -1 when the data's length is unknown. */
    long length() throws IOException {
        long data = lengthOfData();
        return data < 0 ? -1 : headers().length + data + CRLF.length;
    }

    void send(OutputStream out) throws IOException {
        out.write(headers());
        sendData(out);
        out.write(CRLF);
    }
}
