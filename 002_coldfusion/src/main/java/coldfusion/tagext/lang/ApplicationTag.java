/*
 * Collects application-level settings through its setters, then in doStartTag packs them into one
 * map and hands that to a new AppHelper, which connects the application scope and builds the
 * client and session scopes. All setters must run before doStartTag, because the map is built only
 * once, there. After connecting, doStartTag applies the settings to the application scope,
 * validates client and session state, sets up both scopes, computes the URL token and protects the
 * scopes, in that order. The tag body is never evaluated.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ClientScopeService;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.Scope;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.util.FastHashtable;
import coldfusion.util.Utils;

import java.util.Map;

public final class ApplicationTag extends GenericTag {
	private static final long serialVersionUID = 1;
	private String name;
	private boolean clientmanagement = false;
	private boolean sessionmanagement = false;
	private String clientstorage = null;
	private boolean domaincookie = false;
	/**
	 * Records whether setSessiontimeout was called; without it the "sessiontimeout" key is left
	 * out of the settings map entirely.
	 */
	private boolean sessionTimeoutSet = false;
	private double sessiontimeout;
	/**
	 * This default of 2.0 days only reaches the map when applicationTimeoutSet is true, which
	 * setApplicationtimeout also sets, so the default is never sent on its own.
	 */
	private double applicationtimeout = 2.0;
	private boolean applicationTimeoutSet = false;
	private boolean setclientcookies = true;
	private boolean isSecureJSON = false;
        private boolean serverSideFromValidation = true;
	/**
	 * Gates both "securejson" and "securejsonprefix"; a prefix given without setSecureJSON is not
	 * passed on.
	 */
	private boolean secureJSONSet = false;
	private String secureJSONPrefix;
	private Object datasource;
	private String wsVersion;
        private Boolean reuseInstance;
        private String exchangeServerVersion;
	private Struct sessioncookie;
	private Struct authcookie;
	private String scriptProtect = null;
	private String loginStorage = "cookie";
	private String compileExtForInclude;
	private boolean strictNumberValidation = true;
	private boolean searchImplicitScopes = true;
	private boolean passArrayByReference = false;

	public void setSetclientcookies(boolean b) {
		setclientcookies = b;
	}

	public void setName(String s) {
		name = s;
	}

	public void setClientmanagement(boolean s) {
		clientmanagement = s;
	}

	public void setSetDomainCookies(boolean s) {
		domaincookie = s;
	}

	public void setClientstorage(String storage) {
		clientstorage = storage;
	}

	public void setSessionmanagement(boolean s) {
		sessionmanagement = s;
	}

	public void setSessiontimeout(double n) {
		sessiontimeout = n;
		sessionTimeoutSet = true;
	}

	public void setApplicationtimeout(double n) {
		applicationtimeout = n;
		applicationTimeoutSet = true;
	}

	public void setLoginstorage(String LoginStorage) {
		loginStorage = LoginStorage;
	}

	public void setScriptProtect(String s) {
		scriptProtect = s;
	}

	public void setSecureJSON(boolean secure) {
		isSecureJSON = secure;
		secureJSONSet = true;
	}

	public void setWsVersion(String engineVersion) {
		wsVersion = engineVersion;
	}

	/**
	 * A null argument leaves the field null, so no "reuseInstance" key is added; Boolean.valueOf
	 * yields true only for "true" in any case, and false for any other text.
	 */
	public void setReuseInstance(String reuseInstance) {
		if (null != reuseInstance) {
			this.reuseInstance = Boolean.valueOf(reuseInstance);
		}
	}

        public void setExchangeServerVersion(String exchangeServerVersion) {
            this.exchangeServerVersion = exchangeServerVersion;
        }
        
	public void setServerSideFormValidation(boolean serverSideFormValidation) {
		serverSideFromValidation = serverSideFormValidation;
	}

	public void setSecureJSONPrefix(String prefix) {
		secureJSONPrefix = prefix;
	}

	public void setDatasource(Object datasource) {
		this.datasource = datasource;
	}

	public void setSessioncookie(Struct sessioncookie) {
		this.sessioncookie = sessioncookie;
	}

	public void setAuthcookie(Struct authcookie) {
		this.authcookie = authcookie;
	}

	/**
	 * Null is ignored, so doStartTag falls back to the runtime service value. Other input is
	 * trimmed, upper-cased and passed to Utils.removeDuplicates with a comma separator, e.g. "
	 * cfm,jsp " becomes a list built from "CFM,JSP". A blank string is stored as "", which is
	 * non-null and so replaces the runtime default.
	 */
	public void setCompileExtForInclude(String compileExtForInclude) {
		if (compileExtForInclude != null) {
			compileExtForInclude = compileExtForInclude.trim();
			if (!compileExtForInclude.equals(""))
				compileExtForInclude = Utils.removeDuplicates(compileExtForInclude.toUpperCase(), ",");
			this.compileExtForInclude = compileExtForInclude;
		}
	}

	public void setStrictNumberValidation(boolean strictNumberValidation) {
		this.strictNumberValidation = strictNumberValidation;
	}

	public int doStartTag() {
		// A missing name is turned into an empty string so the "name" entry is always a String.
		if (name == null)
			name = "";
		Map TagSettings = new FastHashtable();
		TagSettings.put("name", name);
		TagSettings.put("clientManagement", clientmanagement);
		TagSettings.put("clientstorage", clientstorage);
		TagSettings.put("setclientcookies", setclientcookies);
		TagSettings.put("sessionmanagement", sessionmanagement);
		TagSettings.put("setdomaincookies", domaincookie);
		TagSettings.put("loginstorage", loginStorage);
		TagSettings.put("scriptprotect", scriptProtect);
		TagSettings.put("compileextforinclude", compileExtForInclude == null ? 
				ServiceFactory.getRuntimeService().getCompileExtForInclude() : compileExtForInclude);
		// Unlike the other flags, which are autoboxed Booleans, this one is stored as the String
		// "true" or "false".
		TagSettings.put("STRICTNUMBERVALIDATION", String.valueOf(strictNumberValidation));
		if (wsVersion != null) {
			TagSettings.put("wsversion", wsVersion);
		}

            if (reuseInstance != null) {
                TagSettings.put("reuseInstance", reuseInstance);
            }
            if (exchangeServerVersion != null) {
                TagSettings.put("exchangeserverversion", exchangeServerVersion);
            }
		if (datasource != null) {
			TagSettings.put("datasource", datasource);
		}

		if (sessionTimeoutSet)
			TagSettings.put("sessiontimeout", new Integer((int) (sessiontimeout * 24 * 60 * 60)));

		if (applicationTimeoutSet)
			TagSettings.put("applicationtimeout", new Integer((int) (applicationtimeout * 24 * 60 * 60)));

		if (secureJSONSet) {
			TagSettings.put("securejson", isSecureJSON ? Boolean.TRUE : Boolean.FALSE);
			if (secureJSONPrefix != null)
				TagSettings.put("securejsonprefix", secureJSONPrefix);
		}
                TagSettings.put("serverSideFormValidation",  serverSideFromValidation ? Boolean.TRUE : Boolean.FALSE);
		TagSettings.put("AUTHCOOKIE", authcookie);
		TagSettings.put("SESSIONCOOKIE", sessioncookie);
		TagSettings.put("SEARCHIMPLICITSCOPES", searchImplicitScopes);
		TagSettings.put("PASSARRAYBYREFERENCE", passArrayByReference);

	    // Application events are switched off on the context before the helper is created and
	    // connected.
	    fContext.setApplicationEventEnableStatus(false);

		final ClientScopeService service = ServiceFactory.getClientScopeService();
		// Client variables are persisted before the new AppHelper is built and installed on
		// fContext.
		service.PersistClientVariablesForRequest();
		final AppHelper helper = new AppHelper(pageContext, TagSettings, 
				fContext);
		fContext.setAppHelper(helper);
		// Settings are applied only when the connected scope is an ApplicationScope. The page path
		// is stored only when the scope is new, so the first page that creates the application
		// keeps its path.
		final Scope scope = helper.connectApplication();

        if (scope instanceof ApplicationScope) {
            final ApplicationScope appScope = (ApplicationScope) scope;
            helper.applyAppSettings(appScope);
            if (appScope.isNew()) {
                appScope.setApplicationPath(fContext.getPagePath());
            }
        }
		
		// Client and session validation runs before either scope is set up, and the URL token is
		// computed last, once both scopes exist.
		helper.ValidateClientAndSession();
		helper.setupClientScope();
		helper.setupSessionScope();
		helper.computeURLToken();
		
		// Scope protection runs only after every scope has been set up.
		AppHelper.protectScopes(fContext);

		return SKIP_BODY;
	}

	public void release() {
		super.release();
	}

	public void setSearchImplicitScopes(boolean searchImplicitScopes) {
		this.searchImplicitScopes = searchImplicitScopes;
	}


	public void setPassArrayByReference(boolean passArrayByReference) {
		this.passArrayByReference = passArrayByReference;
	}

	public static final class SessionScopeDisabledException extends ExpressionException {
	}

	public static final class SessionNotEnabled extends ExpressionException {
	}

	/**
	 * Keeps the rejected login storage value in a public field for whoever catches it.
	 */
	public static final class InvalidLoginStorage extends ExpressionException {
		public String Storage;

		public InvalidLoginStorage(String inStorage) {
			Storage = inStorage;
		}
	}
}
