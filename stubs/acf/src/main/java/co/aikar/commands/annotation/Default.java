// Stand-in for the command framework (co.aikar.commands): on a method, the handler run when no subcommand matches; on a parameter, its value when absent.
package co.aikar.commands.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface Default {
    String value() default "";
}
