/*
 * Stand-in for the swagger4j library (com.smartbear.swagger4j), which no registry serves: only the
 * members the REST documentation code calls. The API declaration of one resource: its base path,
 * resource path, and the paths of its APIs, each with its operations.
 */
package com.smartbear.swagger4j;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiDeclaration {
    private final String basePath;
    private final String resourcePath;
    private final Map<String, List<Object>> apis = new LinkedHashMap<String, List<Object>>();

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

    /** The operations of the API at path (added when it is new), to which callers add theirs. */
    public List<Object> addApi(String path) {
        List<Object> operations = apis.get(path);
        if (operations == null) {
            operations = new ArrayList<Object>();
            apis.put(path, operations);
        }
        return operations;
    }

    public List<String> getApis() {
        return new ArrayList<String>(apis.keySet());
    }
}
