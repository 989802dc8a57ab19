/*
 * A class-level, runtime-visible, inherited list of EColumn entries, empty by default, that gives
 * the columns a type maps to in a sheet.
 */
package io.github.syvovel.execlhelper.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ESheet {
    /**
     * 配置列
     */
    EColumn [] value() default {};
}
