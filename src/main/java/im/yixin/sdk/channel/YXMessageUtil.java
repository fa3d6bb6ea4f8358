package im.yixin.sdk.channel;

import im.yixin.algorithm.MD5;

import java.io.UnsupportedEncodingException;

public final class YXMessageUtil {
    private YXMessageUtil() {
    }

    /**
     * The checksum of a message sent between the messenger app and a game: the MD5 (32 hex
     * digits) of the content followed by the sender's package name, in UTF-8.
     */
    public static String generateCheckSum(String content, String packageName) {
        try {
            return MD5.getMessageDigest((content + packageName).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
