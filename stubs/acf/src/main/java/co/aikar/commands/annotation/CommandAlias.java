// Stand-in for the command framework (co.aikar.commands): root command names of a class, "a|b" for several, %key replacements allowed.
package co.aikar.commands.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CommandAlias {
    String value();
}
