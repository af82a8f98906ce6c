/*
 * Runs the OAuth authorization-code flow for a custom tag across two requests. With neither a code
 * nor an error parameter, it validates the settings, redirects the browser to the provider's login
 * page and aborts the page. When the provider returns with a code, it posts the client id, secret
 * and code to a token endpoint, extracts an access token, and stores a struct of basic profile
 * data under the page attribute named by result. An error parameter instead yields a struct of the
 * provider's error fields. Static helpers check or revoke a token through an HttpTag call.
 */
package coldfusion.tagext.security;

import coldfusion.log.CFLogs;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.net.HttpTag;
import coldfusion.tagext.net.LocationTag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

public class OauthTag extends GenericTag {

    /**
     * Picks the flow step from request parameters: an error parameter wins, a missing code means a
     * first visit, and otherwise the code is exchanged. Always returns SKIP_BODY, so the tag body
     * is never evaluated; the first-visit path ends the request by throwing AbortException
     * instead.
     */
    public int doStartTag() {
        onTagStart();

        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();

        // make sure the google profile scope is always requested
        if ("google".equals(type) && !scope.contains("https://www.googleapis.com/auth/userinfo.profile"))
            scope = "https://www.googleapis.com/auth/userinfo.profile+" + scope;

        // Without an explicit redirecturi, the current request URL is used, so the provider sends
        // the user back to this same page, which then takes the code branch.
        if (isNull(redirecturi))
            redirecturi = req.getRequestURL().toString();

        // The error check must come first: a provider error reply without a code would otherwise
        // be treated as a first call and start another redirect.
        if (isError(req)) {
            handleError(req);
        } else if (isFirstCall(req)) {
            doUserAuthentication();
        } else {
            // Any failure during the exchange, including the service and secret-key exceptions
            // thrown inside it, surfaces wrapped in OauthAppAuthenticationException.
            try {
                doAppAuthentication(req);
            } catch (Exception e) {
                throw new OauthAppAuthenticationException(e);
            }
        }
        return SKIP_BODY;
    }

    /**
     * Resets the attributes through release, then returns EVAL_PAGE so the rest of the page runs.
     */
    public int doEndTag() throws JspException {

        release();
        onTagEnd();
        return EVAL_PAGE;
    }

    /*
     * User apps redirected to auth server login page
     */
    private void doUserAuthentication() {
        // Validation runs before the URL is built, so a misconfigured tag fails before any
        // redirect headers are set.
        validateType();
        String url = buildUserAuthUrl().toString();
        HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
        try {
            // A 302 with no-cache headers keeps the redirect from being cached. Setting headers on
            // a committed response throws IllegalStateException, which is reported as the location
            // tag's exception.
            res.setStatus(HttpServletResponse.SC_FOUND);
            res.setHeader("location", url);
            res.setHeader("Cache-Control", "no-cache");
            res.setHeader("Pragma", "no-cache");
        } catch (IllegalStateException e) {
            throw new LocationTag.InvalidLocationException(false);
        }
        CFLogs.SERVER_LOG.debug("OAuth login : Redirecting user to Oauth server - " + type);
        // Aborting stops the rest of the page, so only the redirect reaches the browser.
        throw new AbortException();
    }

    /*
     * Server apps will be redirected back by the OAuth server with a temp. security code. Using this code, an Access token is obtained
     */
    private void doAppAuthentication(HttpServletRequest req) throws Exception {
        String code = request.getParameter("code");
        CFLogs.SERVER_LOG.debug("OAuth login : Oauth server returned code");
        // The secret key is needed only for this token exchange, not for the redirect step.
        validateScretkey();
        String query = buildAppAuthUrl(code, redirecturi);

        String accesstoken = "";
        // A known type's built-in token endpoint takes precedence; accesstokenendpoint is used
        // only when the type has no entry, for example with an empty type and custom endpoints.
        String endpoint = OauthConstants.APP_AUTH_END_POINTS.get(type);
        String response = makeHttpCall(isNull(endpoint) ? accesstokenendpoint : endpoint, query);

        // makeHttpCall returns null after any connection or I/O failure; that, or an empty reply,
        // is reported as a service error.
        if (isNull(response))
            throw new OauthServiceException();

        if ("facebook".equals(type)) {
            accesstoken = getFacebookAccesstoken(response);
        } else if ("google".equals(type)) {
            accesstoken = getGoogleAccesstoken(response);
        } else {
            accesstoken = getOthersAccesstoken(response);
        }

        // When no token can be read, the raw response is stored as a string instead of a struct,
        // so the page can inspect it.
        if (isNull(accesstoken)) {
            pageContext.setAttribute(result, response);
        } else {
            Struct r = getBasicUserInfo(accesstoken);
            // state is returned to the page so it can compare it with the state sent in the login
            // URL.
            r.put("state", req.getParameter("state"));
            pageContext.setAttribute(result, r);
        }
    }

    /**
     * Parses the JSON token reply into a Struct and returns its access_token field; the caller's
     * isNull check covers a null or empty value.
     */
    private String getGoogleAccesstoken(String response) {
        Struct jsonresp = (Struct) JSONUtils.deserializeJSON(response);
        return (String) jsonresp.get("access_token");
    }

    /**
     * Providers other than the named types are handled as if they reply with the same JSON shape.
     */
    private String getOthersAccesstoken(String response) {
        return getGoogleAccesstoken(response);
    }

    /**
     * Cuts the token out of a plain-text reply, from a fixed offset up to the character just
     * before the word expires.
     */
    private String getFacebookAccesstoken(String response) {
        return response.substring(13, response.indexOf("expires") - 1);
    }

    // fetch some basic info (name, locale, gender, id)
    private Struct getBasicUserInfo(String accesstoken) {
        // Only types with a profile API get the extra call; otherwise the struct holds just
        // access_token.
        String api = OauthConstants.API_END_POINTS.get(type);
        Struct result = new Struct();
        result.put("access_token", accesstoken);
        if (isNull(api))
            return result;

        String params = "access_token=" + accesstoken;
        // The token is appended to the API URL as a query parameter by makeCfhttpCall.
        String response = makeCfhttpCall(api, params);

        if (!isNull(response)) {
            Struct jsonresp = (Struct) JSONUtils.deserializeJSON(response);
            // Fields are moved out with remove, so other keeps only the remaining fields and
            // nothing appears twice.
            result.put("name", jsonresp.remove("name"));
            result.put("locale", jsonresp.remove("locale"));
            result.put("gender", jsonresp.remove("gender"));
            result.put("id", jsonresp.remove("id"));
            result.put("other", jsonresp);
        }
        return result;
    }

    /**
     * setDoOutput makes the HTTP connection send params as a POST body. Reply lines are joined
     * without line breaks, and any exception is logged and turned into null.
     */
    private static String makeHttpCall(String urlstr, String params) {

        StringBuilder response = new StringBuilder("");
        BufferedReader br = null;
        try {
            URL url = new URL(urlstr);
            URLConnection urlc = url.openConnection();
            urlc.setRequestProperty("Accept", "application/json");
            urlc.setDoOutput(true);
            PrintStream ps = new PrintStream(urlc.getOutputStream());
            ps.print(params);
            // Closing the stream finishes the body before the response is read.
            ps.close();

            br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
            String l = null;

            while ((l = br.readLine()) != null)
                response.append(l);

        } catch (Exception exc) {
            CFLogs.SERVER_LOG.error(exc);
            return null;
        } finally {
            try {
                if (null != br)
                    br.close();
            } catch (IOException exc) {
                CFLogs.SERVER_LOG.error(exc);
            }
        }
        return response.toString();
    }

    /**
     * Joins url and params with a question mark and runs an HttpTag call with logging off. Returns
     * the file content as a string, or null after logging a failure; checkToken relies on that
     * null.
     */
    private static String makeCfhttpCall(String url, String params) {
        String response = "";
        HttpTag tag = new HttpTag(url + "?" + params);
        tag.setLogFlag(false);
        try {
            response = (String) tag.runCall().getFilecontent();
        } catch (Exception exc) {
            CFLogs.SERVER_LOG.error(exc);
            return null;
        }
        return response;
    }

    // For user authentication/validation
    private String buildUserAuthUrl() {
        StringBuilder url = new StringBuilder();
        // An explicit authendpoint overrides the type's built-in login URL. For example, type
        // google with scope email yields
        // endpoint?client_id=ID&redirect_uri=URI&scope=profile-URL+email&state=S&response_type=code.
        url.append(!isNull(authendpoint) ? authendpoint :
                OauthConstants.USER_AUTH_END_POINTS.get(type))
                .append("?client_id=").append(socialclientid)
                .append("&redirect_uri=").append(redirecturi)
                .append("&scope=").append(scope)
                .append("&state=").append(state)
                .append("&response_type=").append("code");

        // urlparams is appended as-is after the standard parameters, so it must be a ready query
        // fragment such as a=1&b=2.
        if (!isNull(urlparams)) {
            url.append("&" + urlparams);
        }
        return url.toString();
    }

    // For app authentication grabbing Access token using security code
    private String buildAppAuthUrl(String code, String redirecturi) {
        // Builds a form body rather than a URL; makeHttpCall sends it as the POST body to the
        // token endpoint.
        StringBuilder url = new StringBuilder();
        url.append("client_id=").append(socialclientid)
                .append("&redirect_uri=").append(redirecturi)
                .append("&client_secret=").append(secretkey)
                .append("&code=").append(code)
                .append("&grant_type=authorization_code");
        return url.toString();
    }

    /**
     * Copies the provider's error parameters into a struct under result. getParameter gives null
     * for any that are absent.
     */
    private void handleError(HttpServletRequest req) {
        Struct r = new Struct();
        r.put("error", req.getParameter("error"));
        r.put("error_description", req.getParameter("error_description"));
        r.put("error_reason", req.getParameter("error_reason"));
        r.put("state", req.getParameter("state"));
        pageContext.setAttribute(result, r);
    }

    private boolean isError(HttpServletRequest req) {
        return req.getParameter("error") != null;
    }

    private boolean isFirstCall(HttpServletRequest req) {
        return req.getParameter("code") == null;
    }

    // Invalidates a token - supported types are google and facebook
    public static boolean invalidateOauthAccesstoken(String token, String type) {
        if ("google".equalsIgnoreCase(type)) {
            return invalidateGoogleAccesstoken(token);
        } else if ("facebook".equalsIgnoreCase(type)) {
            return invalidateFacebookAccesstoken(token);
        } else {
            throw new OauthCannotInvalidateTokenException();
        }
    }

    /**
     * Sends a delete of the app's permissions; the boolean is whatever checkToken makes of the
     * reply.
     */
    private static boolean invalidateFacebookAccesstoken(String token) {
        String url = "https://graph.facebook.com/me/permissions";
        String params = "method=delete&access_token=" + token;
        return checkToken(url, params);
    }

    /**
     * Posts the token to the revoke endpoint and interprets the reply through checkToken.
     */
    private static boolean invalidateGoogleAccesstoken(String token) {
        String url = "https://accounts.google.com/o/oauth2/revoke";
        String params = "token=" + token;
        return checkToken(url, params);
    }

    /**
     * Checks validity by calling the type's profile API with the token; a type without such an API
     * throws.
     */
    public static boolean isValidOauthAccesstoken(String token, String type) {
        String api = OauthConstants.API_END_POINTS.get(type.toLowerCase());
        if (isNull(api)) {
            throw new OauthCannotInvalidateTokenException();
        }
        String params = "access_token=" + token;
        return checkToken(api, params);
    }

    /**
     * Returns false when the call failed and true for an empty body or a body of true. Otherwise
     * the reply is parsed as JSON, and an error key means invalid: a reply with error set logs and
     * returns false, while one with only an id returns true.
     */
    private static boolean checkToken(String api, String params) {
        String response = makeCfhttpCall(api, params);
        if (null == response) {
            return false;
        }
        if (0 == response.length() || "true".equalsIgnoreCase(response)) {
            return true;
        }
        Struct struct = (Struct) JSONUtils.deserializeJSON(response);
        if (struct.get("error") != null) {
            CFLogs.APPLICATION_LOG.error("Invalid accesstoken : " + response);
            return false;
        }
        return true;
    }

    // validations
    private void validateType() {
        // Three rules apply: a type and custom endpoints are mutually exclusive, both endpoints
        // are required without a type, and a type must be google or facebook.
        if (!isNull(type) && (!isNull(authendpoint) || !isNull(accesstokenendpoint)))
            throw new OauthNoTypeException();

        if (isNull(type) && (isNull(authendpoint) || isNull(accesstokenendpoint)))
            throw new OauthNoTypeAndEndpointsException();

        if (!isNull(type) && !("google".equals(type) || "facebook".equals(type)))
            throw new OauthInvalidTypeException();
    }

    private void validateScretkey() {
        if (isNull(secretkey))
            throw new OauthNoSecretkeyException();
    }

    /**
     * Treats empty the same as null, so fields defaulting to empty count as unset.
     */
    private static boolean isNull(String string) {
        return null == string || "".equals(string);
    }

    /**
     * Sets scope and state back to empty and the other listed fields to null; isNull treats both
     * as unset.
     */
    public void release() {
        socialclientid = null;
        scope = "";
        state = "";
        type = null;
        authendpoint = null;
        accesstokenendpoint = null;
        redirecturi = null;
        secretkey = null;
        result = null;
    }

    /**
     * Tag attributes filled by the setters; an empty string means not given.
     */
    private String socialclientid = "";
    private String scope = "";
    private String state = "";
    private String type = "";
    private String authendpoint = "";
    private String accesstokenendpoint = "";
    private String secretkey = "";
    private String redirecturi = "";
    /**
     * Names the page attribute that receives the outcome struct or raw response.
     */
    private String result = "";
    private String urlparams = "";

    /**
     * Marker exceptions raised by validation and the token steps; none adds fields.
     */
    public static class OauthNoTypeException extends ExpressionException {
    }

    public static class OauthNoEndpointsException extends ExpressionException {
    }

    public static class OauthNoTypeAndEndpointsException extends ExpressionException {
    }

    public static class OauthNoSecretkeyException extends ExpressionException {
    }

    public static class OauthServiceException extends ExpressionException {
    }

    public static class OauthInvalidTypeException extends ExpressionException {
    }

    public static class OauthCannotInvalidateTokenException extends ExpressionException {
    }

    /**
     * Carries whatever failed during the code exchange as its cause.
     */
    public static class OauthAppAuthenticationException extends ExpressionException {
        public OauthAppAuthenticationException(Throwable e) {
            super(e);
        }
    }

    /**
     * The attribute arrives as clientid but is stored in socialclientid.
     */
    public void setClientid(String socialclientid) {
        this.socialclientid = socialclientid;
    }

    public String getSocialclientid() {
        return socialclientid;
    }

    /**
     * Lowercased so the scope check in doStartTag compares against lowercase text.
     */
    public void setScope(String scope) {
        this.scope = scope.toLowerCase();
    }

    public String getScope() {
        return scope;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    /**
     * Lowercased so comparisons with google and facebook and lookups in the OauthConstants maps
     * ignore case.
     */
    public void setType(String type) {
        this.type = type.toLowerCase();
    }

    public String getType() {
        return type;
    }

    public void setAuthendpoint(String authendpoint) {
        this.authendpoint = authendpoint;
    }

    public String getAuthendpoint() {
        return authendpoint;
    }

    public void setAccesstokenendpoint(String accesstokenendpoint) {
        this.accesstokenendpoint = accesstokenendpoint;
    }

    public String getAccesstokenendpoint() {
        return accesstokenendpoint;
    }

    public void setSecretkey(String secretkey) {
        this.secretkey = secretkey;
    }

    public String getSecretkey() {
        return secretkey;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public void setRedirecturi(String redirecturi) {
        this.redirecturi = redirecturi;
    }

    public String getRedirecturi() {
        return redirecturi;
    }

    /**
     * Extra query text appended to the login URL by buildUserAuthUrl.
     */
    public void setUrlparams(String extraoptions) {
        this.urlparams = extraoptions;
    }

    public String getUrlparams() {
        return urlparams;
    }
}
