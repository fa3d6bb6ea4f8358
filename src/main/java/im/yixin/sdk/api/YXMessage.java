package im.yixin.sdk.api;

/**
 * A message shared through the messenger app.
 */
public class YXMessage {
    public String title;
    public String description;

    public enum MessageType {
        IMAGE, WEB_PAGE
    }
}
