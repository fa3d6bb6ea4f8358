package im.yixin.sdk.api;

import android.os.Bundle;

/**
 * The answer to a BaseReq. errCode: 0 ok, -1 error, -2 cancelled by the user, -3 sending
 * failed, -4 sign-in denied.
 */
public abstract class BaseResp {
    private static final String KEY_ERR_CODE = "_yxapi_baseresp_errcode";
    private static final String KEY_ERR_STR = "_yxapi_baseresp_errstr";
    private static final String KEY_TRANSACTION = "_yxapi_baseresp_transaction";

    public int errCode;
    public String errStr;
    public String transaction;

    /**
     * 1 = SendMessageToYX.Resp, 2 = SendAuthToYX.Resp.
     */
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(BaseReq.KEY_TYPE, getType());
        bundle.putInt(KEY_ERR_CODE, errCode);
        bundle.putString(KEY_ERR_STR, errStr);
        bundle.putString(KEY_TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(KEY_ERR_CODE);
        errStr = bundle.getString(KEY_ERR_STR);
        transaction = bundle.getString(KEY_TRANSACTION);
    }

    /**
     * The response of the type that the Bundle names, read from it; null for an unknown type.
     */
    public static BaseResp create(Bundle bundle) {
        BaseResp resp;
        switch (bundle.getInt(BaseReq.KEY_TYPE)) {
            case 1:
                resp = new SendMessageToYX.Resp();
                break;
            case 2:
                resp = new SendAuthToYX.Resp();
                break;
            default:
                return null;
        }
        resp.fromBundle(bundle);
        return resp;
    }
}
