/*
 * Supplies values for cookie-sourced REST method parameters. At request time the request's cookies
 * are copied as plain strings into a case-insensitive map. That map goes to Jersey's extractor for
 * the parameter, which converts the value and applies any default.
 */
package coldfusion.rest.provider;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.jersey.internal.util.collection.StringKeyIgnoreCaseMultivaluedMap;
import org.glassfish.jersey.server.ParamException;
import org.glassfish.jersey.server.internal.inject.AbstractContainerRequestValueFactory;
import org.glassfish.jersey.server.internal.inject.AbstractValueFactoryProvider;
import org.glassfish.jersey.server.internal.inject.ExtractorException;
import org.glassfish.jersey.server.internal.inject.MultivaluedParameterExtractor;
import org.glassfish.jersey.server.internal.inject.MultivaluedParameterExtractorProvider;
import org.glassfish.jersey.server.model.Parameter;

/**
 * Cookie parameters of REST methods given as values (not as Cookie objects), matched by name
 * ignoring case as CFML names are.
 */
public class CFCookieParamValueFactoryProvider extends AbstractValueFactoryProvider {

    @Inject
    public CFCookieParamValueFactoryProvider(MultivaluedParameterExtractorProvider mpep, ServiceLocator locator) {
        super(mpep, locator, Parameter.Source.COOKIE);
    }

    protected Factory<?> createValueFactory(Parameter parameter) {
        String name = parameter.getSourceName();
        // Parameters without a name, or declared as Cookie, get no factory from this provider.
        if (name == null || name.length() == 0 || parameter.getRawType() == Cookie.class) {
            return null;
        }
        final MultivaluedParameterExtractor<?> extractor = get(parameter);
        if (extractor == null) {
            return null;
        }
        return new AbstractContainerRequestValueFactory<Object>() {
            public Object provide() {
                MultivaluedMap<String, String> cookies = new StringKeyIgnoreCaseMultivaluedMap<String>();
                for (Map.Entry<String, Cookie> e : getContainerRequest().getCookies().entrySet()) {
                    // putSingle keeps one value per name. If "UserId" and "USERID" are both sent,
                    // the one iterated last wins, and a parameter named "userid" finds it.
                    cookies.putSingle(e.getKey(), e.getValue().getValue());
                }
                try {
                    return extractor.extract(cookies);
                } catch (ExtractorException e) {
                    // Conversion failures become Jersey's cookie parameter error, carrying the
                    // cause, the parameter name and the default value.
                    throw new ParamException.CookieParamException(e.getCause(), extractor.getName(), extractor.getDefaultValueString());
                }
            }
        };
    }
}
