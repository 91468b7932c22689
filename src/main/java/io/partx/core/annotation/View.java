package io.partx.core.annotation;

/**
 * How a response is rendered: its content type and, for templates, the template path.
 */
public @interface View {

    /**
     * Content type of response
     */
    String type() default "application/json";

    /**
     * Template path if type was template
     */
    String template() default "";

}
