/*
 * Runtime-retained HTTP route declaration for methods, types and fields, repeatable through
 * RouteList. By default it accepts every listed HttpMethod constant, produces application/json,
 * consumes any type and takes order BEFORE.
 */
package io.partx.core.annotation;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpMethod;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Repeatable(RouteList.class)
public @interface Route {

    String value() default "";

    boolean regexp() default false;

    HttpMethod[] method() default {HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD, HttpMethod.POST,
            HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.TRACE, HttpMethod.CONNECT, HttpMethod.PATCH,
            HttpMethod.OTHER};

    boolean blocking() default false;

    int order() default Order.BEFORE;

    Class<?>[] handler() default Handler.class;

    boolean ordered() default true;

    String[] produces() default {"application/json"};

    String[] consumes() default "*/*";

    // BEFORE is -1000 and AFTER is 1000, leaving room for values on both sides; FIRST and LAST are
    // the int extremes, below and above any other value.
    interface Order {
        int BEFORE = -1000;
        int AFTER = 1000;
        int LAST = Integer.MAX_VALUE;
        int FIRST = Integer.MIN_VALUE;
    }
}
