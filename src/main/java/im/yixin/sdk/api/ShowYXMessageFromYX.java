package im.yixin.sdk.api;

/**
 * The messenger app asks the game to show itself (its message was opened in the messenger app).
 */
public class ShowYXMessageFromYX {

    public static class Req extends BaseReq {
        @Override
        public int getType() {
            return 3;
        }
    }
}
