/*
 * Supplies values for query-string REST method parameters. On each request the query parameters
 * are copied into a case-insensitive map, and Jersey's extractor for the parameter converts them,
 * so ?Page=2 fills a parameter named page.
 */
package coldfusion.rest.provider;

import javax.inject.Inject;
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
 * Query parameters of REST methods, matched by name ignoring case as CFML names are.
 */
public class CFQueryParamValueFactoryProvider extends AbstractValueFactoryProvider {

    @Inject
    public CFQueryParamValueFactoryProvider(MultivaluedParameterExtractorProvider mpep, ServiceLocator locator) {
        super(mpep, locator, Parameter.Source.QUERY);
    }

    protected Factory<?> createValueFactory(Parameter parameter) {
        String name = parameter.getSourceName();
        // An unnamed parameter gets no factory from this provider.
        if (name == null || name.length() == 0) {
            return null;
        }
        final MultivaluedParameterExtractor<?> extractor = get(parameter);
        if (extractor == null) {
            return null;
        }
        // This is computed once per parameter. An @Encoded parameter receives the raw
        // percent-encoded values; the others receive decoded ones, so %20 becomes a space.
        final boolean decode = !parameter.isEncoded();
        return new AbstractContainerRequestValueFactory<Object>() {
            public Object provide() {
                MultivaluedMap<String, String> params = new StringKeyIgnoreCaseMultivaluedMap<String>();
                // All values of each name are copied, so list-typed parameters receive every
                // occurrence.
                params.putAll(getContainerRequest().getUriInfo().getQueryParameters(decode));
                try {
                    return extractor.extract(params);
                } catch (ExtractorException e) {
                    // Extraction failures surface as Jersey's query parameter error, with the
                    // cause, the name and the default value.
                    throw new ParamException.QueryParamException(e.getCause(), extractor.getName(), extractor.getDefaultValueString());
                }
            }
        };
    }
}
