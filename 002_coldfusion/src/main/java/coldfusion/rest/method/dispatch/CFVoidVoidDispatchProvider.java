/*
 * Jersey dispatch provider that picks a dispatcher for each resource method from its return type
 * and parameter list. It declines handler classes whose name starts with "org.glassfish". Void
 * methods without parameters get CFVoidVoidMethodInvoker. Void methods with parameters get
 * CFInvoker with custom responses enabled, and all other methods get CFInvoker without them. The
 * void-void invoker runs the method through a filter chain with an empty argument array. It builds
 * a Response only from a map left on the FusionContext, and returns null when none was set.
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
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.spi.internal.ResourceMethodDispatcher;

@javax.ws.rs.ext.Provider
public class CFVoidVoidDispatchProvider implements ResourceMethodDispatcher.Provider {

    /**
     * Injected by Jersey and used in create to obtain the parameter value providers for CFInvoker.
     */
    @Inject
    private ServiceLocator serviceLocator;

    public static final class CFVoidVoidMethodInvoker implements ResourceMethodDispatcher {
        Invocable invocable;
        InvocationHandler invocationHandler;
        public CFVoidVoidMethodInvoker(Invocable invocable, InvocationHandler invocationHandler) {
            this.invocable = invocable;
            this.invocationHandler = invocationHandler;
        }

        @Override
        public Response dispatch(Object resource, ContainerRequest containerRequest) throws ProcessingException {
            try {
                getFilterChain(resource).invoke(FusionContext.getCurrent());
            } catch (WebApplicationException webException) {
                // rethrow web application exceptions as they are
                throw webException;
            } catch (Throwable e) {
                // handleException throws in every branch, so the code below only runs after the
                // chain succeeds.
                CFRestException.handleException(invocable.getDefinitionMethod().getDeclaredAnnotations(), containerRequest, e);
            }
            
            // Cast to Map and built by CFResponseBuilder; when the context holds no value, the
            // dispatcher returns a null Response.
            Map customResponse = (Map) FusionContext.getCurrent().getRestCustomResponse();
            Response response = null;
            if(null != customResponse) {
                response = CFResponseBuilder.buildResponse(customResponse);
            }
            return response;
        }

        /**
         * Same wrapping as CFInvoker: only CFComponentSkeleton resources get the application and
         * monitoring filters.
         */
        private FusionFilter getFilterChain(Object resource) {
            FusionFilter filter =  new CFVoidVoidFilter(resource, invocable, invocationHandler);
            if (resource instanceof CFComponentSkeleton) {
                //Wrap all component REST filters in application filter so that
                //the application is accessible for each request.
                filter  = new ApplicationFilter(filter, 1);

                if(RequestMonitorFilter.isFilterEnabled()){
                    filter = new RequestMonitorFilter(filter);
                }
                filter =  new MonitoringFilter(filter, "WEB SERVICE REQUEST");
            }
            return filter;
        }
    }

    public static final class CFVoidVoidFilter extends FusionFilter {
        private Object resource;
        private Invocable invocable;
        private InvocationHandler invoker;
        public CFVoidVoidFilter(Object resource, Invocable invocable, InvocationHandler invoker) {
            super(null);
            this.resource = resource;
            this.invocable = invocable;
            this.invoker = invoker;
        }

        @Override
        public void invoke(FusionContext context) throws Throwable {
            // Empty arguments, because this filter is only used for parameterless methods; the
            // void result is not stored.
            invoker.invoke(resource, invocable.getDefinitionMethod(), new Object[0]);
        }
    }

    @Override
    public ResourceMethodDispatcher create(Invocable invocable, InvocationHandler invocationHandler) {
        // Returning null declines the method, so this provider builds no dispatcher for handler
        // classes whose name starts with "org.glassfish".
        if(invocable.getHandler().getHandlerClass().getName().startsWith("org.glassfish")) {
            return null;
        }
        if(invocable.getResponseType() == void.class) {
            if(invocable.getParameters().isEmpty()) {
                return new CFVoidVoidMethodInvoker(invocable, invocationHandler);
            } else {
                // Custom responses are enabled here because a void method has no return value to
                // store, so the response comes from the map on the context.
                return new CFInvoker(invocable, invocationHandler, invocable.getValueProviders(serviceLocator), true);
            }
        }
        return new CFInvoker(invocable, invocationHandler, invocable.getValueProviders(serviceLocator), false);
    }

}
