/*
 * Jersey dispatcher that resolves a resource method's arguments from its value providers and runs
 * the method inside a FusionFilter chain. It then converts the custom response left on the current
 * FusionContext into a JAX-RS Response. For form-encoded requests, it rebuilds the stored form
 * with case-insensitive keys and resolves the arguments a second time. WebApplicationException
 * passes through unchanged. Every other failure goes to CFRestException.handleException, which
 * throws in every branch, so the response-building code only runs after the chain succeeds.
 */
package coldfusion.rest.method.dispatch;

import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.filter.RequestMonitorFilter;
import coldfusion.rest.utils.CFResponseBuilder;
import coldfusion.xml.rpc.CFComponentSkeleton;

import java.lang.reflect.InvocationHandler;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.hk2.api.Factory;
import org.glassfish.jersey.internal.util.collection.StringKeyIgnoreCaseMultivaluedMap;
import org.glassfish.jersey.message.internal.MediaTypes;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.spi.internal.ParameterValueHelper;
import org.glassfish.jersey.server.spi.internal.ResourceMethodDispatcher;

public class CFInvoker implements ResourceMethodDispatcher {

    private final List<Factory<?>> paramFactories;
    Invocable invocable;
    InvocationHandler invocationHandler;
    boolean customResponseEnabled;

    public CFInvoker(Invocable invocable, InvocationHandler invocationHandler, List<Factory<?>> paramFactories,
            boolean customResponseEnabled) {
        this.invocable = invocable;
        this.invocationHandler = invocationHandler;
        this.paramFactories = paramFactories;
        this.customResponseEnabled = customResponseEnabled;
    }


    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Response dispatch(Object resource, ContainerRequest request) throws ProcessingException {
        try {

            // First resolution; for form-encoded requests these values are discarded and resolved
            // again below.
            Object[] params =  ParameterValueHelper.getParameterValues(paramFactories);
            if(MediaTypes.typeEqual(MediaType.APPLICATION_FORM_URLENCODED_TYPE, request.getMediaType())) {
                // make form parameter names case-insensitive, then resolve the parameters again
                String propName = null;
                // The decoded form is checked before the raw form, and only the first one found is
                // replaced.
                if(request.getProperty("jersey.config.server.representation.decoded.form") != null) {
                    propName = "jersey.config.server.representation.decoded.form";
                } else if(request.getProperty("jersey.config.server.representation.form") != null) {
                    propName = "jersey.config.server.representation.form";
                }
                
                if(propName != null) {
                    Form form = (Form) request.getProperty(propName);
                    // Lets a field sent as "UserName" match a parameter declared as "username".
                    MultivaluedMap<String, String> caseInsensitiveParameters = new StringKeyIgnoreCaseMultivaluedMap();
                    caseInsensitiveParameters.putAll(form.asMap());
                    request.setProperty(propName, new Form(caseInsensitiveParameters));
                }
                
                // Resolved again so the parameter factories read the case-insensitive form stored
                // just above.
                params = ParameterValueHelper.getParameterValues(paramFactories);                
            }
            getFilterChain(resource, params).invoke(FusionContext.getCurrent());
        } catch (WebApplicationException webException) {
            // rethrow web application exceptions as they are
            throw webException;
        } catch (Throwable e) {
            // Every path in handleException throws, so control never continues from this catch.
            CFRestException.handleException(invocable.getDefinitionMethod().getDeclaredAnnotations(), request, e);
        }
        // When customResponseEnabled is true, the value is cast to Map and built by
        // CFResponseBuilder. Otherwise a Response is returned as is, and any other object becomes
        // the entity of a 200 response. With no value, the result is 204 No Content.
        Object customResponse = FusionContext.getCurrent().getRestCustomResponse();
        if(customResponseEnabled && null != customResponse) {
            return CFResponseBuilder.buildResponse((Map)customResponse);
        } else if(null != customResponse) {
            if(customResponse instanceof Response) {
                return Response.class.cast(customResponse);
            }
            return Response.ok().entity(customResponse).build();
        }
        return Response.noContent().build();
    }

    /**
     * Only CFComponentSkeleton resources are wrapped; the outermost layer is MonitoringFilter,
     * then an optional RequestMonitorFilter, then ApplicationFilter with the execution filter
     * innermost.
     */
    private FusionFilter getFilterChain(Object resource, Object[] params) {
        FusionFilter filter = new CFExecutionFilter(resource, params, invocationHandler, invocable.getDefinitionMethod(), customResponseEnabled);
        if (resource instanceof CFComponentSkeleton) {
            //Wrap all component REST filters in application filter so that
            //the application is accessible for each request.
            filter  = new ApplicationFilter(filter, 1);
            if(RequestMonitorFilter.isFilterEnabled() ){
                filter = new RequestMonitorFilter(filter);
            }
            filter =  new MonitoringFilter(filter, "WEB SERVICE REQUEST");
        }
        return filter;
    }
}
