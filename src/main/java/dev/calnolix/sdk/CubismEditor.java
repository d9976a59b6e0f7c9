/*
 * Declares a runtime-retained annotation that marks SDK types and methods with the editor versions
 * they work on, so reflection can read the restriction while the program runs.
 */
package dev.calnolix.sdk;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Cubism Editor versions an SDK type or method is available on. With no element set the
 * declaration is unrestricted; {@code value} lists exact versions, {@code from}/{@code to} bound a
 * range of the reviewed table, and {@code exclude} removes versions from either form.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface CubismEditor {
    String[] value() default {};

    String from() default "";

    String to() default "";

    String[] exclude() default {};
}
