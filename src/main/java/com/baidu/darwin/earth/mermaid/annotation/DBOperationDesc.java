/*
 * Declares a method annotation that is kept at runtime, so reflection can read it, and whose two
 * string attributes name the argument that holds the user id (default "{0}") and whether the SQL
 * reads or writes (default READ).
 */
package com.baidu.darwin.earth.mermaid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * this anotation is to mark a method which will judge the select/update/replace method and what arguments it uses
 * 
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface DBOperationDesc {

    String userid() default "{0}"; // the argument which holds the user id

    String sqlType() default "READ"; // sqlType=READ/WRITE, from this arguments, choose the right datasource

}
