/*
 * Shared string keys for the REST layer: servlet-context attribute names, CFC metadata and
 * attribute names, and the names of the argument sources a REST argument can come from.
 */
package coldfusion.rest.utils;

public interface CFRESTConstants {
	/**
	 * SwaggerProviderService uses the same literal as its fallback key in the REST services map.
	 */
	public static final String DEFAULT_APP_JSON_KEY = "DefaultApplication";

    /**
     * The servlet-context attribute that SwaggerProviderService reads its map from.
     */
    public static final String REST_SERVICES = "cfrestservices";
    public static final String REST_SERVICES_HOST_EXT = "_hostinurl";
    public static final String REST_SKELETON = "restskeleton";

    public static final String REST_ATTR_NAME = "rest";
    public static final String REST_PATH_ATTR_NAME = "restPath";

    public static final String ENCODED_ATTR_NAME = "encoded";
    public static final String ARGTYPE_ATTR_NAME = "ArgType";

    /**
     * Values for the ArgType attribute. They spell the JAX-RS parameter annotation names, one per
     * source of an argument value.
     */
    public static final String ARGTYPE_HEADER_PARAM = "HeaderParam";
    public static final String ARGTYPE_COOKIE_PARAM = "CookieParam";
    public static final String ARGTYPE_MATRIX_PARAM = "MatrixParam";
    public static final String ARGTYPE_QUERY_PARAM = "QueryParam";
    public static final String ARGTYPE_PATH_PARAM = "PathParam";
    public static final String ARGTYPE_FORM_PARAM = "FormParam";

    public static final String DEFAULT_VALUE_ATTR_NAME  = "defaultValue";

    public static final String ANNOTATION_VALUE_NAME = "value";
    public static final String CFC_EXTENSION = ".cfc";

    public static final String PRODUCES_ATTR_NAME = "produces";
    public static final String CONSUMES_ATTR_NAME = "consumes";
    public static final String HTTP_METHOD_ATTR_NAME = "httpMethod";
    public static final String PARAMETERS_METADATA_KEY = "Parameters";
    public static final String PARAMETER_NAME_METADATA_KEY = "Name";
    public static final String TYPE_ATTR_NAME = "type";
    public static final String RETURN_TYPE_ATTR_NAME = "returntype";
    public static final String ACCESS_ATTR_NAME = "access";
    public static final String CFC_ARG_SOURCE = "restargsource";
    public static final String CFC_ARG_NAME = "restargname";

}
