/*
 * Runtime annotation giving a proxy's component and alias, which the factory joins into its lookup
 * key.
 */
package im.yixin.gamesdk.inner.support.activityproxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentInfo {
    String componentName();

    String alias();
}
