// Stand-in for the platform's OpenAPI GET mapping annotation (kd.bos.openapi.common.custom.annotation.ApiGetMapping).
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiGetMapping {

    String value();

    String desc() default "";
}
