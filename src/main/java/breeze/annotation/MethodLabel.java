/*
 * Runtime-visible annotation for methods that carries one String label, readable through
 * reflection while the app runs.
 */
package breeze.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.METHOD})
public @interface MethodLabel {
	String label() default "";
}
