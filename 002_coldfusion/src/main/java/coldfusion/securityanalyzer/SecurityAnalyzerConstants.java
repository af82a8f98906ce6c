/*
 * Holds the string keys, tag and function names, lookup sets and localized messages shared across
 * the security analyzer. The rule keys are the strings that
 * CFMLSecurityAnalyzerValidator.applyRule looks up in the configured rule list and in PRIORITYMAP.
 * ERRORTYPE and WARNINGTYPE are compared with the configured rule type when findings are
 * collected. The sets are filled by static blocks when the class is initialized, and the message
 * strings are read from this class's resource bundle at that same point.
 */
package coldfusion.securityanalyzer;

import coldfusion.util.RB;

import java.util.HashSet;
import java.util.Set;

public class SecurityAnalyzerConstants {
    /* Manage admin constants*/
    public static final String STATUS = "status";
    /**
     * Lowercase names for status and result fields; ERROR and RULETYPEERROR below share the same
     * text.
     */
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String ERRORMESSAGE = "errormessage";
    public static final String ERRORS = "errors";
    public static final String INVALIDFILES = "invalidfiles";
    public static final String ERRORSDESCRIPTION = "errorsdescription";
    public static final String SECURITYRULE = "security";
    /**
     * Rule keys; applyRule looks each one up by this exact string in the configured rule list and
     * in PRIORITYMAP.
     */
    public static final String SQLINJECTIONKEY = "sqlinjection";
    public static final String GETVSPOSTKEY = "getvspost";
    public static final String XSSKEY = "xssattack";
    public static final String CSRFKEY = "csrfattack";
    public static final String COOKIEKEY = "cookiesvalidations";
    public static final String CFLOCATIONKEY = "cflocationvalidations";
    public static final String PASSWORDKEY = "passwords";
    public static final String FILEUPLOADKEY = "fileupload";
    public static final String HTMLTOPDFXSSKEY = "htmltopdfxssattack";
    public static final String FILEINJECTIONKEY = "fileinjection";
    public static final String UNNAMEDAPPKEY = "unnamedapp";
    /**
     * Collects the eleven rule keys declared above, filled by the static block that follows.
     */
    public static final Set<String> RULESSET = new HashSet();
    static {
        RULESSET.add(SQLINJECTIONKEY);
        RULESSET.add(XSSKEY);
        RULESSET.add(CSRFKEY);
        RULESSET.add(COOKIEKEY);
        RULESSET.add(HTMLTOPDFXSSKEY);
        RULESSET.add(CFLOCATIONKEY);
        RULESSET.add(PASSWORDKEY);
        RULESSET.add(FILEUPLOADKEY);
        RULESSET.add(GETVSPOSTKEY);
        RULESSET.add(FILEINJECTIONKEY);
        RULESSET.add(UNNAMEDAPPKEY);
    }
    public static final String RULENAME = "name";
    /**
     * The priority setting is named "severity" here, while PRIORITY below is the plain "priority"
     * name.
     */
    public static final String RULEPRIORITY = "severity";
    public static final String THREADCOUNT = "threadcount";
    public static final String RECURSE = "recurse";
    public static final String LOGCODE = "logcode";
    public static final String EXCLUDE = "exclude";
    public static final String FILEPATH = "path";
    public static final String VULNERABLENODE = "vulnerablecode";
    public static final String REFERENCETYPE = "referencetype";
    public static final String FILENAME = "filename";
    public static final String RULES = "rules";
    public static final String RULETYPE = "type";
    /**
     * RULETYPEERROR and RULETYPEWARNING hold the same strings as ERRORTYPE and WARNINGTYPE, so a
     * configured type of "error" or "warning" matches findings reported with that type, and "all"
     * admits both.
     */
    public static final String RULETYPEERROR = "error";
    public static final String RULETYPEWARNING = "warning";
    public static final String RULETYPEALL = "all";
    public static final String BEGINLINE = "beginline";
    public static final String ENDLINE = "endline";
    public static final String BEGINCOLUMN = "begincolumn";
    public static final String ENDCOLUMN = "endcolumn";
    public static final String COLUMN = "column";
    public static final String ERRORTYPE = "error";
    public static final String WARNINGTYPE = "warning";
    public static final String PRIORITY = "priority";
    /**
     * Priority levels 1 to 3; applyRule skips a rule whose mapped level is below the configured
     * priority.
     */
    public static final int PRIORITY1 = 1;
    public static final int PRIORITY2 = 2;
    public static final int PRIORITY3 = 3;

    /*General validation helper constants*/
    public static final String CONSTANT = "constant";
    /**
     * Lowercase category names; INTEGER is also the first entry of PARAM_TYPES_ALLOWED below.
     */
    public static final String PASSWORD = "password";
    public static final String TEMPLATE = "template";
    public static final String PROXYPASSWORD = "proxypassword";
    public static final String FUNCTION = "function";
    public static final String FUNCTION_WITH_VULNERABLE_PARAM = "functionwithvulnerableparam";
    public static final String VULNERABLE = "vulnerable";
    public static final String CFPARAMINVALID = "cfparaminvalid";
    public static final String ADMINL10N = "admin:l10n";
    public static final String INTEGER = "integer";
    public static final String NUMERIC = "numeric";
    public static final String STRING = "string";
    public static final String VARIABLENOTFOUND = "variablenotfound";
    public static final String IGNORE = "ignore";

    /* tags/params constants*/
    public static final String CFPARAM = "cfparam";
    /**
     * Tag and attribute names, all in lowercase.
     */
    public static final String CFINCLUDE = "cfinclude";
    public static final String CFDIRECTORY = "cfdirectory";
    public static final String NAME = "name";
    public static final String FILE = "file";
    public static final String DIRECTORY = "directory";
    public static final String VAR = "var";
    public static final String TYPE = "type";
    public static final String CFQUERY = "cfquery";
    public static final String CFOUTPUT = "cfoutput";
    public static final String CFIF = "cfif";
    public static final String CFELSE = "cfelse";
    public static final String CFELSEIF = "cfelseif";
    public static final String CFSWITCH = "cfswitch";

    public static final Set<String> LOGIC_NODES = new HashSet();
    static{
        // The four conditional tags, cfif, cfelse, cfelseif and cfswitch, grouped in one set for
        // membership tests.
        LOGIC_NODES.add(CFIF);
        LOGIC_NODES.add(CFELSE);
        LOGIC_NODES.add(CFELSEIF);
        LOGIC_NODES.add(CFSWITCH);
    }
    public static final String CFHTMLTOPDF = "cfhtmltopdf";
    public static final String CFMAIL = "cfmail";
    public static final String CFMAILPART = "cfmailpart";

    /* xssattack constants*/
    public static final Set<String> XSS_PRONE_TAGS = new HashSet();
    static{
        // The four output-producing tags: cfoutput, cfhtmltopdf, cfmail and cfmailpart.
        XSS_PRONE_TAGS.add(CFOUTPUT);
        XSS_PRONE_TAGS.add(CFHTMLTOPDF);
        XSS_PRONE_TAGS.add(CFMAIL);
        XSS_PRONE_TAGS.add(CFMAILPART);
    }
    public static final String CFDOCUMENT = "cfdocument";
    public static final String CFQUERYPARAM = "cfqueryparam";
    public static final String CFINPUT = "cfinput";
    public static final String CFFORM = "cfform";
    public static final String CFCOOKIE = "cfcookie";
    public static final String CFHEADER = "cfheader";
    public static final String CFFILE = "cffile";
    public static final String CFLOCATION = "cflocation";
    public static final String HTTPONLY = "httponly";
    public static final String SECURE = "secure";
    public static final String STRICT = "strict";
    public static final String HIDDEN = "hidden";
    public static final String ADDTOKEN = "addtoken";
    public static final String VALUE = "value";
    /**
     * Function names in lowercase, such as "queryexecute", "writeoutput" and "ormexecutequery".
     */
    public static final String QUERYEXECUTE = "queryexecute";
    public static final String WRITEOUTPUT = "writeoutput";
    public static final String ORMQUERYEXECUTE = "ormexecutequery";
    public static final String ENCODEFORHTMLATTRIBUTE = "encodeforhtmlattribute";
    public static final String ENCODEFORHTML = "encodeforhtml";
    public static final String ENCODEFORJS = "encodeforurl";
    public static final String ENCODEFORCSS = "encodeforcss";
    public static final String ENCODEFORJAVASCRIPT = "encodeforjavascript";
    public static final String ENCODEFORXML = "encodeforxml";
    public static final String ENCODEFORHTMLFILEPATH = "encodeforhtmlfilepath";
    public static final String ENCODEFORXPATH = "encodeforxpath";
    public static final String ENCODEFORXMLATTRIBUTE = "encodeforxmlattribute";
    public static final String ENCODEFORHTMLATTRIBUTEFILEPATH = "encodeforhtmlattributefilepath";
    public static final String ENCODEFORLDAP = "encodeforldap";
    public static final String ENCODEFORDN = "encodefordn";
    public static final String FILEUPLOAD = "fileupload";
    public static final String FILEUPLOADALL = "fileuploadall";

    public static final Set<String> XSSENCODEFUNCTIONS = new HashSet();
    static{
        // Twelve encoding-function names, all lowercase, gathered into one set; because HashSet
        // lookups compare strings exactly, a lookup must use the lowercase form to match.
        XSSENCODEFUNCTIONS.add(ENCODEFORJS);
        XSSENCODEFUNCTIONS.add(ENCODEFORHTML);
        XSSENCODEFUNCTIONS.add(ENCODEFORCSS);
        XSSENCODEFUNCTIONS.add(ENCODEFORJAVASCRIPT);
        XSSENCODEFUNCTIONS.add(ENCODEFORHTMLATTRIBUTE);
        XSSENCODEFUNCTIONS.add(ENCODEFORXML);
        XSSENCODEFUNCTIONS.add(ENCODEFORHTMLFILEPATH);
        XSSENCODEFUNCTIONS.add(ENCODEFORXPATH);
        XSSENCODEFUNCTIONS.add(ENCODEFORXMLATTRIBUTE);
        XSSENCODEFUNCTIONS.add(ENCODEFORHTMLATTRIBUTEFILEPATH);
        XSSENCODEFUNCTIONS.add(ENCODEFORLDAP);
        XSSENCODEFUNCTIONS.add(ENCODEFORDN);
    }

    /* csrfattack constants*/
    public static final String CSRFMETHOD = RB.getString(SecurityAnalyzerConstants.class, "CsrfMethod");
    /**
     * These CSRF strings and CSRFMETHOD above come from this class's resource bundle at class
     * initialization, so their text is set by the bundle and not by this source.
     */
    public static final String CSRFVERIFYTOKEN = RB.getString(SecurityAnalyzerConstants.class, "CsrfVerify");
    public static final String PREDICATE = RB.getString(SecurityAnalyzerConstants.class, "Predicate");
    public static final String ARGUMENTS = RB.getString(SecurityAnalyzerConstants.class, "Arguments");

    /* Message constants */
    public static final String XSSATTACKSTARTMESSAGE = RB.getString(SecurityAnalyzerConstants.class, "Xss");
    /**
     * Message texts are likewise read from the resource bundle under the given keys when the class
     * is initialized.
     */
    public static final String HTMLTOPDFXSSATTACKSTARTMESSAGE = RB.getString(SecurityAnalyzerConstants.class, "HtmlToPdfXss");
    public static final String CSRFSTARTMESSAGE = RB.getString(SecurityAnalyzerConstants.class, "CsrfStart");
    public static final String PASSWORDMESSAGE = RB.getString(SecurityAnalyzerConstants.class, "Pswd");
    public static final String FILEINJECTIONSTARTMESSAGE = RB.getString(SecurityAnalyzerConstants.class, "FileInjection");
    public static final String UNNAMEDAPPMESSAGE = RB.getString(SecurityAnalyzerConstants.class, "Unnamed");
    public static final String UNNAMEDAPP_NO_CFC_MESSAGE = RB.getString(SecurityAnalyzerConstants.class, "UnnamedNoCfc");
    public static final String EDITION_ERROR_MESSAGE = RB.getString(SecurityAnalyzerConstants.class, "editionErrorMsg");

    /* cfparaminvalid constants*/
    public static String[] PARAM_TYPES_ALLOWED = new String[]{INTEGER,
                "numeric", "boolean", "creditcard", "date", "eurodate", "usdate", "email", "float", "guid", "range", "ssn",
                "telephone", "uuid", "url", "zipcode", "regex", "time", "social_security_number", "regular_expression"};
    
}
