/*
 * Stand-in for the swagger4j library (com.smartbear.swagger4j), which no registry serves: only the
 * members the REST documentation code calls. The API declaration of one resource: its base path,
 * resource path and the paths of its operations.
 */
package com.smartbear.swagger4j;

import java.util.ArrayList;
import java.util.List;

public class ApiDeclaration {
    private final String basePath;
    private final String resourcePath;
    private final List<String> apis = new ArrayList<String>();

    ApiDeclaration(String basePath, String resourcePath) {
        this.basePath = basePath;
        this.resourcePath = resourcePath;
    }

    public String getBasePath() {
        return basePath;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void addApi(String path) {
        apis.add(path);
    }

    public List<String> getApis() {
        return apis;
    }
}
