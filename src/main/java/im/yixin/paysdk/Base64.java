package im.yixin.paysdk;

/**
 * Decodes the Base64 order info that the UnionPay "sn" parameter carries.
 */
public final class Base64 {
    private Base64() {
    }

    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
