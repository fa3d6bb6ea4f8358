/*
 * Five integer priority levels, from -2 (lowest) to 2 (highest), with normal 0 as the default.
 */
package im.yixin.gamesdk.inner.support.infra;

public interface Priority {

    public static final int PRIORITY_LOWEST = -2;

    public static final int PRIORITY_LOWER = -1;

    public static final int PRIORITY_NORMAL = 0;

    public static final int PRIORITY_HIGHER = 1;

    public static final int PRIORITY_HIGHEST = 2;

    public static final int DEFAULT_PRIORITY = PRIORITY_NORMAL;
}
