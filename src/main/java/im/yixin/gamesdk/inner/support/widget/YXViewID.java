/*
 * Runtime-retained marker for fields and local variables that carries one string as its value.
 */
package im.yixin.gamesdk.inner.support.widget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)

/**
 * 控件ID容器注解
 */
@Target({ ElementType.FIELD, ElementType.LOCAL_VARIABLE })
public @interface YXViewID {
    String value();
}
