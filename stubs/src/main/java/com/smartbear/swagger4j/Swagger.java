/*
 * Stand-in for the swagger4j library (com.smartbear.swagger4j), which no registry serves: only the
 * members the REST documentation code calls. Entry point that hands out the factory.
 */
package com.smartbear.swagger4j;

public final class Swagger {

    private Swagger() {
    }

    public static SwaggerFactory createSwaggerFactory() {
        return new SwaggerFactory();
    }
}
