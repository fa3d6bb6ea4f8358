package im.yixin.gamesdk.meta;

import im.yixin.sdk.api.YXMessage;

/**
 * A message shared to a friend or to the circle; each kind names its messenger message type.
 */
public abstract class ShareMessage extends Message {

    private static final long serialVersionUID = 1L;

    public abstract YXMessage.MessageType getMessageType();
}
