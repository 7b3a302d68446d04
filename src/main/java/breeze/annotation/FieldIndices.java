/*
 * Runtime-visible annotation for fields that carries an array of int indices, which defaults to
 * the single value -1.
 */
package breeze.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface FieldIndices {
	int[] indices() default -1;
}
