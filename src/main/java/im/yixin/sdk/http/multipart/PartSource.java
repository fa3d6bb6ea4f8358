package im.yixin.sdk.http.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the data of a FilePart comes from.
 */
public interface PartSource {
    long getLength();

    String getFileName();

    InputStream createInputStream() throws IOException;
}
