package im.yixin.sdk.api;

import android.os.Bundle;

/**
 * A message sent to the messenger app (Req, from a game) and its result (Resp). The messenger
 * app may also pass a Req to a game.
 */
public class SendMessageToYX {

    public static class Req extends BaseReq {
        public YXMessage message;

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            if (message != null) {
                bundle.putString("_yxapi_sendmessage_req_title", message.title);
                bundle.putString("_yxapi_sendmessage_req_description", message.description);
            }
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            message = new YXMessage();
            message.title = bundle.getString("_yxapi_sendmessage_req_title");
            message.description = bundle.getString("_yxapi_sendmessage_req_description");
        }
    }

    public static class Resp extends BaseResp {
        @Override
        public int getType() {
            return 1;
        }
    }
}
