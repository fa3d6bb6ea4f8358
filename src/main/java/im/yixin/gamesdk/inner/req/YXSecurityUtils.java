/*
 * Signs a request by joining its parameter values in order and hashing the UTF-8 bytes of the
 * joined string with MD5.
 */
package im.yixin.gamesdk.inner.req;

import im.yixin.algorithm.MD5;

import java.io.UnsupportedEncodingException;

/**
 * 请求签名工具
 */
public final class YXSecurityUtils {

    private YXSecurityUtils() {
    }

    /**
     * @param values 参数值，按加入顺序
     * @return 各值依次拼接后 UTF-8 字节的 MD5（32 位小写十六进制），null 值跳过
     */
    public static String encode(String[] values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                // Because nulls are skipped and values are joined without a separator, {"a", null,
                // "b"} and {"ab"} produce the same signature.
                if (value != null) {
                    sb.append(value);
                }
            }
        }
        try {
            return MD5.getMessageDigest(sb.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
