/*
 * Holds the sign-in request and response types. Each writes the base fields through super.toBundle
 * and then its own under fixed keys, and reads them back in the same way. getType returns 2 for
 * both, the value that BaseReq.create and BaseResp.create use to pick these classes.
 */
package im.yixin.sdk.api;

import android.os.Bundle;

/**
 * Sign-in through the messenger app: the game sends a Req, the messenger app (or the auth
 * dialog) answers with a Resp holding the authorization code.
 */
public class SendAuthToYX {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
        public String redirectUrl;

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public void toBundle(Bundle bundle) {
            // The super call writes the type and transaction first. Without it the Bundle would
            // have no type, getInt would read 0 and BaseReq.create would return null.
            super.toBundle(bundle);
            bundle.putString("_yxapi_sendauth_req_scope", scope);
            bundle.putString("_yxapi_sendauth_req_state", state);
            bundle.putString("_yxapi_sendauth_req_redirecturl", redirectUrl);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            scope = bundle.getString("_yxapi_sendauth_req_scope");
            state = bundle.getString("_yxapi_sendauth_req_state");
            redirectUrl = bundle.getString("_yxapi_sendauth_req_redirecturl");
        }
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_yxapi_sendauth_resp_code", code);
            bundle.putString("_yxapi_sendauth_resp_state", state);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            code = bundle.getString("_yxapi_sendauth_resp_code");
            state = bundle.getString("_yxapi_sendauth_resp_state");
        }
    }
}
