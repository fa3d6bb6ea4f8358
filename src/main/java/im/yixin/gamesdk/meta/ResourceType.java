package im.yixin.gamesdk.meta;

/**
 * Kind of a file a game uploads; its name is sent as the "type" field.
 */
public enum ResourceType {
    PIC,
    AUDIO,
    VIDEO,
    FILE
}
