package im.yixin.paysdk;

/**
 * A trade the game hands to YXPayApi.pay: its id and the pay gate URL the game server gave for it.
 */
public class YXTrade {

    private String id;
    private String gateUrl;

    public YXTrade(String id, String gateUrl) {
        this.id = id;
        this.gateUrl = gateUrl;
    }

    public String getId() {
        return id;
    }

    public String getGateUrl() {
        return gateUrl;
    }
}
