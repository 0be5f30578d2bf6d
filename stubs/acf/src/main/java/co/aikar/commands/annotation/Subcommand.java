// Stand-in for the command framework (co.aikar.commands): space-separated subcommand path of a handler, "a|b" alternatives per word.
package co.aikar.commands.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Subcommand {
    String value();
}
