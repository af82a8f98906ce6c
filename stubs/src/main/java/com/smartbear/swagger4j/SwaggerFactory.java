/*
 * Stand-in for the swagger4j library (com.smartbear.swagger4j), which no registry serves: only the
 * members the REST documentation code calls. Creates API declarations.
 */
package com.smartbear.swagger4j;

public class SwaggerFactory {

    public ApiDeclaration createApiDeclaration(String basePath, String resourcePath) {
        return new ApiDeclaration(basePath, resourcePath);
    }
}
