/*
 * Turns a CFML component named by the application into a NamingStrategy. The constructor resolves
 * the component in the current request's page context and then checks its declared interfaces.
 * Each name lookup invokes the component's getTableName or getColumnName method with the given
 * name and returns the result cast to String. A failed resolution raises InstantiationException
 * with its cause kept. A failed interface check raises InvalidNamingStrategyException without its
 * cause. Failures during a call are wrapped in RuntimeWrapper.
 */
package coldfusion.orm.mapping;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.util.RuntimeWrapper;

public class CustomNamingStrategy implements NamingStrategy {

    private TemplateProxy strategyProvider;
    private static final String STRATEGY_INTERFACE = "cfide.orm.INamingStrategy";

    public CustomNamingStrategy(String cfcName) {
        try {
            strategyProvider = TemplateProxyFactory.resolveName(
                    cfcName,
                    FusionContext.getCurrent().pageContext
            );
        } catch (Throwable t) {
            throw new InstantiationException(cfcName, t);
        }

        try {
            // This check runs only after resolution has succeeded, so strategyProvider is non-null
            // here.
            strategyProvider.verifyInterfacesImpl(FusionContext.getCurrent().pageContext);
        } catch (Throwable t) {
            throw new InvalidNamingStrategyException(cfcName);
        }
    }

    @Override
    public String getTableName(String tableName) {
        try {
            // A non-String return value causes a ClassCastException. It is caught below and
            // wrapped like any other failure.
            return (String) strategyProvider.invoke(
                "getTableName",
                new Object[]{tableName},
                FusionContext.getCurrent().pageContext
            );
        } catch (Throwable t) {
            throw new RuntimeWrapper(t);
        }
    }

    public String getColumnName(String columnName) {
        try {
            return (String) strategyProvider.invoke(
                "getColumnName",
                new Object[] { columnName },
                FusionContext.getCurrent().pageContext
            );
        } catch (Throwable t) {
            throw new RuntimeWrapper(t);
        }
    }
    
    public static class InstantiationException extends ApplicationException {
        /**
         * Public field holding the component name that could not be resolved.
         */
        public String cfc;
        public InstantiationException(String cfc, Throwable t) {
            super(t);
            this.cfc = cfc;
        }
    }
    
    public static class InvalidNamingStrategyException extends ApplicationException {
        /**
         * Public field holding the component name that failed the interface check.
         */
        public String cfc;
        public InvalidNamingStrategyException(String cfc) {
            this.cfc = cfc;
        }
    }

}
