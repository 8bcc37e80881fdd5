package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the afinal ORM's id annotation (the library is not served by any registry).
 * Marks the bean field that FinalDb uses as the table's primary key; column gives the column
 * name (the field name when empty). Without it FinalDb takes the field named "id".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
    String column() default "";
}
