package im.yixin.sdk.http.multipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultipartEntityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void uploadBodyParsesBackIntoItsParts() throws Exception {
        File file = tmp.newFile("a.png");
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(new byte[] {1, 2, '\r', '\n', (byte) 0xff});
        fos.close();
        MultipartEntity entity = new MultipartEntity(new Part[] {
                new FilePart("file", file.getName(), file, "image/png", "UTF-8"),
                new FilePart("file2", new ByteArrayPartSource("file", new byte[] {9, 8}), null, "UTF-8"),
                new StringPart("access_token", "令牌", "UTF-8"),
        });
        Matcher m = Pattern.compile("multipart/form-data; boundary=([-_0-9a-zA-Z]+)")
                .matcher(entity.getContentType().getValue());
        assertTrue(m.matches());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        assertEquals(out.size(), entity.getContentLength());

        // ISO-8859-1 keeps each byte as one char, so the parts split exactly at the boundary.
        String body = out.toString("ISO-8859-1");
        String[] parts = body.split("--" + m.group(1), -1);
        assertEquals(5, parts.length);
        assertEquals("", parts[0]);
        assertEquals("--\r\n", parts[4]);
        assertEquals("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png; charset=UTF-8\r\nContent-Transfer-Encoding: binary\r\n\r\n"
                + "\u0001\u0002\r\n\u00ff\r\n", parts[1]);
        assertEquals("\r\nContent-Disposition: form-data; name=\"file2\"; filename=\"file\"\r\n"
                + "Content-Type: application/octet-stream; charset=UTF-8\r\nContent-Transfer-Encoding: binary\r\n\r\n"
                + "\u0009\u0008\r\n", parts[2]);
        assertEquals("\r\nContent-Disposition: form-data; name=\"access_token\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n"
                + new String("令牌".getBytes("UTF-8"), "ISO-8859-1") + "\r\n", parts[3]);
    }
}
