package standin;

import im.yixin.gamesdk.api.GameApiTestBase;
import im.yixin.gamesdk.meta.GameAccount;
import java.net.URL;
import java.util.List;
import org.junit.Test;

public class TmpServerCheckTest extends GameApiTestBase {
    @Test
    public void check() throws Exception {
        signIn();
        System.err.println("TMP token " + api.getToken());
        new URL(server.url() + "/api/unauthorize?access_token=" + api.getToken()).openStream().close();
        Calls<List<GameAccount>> friends = new Calls<>();
        api.getFriendList(friends);
        for (int i = 0; i < 50 && friends.got.isEmpty(); i++) { Thread.sleep(100); settle(); }
        System.err.println("TMP got " + friends.got.size() + " friend/list received " + server.received("/api/friend/list") + " info " + server.received("/api/user/info").size());
        if (!friends.got.isEmpty()) System.err.println("TMP code " + friends.got.get(0)[0]);
    }
}
