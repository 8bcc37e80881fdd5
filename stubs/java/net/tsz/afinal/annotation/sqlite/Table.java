package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the afinal ORM's table annotation (the library is not served by any registry).
 * Names the SQLite table that FinalDb stores a bean class in; without it FinalDb uses the class
 * name with dots turned into underscores.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}
