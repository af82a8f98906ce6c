/*
 * Last filter in a FusionFilter chain; it calls a REST resource method through the given
 * InvocationHandler with preset arguments. Unless custom responses are enabled, it stores the
 * method's return value on the current FusionContext, where the dispatcher reads it back after the
 * chain finishes.
 */
package coldfusion.rest.method.dispatch;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class CFExecutionFilter extends FusionFilter {
    private Object resource;
    private Object[] params;
    private InvocationHandler invoker;
    private Method method;
    private boolean customResponseEnabled;

    public CFExecutionFilter(Object resource, Object[] params, InvocationHandler invoker, Method method, boolean customResponseEnabled) {
        // Passes null as the next filter, so nothing runs after this one in the chain.
        super(null);
        this.resource = resource;
        this.params = params;
        this.invoker = invoker;
        this.method = method;
        this.customResponseEnabled = customResponseEnabled;
    }

    @Override
    public void invoke(FusionContext fcontext) throws Throwable {
        Object response = invoker.invoke(resource, method, params);
        if(!customResponseEnabled) { // if customResponseEnabled is true then response is being handled in CFInvoker.java else set the custom response in the fusionContext
            FusionContext.getCurrent().setRestCustomResponse(response);
        }
    }
}
