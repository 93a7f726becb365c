/*
 * Annotation for fields and local variables holding one int value.
 */
package at.letto.plugins.codecheck;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE})
public @interface ReplaceVariable {
    public int value();
}
