package im.yixin.sdk.api;

import android.os.Bundle;

/**
 * A request between a game and the messenger app; it travels as Intent extras (toBundle /
 * fromBundle) under the YXMessageProtocol envelope.
 */
public abstract class BaseReq {
    static final String KEY_TYPE = "_yxapi_command_type";
    private static final String KEY_TRANSACTION = "_yxapi_basereq_transaction";

    public String transaction;

    /**
     * 1 = SendMessageToYX.Req, 2 = SendAuthToYX.Req, 3 = ShowYXMessageFromYX.Req.
     */
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_TYPE, getType());
        bundle.putString(KEY_TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        transaction = bundle.getString(KEY_TRANSACTION);
    }

    /**
     * The request of the type that the Bundle names, read from it; null for an unknown type.
     */
    public static BaseReq create(Bundle bundle) {
        BaseReq req;
        switch (bundle.getInt(KEY_TYPE)) {
            case 1:
                req = new SendMessageToYX.Req();
                break;
            case 2:
                req = new SendAuthToYX.Req();
                break;
            case 3:
                req = new ShowYXMessageFromYX.Req();
                break;
            default:
                return null;
        }
        req.fromBundle(bundle);
        return req;
    }
}
