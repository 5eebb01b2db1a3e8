// Stand-in for ProviGen's @Column (the library is not served anywhere reachable): marks a contract
// constant whose value is a column name; value is the column's SQLite type.
package com.tjeannin.provigen.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    Type value();

    enum Type {
        INTEGER, TEXT
    }
}
