/*
 * Runs a security analysis over a CFML file or folder named in an RDS request and returns the
 * findings as JSON. doProcess checks the feature gate, loads the localized rule descriptions,
 * builds a SecurityAnalyzerConfig from the request, and creates the static translator. It then
 * calls validate. validate parses each file into an AST and passes it to one shared
 * CFMLSecurityAnalyzerValidator, on the calling thread for a single file or on a thread pool for a
 * folder. The translator, PRIORITYMAP, isUnnamed and unnamedApplicationNode are static, so they
 * are shared by every request and worker thread. RulesCommon state is reset after each successful
 * run.
 */
package coldfusion.securityanalyzer;

import coldfusion.compiler.ASTstart;
import coldfusion.compiler.JJTreeVisitor;
import coldfusion.compiler.NeoTranslator;
import coldfusion.compiler.Node;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.validation.CFMLValidationException;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.rds.RdsServlet;
import coldfusion.runtime.ServletConfigWrapper;
import coldfusion.security.AuthorizedUser;
import coldfusion.securityanalyzer.rules.RulesCommon;
import coldfusion.securityanalyzer.rules.UnnamedappRule;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.validation.CFIntegerValidator;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityAnalyzerServlet extends RdsServlet {

	private ServletContext application;
	/**
	 * Shared by all requests and pool threads. createNeoTranslator must set it before validate,
	 * because walkThroughNode and validateUnnamedApprule both use it.
	 */
	private static NeoTranslator translator = null;

	/**
	 * Maps rule name to severity. readRulesConfigFile fills it on every request, overwriting
	 * entries with the same name, and nothing here clears it.
	 */
	public static Map<String, Integer> PRIORITYMAP = new HashMap<String, Integer>();
	public static Map<String, String> TYPEMAP = new HashMap<String, String>();
	/**
	 * The "security" array from the rule config file. It is attached to a successful response as
	 * "errorsdescription", so readRulesConfigFile has to run before sendResult.
	 */
	private JsonArray rules;
	
	/**
	 * Holds the most recently initialized instance.
	 */
	static SecurityAnalyzerServlet securityAnalyzerServlet;
	public static boolean isUnnamed = true;
	
	/**
	 * Set by validateUnnamedApprule when the nearest application file has no name. validate
	 * reports it once per request and then sets it back to null.
	 */
	static Node unnamedApplicationNode = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		// The incoming config is wrapped before being passed to RdsServlet.
		super.init(new ServletConfigWrapper(config));
		securityAnalyzerServlet = this;
	}

	protected String doProcess(RdsRequest rdreq, RdsResponse rdresp) {

		HttpServletRequest req = rdreq.getHttpServletRequest();
		HttpServletResponse resp = rdresp.getHttpServletResponse();

		// When the edition does not allow the feature, an error JSON is returned and no analysis
		// or rule loading takes place.
		if (!FeatureRouter.getInstance().isFeatureAllowed(EFRConstants.security_analyzer)) {
			String errorMsg = SecurityAnalyzerConstants.EDITION_ERROR_MESSAGE;
			CFLogs.APPLICATION_LOG.error(errorMsg);
			JsonObject obj = sendError(errorMsg, resp);
			return obj.toString();
		}
		
		// This call sits outside the try, so anything it throws is not turned into an error JSON
		// by the catch below.
		readRulesConfigFile(resp);

		try {
			SecurityAnalyzerConfig config = createSecurityAnalyzerConfig(rdreq);
			createNeoTranslator(config);

			// Always empty here; the validator receives it as its ignore list.
			List<CFMLSecurityAnalyzerError> ignores = new ArrayList<CFMLSecurityAnalyzerError>();

			JsonObject result = validate(config, ignores);
			
			// Runs only on the success path; if an exception is thrown, the RulesCommon variables
			// are left as they were.
			reset();
			
			// Adds status and rule descriptions to the same result object, so toString on the next
			// line includes them.
			sendResult(result, resp);
			return result.toString();
		} catch (Exception e) {
			SecurityAnalyzerUtils.logException(e, "error");
			JsonObject obj = sendError(e.getMessage(), resp);
			return obj.toString();
		} 
	}

	private void createNeoTranslator(SecurityAnalyzerConfig config) {
		// A dummy context for the analyzed path becomes the current thread's context, and its
		// application is used to construct the translator.
		FusionContext fusionContext = SecurityAnalyzerUtils.getDummyFusionContext(config.getPath());
		FusionContext.setCurrent(fusionContext);
		try {
			this.translator = new NeoTranslator(fusionContext.application);
		} catch (IOException e) {
			// If construction fails, the translator keeps its previous value, which is null on the
			// first request.
			SecurityAnalyzerUtils.logException(e, "error");
		} 
	}
	
	public JsonObject validate(SecurityAnalyzerConfig config, List<CFMLSecurityAnalyzerError> ignores) throws ParseException, IOException {

		// One validator instance collects results for every file, including files visited
		// concurrently by the pool threads.
		JJTreeVisitor validator = new CFMLSecurityAnalyzerValidator(config, ignores);

		String path = config.getPath();

		((CFMLSecurityAnalyzerValidator) validator).setTesting(config.isTesting());

		// A single file is parsed on the calling thread. A folder first gets the
		// unnamed-application check and is then fanned out to the pool.
		if (new File(path).isFile()) {
			walkThroughNode(new File(path), validator);
		} else {
			try {
				validateUnnamedApprule(path, validator);
			} catch(Exception e) {
				SecurityAnalyzerUtils.logException(e, "warning");
			}
			
			ExecutorService executorService = Executors.newFixedThreadPool(config.getThreadcount());

			try {
				recurseAndValidate(path, new SecurityAnalyzerFileFilter(config.getExclude()), executorService, validator,
						config.isRecurse());
			} finally {
				// shutdown in finally stops new submissions but lets queued files finish.
				// awaitTermination then blocks until every file has been visited, so the results
				// are complete before createResultary runs.
				executorService.shutdown();
			}

			try {
				executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			} catch (InterruptedException e) {
				SecurityAnalyzerUtils.logException(e, "error");
				throw new RuntimeException("Some exception happened in executerservice. " + e.getMessage());
			}
		}

		// The unnamedapp warning is attached to the remembered Application node, and the node is
		// cleared so the next request does not report it again.
		if (isUnnamed && unnamedApplicationNode != null) {
			((CFMLSecurityAnalyzerValidator) validator).collectValidationResult("unnamedapp",
					SecurityAnalyzerConstants.UNNAMEDAPPMESSAGE, null, "warning", unnamedApplicationNode);
			unnamedApplicationNode = null;
		}

		return createResultary(validator);
	}

	/*
	 * Walks from the given folder up towards the root looking for Application.cfc
	 * or Application.cfm. If the first one found does not name the application,
	 * its node is remembered so an unnamedapp warning can be reported.
	 */
	private static void validateUnnamedApprule(String path, JJTreeVisitor validator) {
		// Returns at once when the unnamedapp rule is not among the selected rules.
		if (!((CFMLSecurityAnalyzerValidator) validator).applyRule("unnamedapp")) {
			return;
		}
		// Application.cfc takes precedence; Application.cfm is tried only when no .cfc exists in
		// this folder.
		File filepath = new File(path + File.separator + "Application.cfc");

		if (!filepath.exists()) {
			filepath = new File(path + File.separator + "Application.cfm");
		}

		boolean isunnamed = true;

		if (new File(path).exists()) {
			// found application file
			if (filepath.exists()) {
				FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(filepath.getAbsolutePath()));

				Node node;
				try {
					node = translator.translateToASTNode(filepath.getAbsolutePath());
					// A true result means the application is unnamed. A named application ends the
					// search with nothing recorded.
					isunnamed = UnnamedappRule.validate((ASTstart) node);

					if(!isunnamed) {
						return;
					}
					isUnnamed = isunnamed;
					unnamedApplicationNode = node;
					return;
					
				} catch (IOException e) {
					// A parse failure is logged, and the search stops without checking parent
					// folders.
					SecurityAnalyzerUtils.logException(e, "warning");
				}
				
			} else {
				isunnamed = true;
				
				// With no application file here, the search moves to the parent folder. For
				// example, "/var/www/app" becomes "/var/www", then "/var", then "". The search
				// stops when a folder does not exist or the path has fewer than two segments.
				path = path.replace("\\", "/");
			
				String[] splits = path.split("/");
				
				if(splits.length < 2) {
					return;
				}
				path = path.substring(0, path.lastIndexOf("/"));
				validateUnnamedApprule(path, validator);
			}
		}
	}

	private void recurseAndValidate(String path, SecurityAnalyzerFileFilter filter, ExecutorService executorService,
			JJTreeVisitor validator, boolean recurse) {

		// Subfolders are descended on the calling thread, and only when recurse is set. Each file
		// is queued as its own pool task.
		for (File filepath : new File(path).listFiles(filter)) {
			if (filepath.isDirectory()) {
				if (recurse) {
					recurseAndValidate(filepath.getAbsolutePath(), filter, executorService, validator, recurse);
				}
			} else {
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						walkThroughNode(filepath, validator);
					}
				});
			}
		}
	}

	private JsonObject createResultary(JJTreeVisitor validator) {
		JsonArray resultary = new JsonArray();

		// Every collected entry is cast to CFMLSecurityAnalyzerError and converted with toJson.
		Collection<CFMLValidationException> result = ((CFMLSecurityAnalyzerValidator) validator).getValidationResult();

		for (CFMLValidationException error : result) {
			CFMLSecurityAnalyzerError e = (CFMLSecurityAnalyzerError) error;
			JsonObject jobj = e.toJson();
			resultary.put(jobj);
		}

		JsonObject jobj = new JsonObject();
		jobj.put("errors", resultary);
		// Lists the files whose parse or visit threw an exception, so callers can tell unanalyzed
		// files apart from clean ones.
		jobj.put("invalidfiles", ((CFMLSecurityAnalyzerValidator) validator).getInvalidFiles());

		return jobj;
	}

	private void walkThroughNode(File filepath, JJTreeVisitor validator) {

		ASTstart root = null;

		try {
			// The FusionContext is per thread, so each pool task sets its own context before
			// translating.
			FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(filepath.getAbsolutePath()));
			root = translator.translateToASTNode(filepath.getAbsolutePath());
			root.accept(validator);
		} catch (Exception e) {
			((CFMLSecurityAnalyzerValidator) validator).collectInvalidFiles(filepath.getAbsolutePath());
			SecurityAnalyzerUtils.logException(e, "warning");
		}
	}

	private void sendResult(JsonObject jobj, HttpServletResponse resp) {
		try {
			resp.setHeader("Cache-Control", "no-cache");
			resp.setContentType("application/json");

			// Mutates the result object in place. Any exception is logged, and the caller still
			// returns the object.
			jobj.put("status", "success");
			jobj.put("errorsdescription", rules);
		} catch (Exception e) {
			SecurityAnalyzerUtils.logException(e, "error");
		}
	}

	private JsonObject sendError(String message, HttpServletResponse resp) {
		resp.setHeader("Cache-Control", "no-cache");
		resp.setContentType("application/json");

		JsonObject jobj = new JsonObject();
		jobj.put("status", "error");
		jobj.put("errormessage", message);
		return jobj;
	}

	private SecurityAnalyzerConfig createSecurityAnalyzerConfig(RdsRequest rdreq) {

		HttpServletRequest req = rdreq.getHttpServletRequest();

		SecurityAnalyzerConfig config = new SecurityAnalyzerConfig();

		// Meta string 0 is the path to analyze. A null or nonexistent path fails the request with
		// an error JSON.
		String path = rdreq.getMetaString(0);

		if (path == null || !new File(path).exists()) {
			throw new RuntimeException("Invalid file/directory path : " + path);
		}

		config.setPath(path);

		Set<String> ruleslist = new HashSet<String>();
		// Roles from the "user" JSON parameter take precedence and are not checked against
		// RULESSET. The "rules" parameter is read only when no roles were given.
		if (null != req.getParameter("user")) {
			JsonArray rules = new JsonObject(req.getParameter("user")).getJsonArray("roles");

			for (int c = 0; c < rules.length(); c++) {

				ruleslist.add(rules.getString(c));

			}
		}
		if (ruleslist.isEmpty()) {

			String rulesstr = req.getParameter("rules");

			if (null != rulesstr) {

				// For example, "a,b" adds both names, but each one must be in RULESSET or the
				// whole request fails.
				String[] rulesarr = rulesstr.split(",");

				for (String rule : rulesarr) {
					if (!SecurityAnalyzerConstants.RULESSET.contains(rule)) {
						throw new RuntimeException("Invalid rule name " + rule);
					}
					ruleslist.add(rule);
				}
			} else {
				// With no roles and no rules parameter, every known rule is applied.
				ruleslist = SecurityAnalyzerConstants.RULESSET;
			}
		}
		config.setRuleslist(ruleslist);

		String prioritystr = req.getParameter("severity");

		if (null != prioritystr) {
			try {
				config.setPriority(Integer.valueOf(prioritystr));
			} catch (CFIntegerValidator.IntegerParseException ipe) {
				throw new RuntimeException("Invalid priority value " + prioritystr);
			}
		}

		String threadsstr = req.getParameter("threadcount");

		if (null != threadsstr) {
			try {
				config.setThreadcount(Integer.valueOf(threadsstr));
			} catch (CFIntegerValidator.IntegerParseException ipe) {
				throw new RuntimeException("Invalid thread count value " + threadsstr);
			}
		}

		// Meta string 1 controls recursion. Boolean.valueOf yields true only for "true", ignoring
		// case; any other text yields false.
		String recursestr = rdreq.getMetaString(1);

		if (null != recursestr) {
			try {
				config.setRecurse(Boolean.valueOf(recursestr));
			} catch (CFIntegerValidator.IntegerParseException ipe) {
				throw new RuntimeException("Invalid recurse value " + recursestr);
			}
		}
		String logcode = req.getParameter("logcode");

		if (null != logcode) {
			try {
				config.setLogcode(Boolean.valueOf(logcode));
			} catch (CFIntegerValidator.IntegerParseException ipe) {
				throw new RuntimeException("Invalid logcode value " + recursestr);
			}
		}

		String testingstr = req.getParameter("testing");

		if (null != testingstr) {
			try {
				config.setTesting(Boolean.valueOf(testingstr));
			} catch (CFIntegerValidator.IntegerParseException ipe) {
				throw new RuntimeException("Invalid testing value " + testingstr);
			}
		}

		// error and warning
		String typestr = req.getParameter("type");
		if (null != typestr) {
			// Only "all", "error" and "warning" are accepted; any other value rejects the request.
			if ("all".equals(typestr) || "error".equals(typestr) || "warning".equals(typestr)) {
				config.setType(typestr);
			} else {
				throw new RuntimeException("Invalid rule type " + typestr);
			}
		}

		String excludestr = req.getParameter("exclude");
		if (null != excludestr) {
			// Passed on to SecurityAnalyzerFileFilter when folders are listed.
			config.setExclude(excludestr);
		}

		return config;
	}
	
	private void reset() {
		RulesCommon.resetVariables();
	}

	private void readRulesConfigFile(HttpServletResponse response) {
		String file = "codeanalyzerrules.json";
		Locale locale = response.getLocale();
		// A Japanese response locale selects the Japanese rule descriptions; every other locale
		// uses the default file.
		if (locale != null && locale.getLanguage().equals(new Locale("ja").getLanguage())) {
			file = "codeanalyzerrules_ja.json";
		}
		// Rule files are read from the securityanalyzer folder under the runtime lib directory.
		String fName = ServiceFactory.getRuntimeService().getLibDir() + "/securityanalyzer/" + file;
		InputStream ins = null;
		BufferedReader reader = null;
		String json = "";
		try {
			ins = new FileInputStream(new File(fName));
			InputStreamReader isr = new InputStreamReader(ins);
			reader = new BufferedReader(isr);
			String line = "";
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators, which is harmless for JSON.
				json += line;
			}
		} catch (Exception e) {
			SecurityAnalyzerUtils.logException(e, "error");
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				SecurityAnalyzerUtils.logException(e, "error");
			}
		}

		JsonObject jsondata = new JsonObject(json);

		// The file is expected to be shaped as rules[0].security, an array of objects that each
		// carry at least a name and a severity.
		rules = jsondata.getJsonArray("rules").getJsonObject(0).getJsonArray("security");

		for (int x = 0; x < rules.length(); x++) {
			JsonObject j = rules.getJsonObject(x);

			PRIORITYMAP.put(j.getString("name"), j.getInt("severity"));
		}
	}

	/**
	 * Reads the default rule file and turns each entry's name, file, type, beginline and endline
	 * into a CFMLSecurityAnalyzerError. It also overwrites the rules field.
	 */
	private List<CFMLSecurityAnalyzerError> createIgnoreList() {
		String fName = ServiceFactory.getRuntimeService().getLibDir() + "/securityanalyzer/codeanalyzerrules.json";
		InputStream ins = null;
		BufferedReader reader = null;
		String json = "";
		try {
			ins = new FileInputStream(new File(fName));

			InputStreamReader isr = new InputStreamReader(ins);
			reader = new BufferedReader(isr);
			String line = "";
			while ((line = reader.readLine()) != null) {
				json += line;
			}
		} catch (Exception e) {
			SecurityAnalyzerUtils.logException(e, "error");
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				SecurityAnalyzerUtils.logException(e, "error");

			}
		}

		List<CFMLSecurityAnalyzerError> ignoreList = new ArrayList<CFMLSecurityAnalyzerError>();

		JsonObject jsondata = new JsonObject(json);

		rules = jsondata.getJsonArray("rules").getJsonObject(0).getJsonArray("security");

		for (int x = 0; x < rules.length(); x++) {
			JsonObject j = rules.getJsonObject(x);

			CFMLSecurityAnalyzerError exc = new CFMLSecurityAnalyzerError(j.getString("name"), "",
					new File(j.getString("file")), j.getString("type"));

			// beginline and endline are stored as strings and parsed to int; a non-numeric value
			// throws NumberFormatException.
			exc.setLineNumbers(Integer.parseInt(j.getString("beginline")), Integer.parseInt(j.getString("endline")));

			ignoreList.add(exc);
		}

		return ignoreList;
	}

	@Override
	protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user) throws ServletException, IOException {
		// RDS entry point: the success or error JSON string is returned to the client as response
		// metadata.
		String result = doProcess(req, resp);
		resp.addMetaData(result);
	}
}
