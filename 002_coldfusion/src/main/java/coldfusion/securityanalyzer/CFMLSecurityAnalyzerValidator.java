/*
 * Walks a parsed CFML tree as a visitor, running the enabled security rules on tag nodes, script
 * statements, function-call parameters and text nodes, and gathering the findings that those rules
 * report back through this object. A rule runs only when applyRule finds its key in the configured
 * rule list and its priority is not below the configured priority. Findings enter through
 * collectValidationResult, which filters them by warning type, attaches line and column data, can
 * log a code snippet, and drops entries found on the ignore list. Text nodes may carry @cftestcase
 * markers that set the expected outcome, which collectInvalidValidationResult checks in testing
 * mode.
 */
package coldfusion.securityanalyzer;

import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTpcdata;
import coldfusion.compiler.JJTreeVisitor;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.validation.CFMLValidationException;
import coldfusion.compiler.validation.ValidationResultCollector;
import coldfusion.log.CFLogs;
import coldfusion.securityanalyzer.rules.CSRFRule;
import coldfusion.securityanalyzer.rules.CookieRule;
import coldfusion.securityanalyzer.rules.FileinjectionRule;
import coldfusion.securityanalyzer.rules.FileuploadRule;
import coldfusion.securityanalyzer.rules.GetvspostRule;
import coldfusion.securityanalyzer.rules.LocationRule;
import coldfusion.securityanalyzer.rules.PasswordRule;
import coldfusion.securityanalyzer.rules.SqlRule;
import coldfusion.securityanalyzer.rules.UnnamedappRule;
import coldfusion.securityanalyzer.rules.VariableType;
import coldfusion.securityanalyzer.rules.XssRule;
import coldfusion.util.RB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static coldfusion.securityanalyzer.SecurityAnalyzerConstants.*;

public class CFMLSecurityAnalyzerValidator extends JJTreeVisitor implements ValidationResultCollector {

    /**
     * Findings accumulated across visits; reset clears this list but leaves invalidFiles
     * untouched.
     */
    private List<CFMLValidationException> errors = new ArrayList<CFMLValidationException>();
    private SecurityAnalyzerConfig config;
    private Set<String> invalidFiles = new HashSet<String>(); // Files that could not be validated.

    /**
     * Findings equal to an entry here are dropped in collectValidationResult; a null list turns
     * that check off.
     */
    private List<CFMLSecurityAnalyzerError> ignorelist;
    
    private boolean testing = false;
    private boolean nexttestcasepass = true;
    private String nexttestcasekey = "";

    public CFMLSecurityAnalyzerValidator(SecurityAnalyzerConfig config,List<CFMLSecurityAnalyzerError> ignores) {
        this.config = config;
        this.ignorelist = ignores;
    }
    public SecurityAnalyzerConfig getConfig() {
        return config;
    }

    public void setConfig(SecurityAnalyzerConfig config) {
        this.config = config;
    }

    @Override
    public void visit(TagNode tagNode) {
        // Each rule runs in its own try block, so an exception from one rule is logged as a
        // warning and the remaining rules still run on the same tag.
        try{
            if(applyRule(SQLINJECTIONKEY)){
                SqlRule.validateCfquerySqlInjection(tagNode, this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            // Tags get XSS checks when either the general XSS key or the HTML-to-PDF XSS key is
            // enabled; the function-parameter visit below checks only the general key.
            if(applyRule(XSSKEY) || applyRule(HTMLTOPDFXSSKEY)){
                XssRule.validate(tagNode, this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            if(applyRule(CSRFKEY)){
                CSRFRule.validate(tagNode,this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            if(applyRule(GETVSPOSTKEY)){
                GetvspostRule.validate(tagNode,this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            if(applyRule(COOKIEKEY)){
                CookieRule.validate(tagNode,this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            if(applyRule(CFLOCATIONKEY)){
                LocationRule.validate(tagNode,this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            if(applyRule(PASSWORDKEY)){
                PasswordRule.validate(tagNode,this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            if(applyRule(FILEUPLOADKEY)){
                FileuploadRule.validate(tagNode,this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            if(applyRule(FILEINJECTIONKEY)){
                FileinjectionRule.validate(tagNode,this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            if(applyRule(UNNAMEDAPPKEY)){
                UnnamedappRule.validate(tagNode,this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
    }

    @Override
    public void visit(ASTcfscriptStatement node) {
        // Script statements are checked only by the cookie rule.
        try{
            if(applyRule(COOKIEKEY)){
                CookieRule.validate(node,this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
    }

    @Override
    public void visit(ASTfuncparams node) {
        try{
            if(applyRule(SQLINJECTIONKEY)){
                SqlRule.validateQueryexecuteSqlInjection(node, this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            if(applyRule(FILEINJECTIONKEY)){
                FileinjectionRule.validate(node,this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            if(applyRule(FILEUPLOADKEY)){
                FileuploadRule.validate(node,this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            if(applyRule(PASSWORDKEY)){
                PasswordRule.validate(node,this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            if(applyRule(XSSKEY)){
                XssRule.validate(node, this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
    }

    @Override
    public void visit(ASTpcdata node) {
        try{
            // Example: a trimmed text "@cftestcase(result=pass,key=xssattack)" loses its first 12
            // characters and its last one, leaving "result=pass,key=xssattack". The value after
            // the first "=" sets the expected pass or fail, and a second entry sets the key;
            // without a second entry the previous key stays.
            String text = node.buffer.toString().trim();
            if(text.contains("@cftestcase")){
                String args = text.substring(12,text.length()-1);
                String[] split = args.split(",");
                if(split[0].split("=")[1].equalsIgnoreCase("pass")){
                    setNexttestcasepass(true);
                }
                else{
                    setNexttestcasepass(false);
                }
                if(split.length > 1){
                    setNexttestcasekey(split[1].split("=")[1]);
                }
            }
        }catch(Exception e){
            // A malformed marker, such as an entry with no "=", throws here and is only logged, so
            // the CSRF and GET/POST checks below still run on this node.
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            if(applyRule(CSRFKEY)){
                CSRFRule.validate(node,this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
        try{
            if(applyRule(GETVSPOSTKEY)){
                GetvspostRule.validate(node,this);
            }
        }catch(Exception e){
            SecurityAnalyzerUtils.logException(e,WARNINGTYPE);
        }
    }

    /**
     * Example: with the configured priority at 2, a listed rule whose PRIORITYMAP value is 1 is
     * skipped and one at 3 runs; a key absent from the configured rule list never runs, whatever
     * its priority.
     */
    public boolean applyRule(String rulekey){
        if(!config.getRuleslist().contains(rulekey)){
            return false;
        }
        if((SecurityAnalyzerServlet.PRIORITYMAP.get(rulekey)).intValue() < config.getPriority()){
            return false;
        }
        return true;
    }
    public List<CFMLSecurityAnalyzerError> getIgnorelist() { 
	    return ignorelist; 
	}

    /**
     * Appends with no duplicate or ignore-list check; that filtering happens in the six-argument
     * overload before it calls this one.
     */
    public void collectValidationResult(CFMLValidationException error) {
        this.errors.add(error);
    }

    public void collectInvalidFiles(String file) {
        this.invalidFiles.add(file);
    }

    public void reset() {
        this.errors.clear();
    }

    public Collection<CFMLValidationException> getValidationResult() {
        return this.errors;
    }

    public Set<String> getInvalidFiles() {
        return invalidFiles;
    }

    public boolean isTesting() {
        return testing;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }
    public boolean isNexttestcasepass() {
        return nexttestcasepass;
    }

    public void setNexttestcasepass(boolean nexttestcasepass) {
        this.nexttestcasepass = nexttestcasepass;
    }
    public void setNexttestcasekey(String key){
         this.nexttestcasekey = key;
    }
    /**
     * Defaults to reporting column ranges.
     */
    public void collectValidationResult(String errorkey, String errormsg, VariableType type, String warningtype, Node node){
        collectValidationResult(errorkey, errormsg, type, warningtype, node, true);
    }
    public void collectValidationResult(String errorkey, String errormsg, VariableType type, String warningtype, Node node, boolean showWiggly){
        // A configured type of "all" admits every finding; otherwise the finding's warning type
        // must equal the configured type exactly, so "warning" admits only warnings.
        if(config.getType().equals(RULETYPEALL) || warningtype.equals(config.getType())){
            List<CFMLSecurityAnalyzerError> ignorelist = this.getIgnorelist();
            File filename = null;
            // A null node gives a finding with no file and no line or column data, and the
            // code-snippet read then has no file to open.
            if(node != null){
                filename =  node.getPageFile();
            }
            CFMLSecurityAnalyzerError error = new CFMLSecurityAnalyzerError(errorkey,errormsg,filename,warningtype);
            if(null != node){
                error.setLineNumbers(node);
                if (showWiggly) {
                    error.setColumnNumbers(node);
                }
                else {
                    error.setBeginColumn(-1);
                    error.setEndColumn(-1);
                    error.setLineNumbers(error.getBeginLine()+1, error.getEndLine());
                }
            }
            // The snippet is logged before the ignore-list check, so ignored findings are still
            // logged when code logging is on.
            if(config.isLogcode()){
                logCodeSnippet(filename,error);
            }
            if(type != null){
                error.setReferencetype(type.getType());
                error.setVulnerablenode(type.getValue());
            }
            // Membership is decided by CFMLSecurityAnalyzerError's equals, applied to the error
            // after all of the fields above are set.
            if(ignorelist == null || !ignorelist.contains(error)){
                this.collectValidationResult(error);
            }
        }
    }
    private void logCodeSnippet(File file, CFMLSecurityAnalyzerError error){
        InputStream input = null;
        BufferedReader reader = null;
        int beginLine = error.getBeginLine();
        int endLine = error.getEndLine();
        String code = "";
        try {
            input = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(input);
            reader = new BufferedReader(isr);
            String line = "";
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber += 1;
                if (lineNumber >= beginLine && lineNumber <= endLine) {
                    code += line;
                }
            }
        } catch (Exception ex) {
            SecurityAnalyzerUtils.logException(ex,WARNINGTYPE);
        } finally {
            // Closing the BufferedReader also closes the reader and the stream beneath it.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                SecurityAnalyzerUtils.logException(ex,WARNINGTYPE);
            }
        }
        CFLogs.SECURITY_LOG.info("Security analyzer log - File : "+error.getFilename()+",Error key : "+error.getName()+",Error desc : "+error.getDescription()+",Line numbers : "+beginLine+"-"+endLine+",Code snippet : "+code);
    }
    
    /**
     * Takes a rule key and whether that rule passed. Only in testing mode, and only when the key
     * matches the last marker's key (ignoring case), does an outcome that disagrees with the
     * expectation record an error-type finding with the ShouldFail or ShouldPass message.
     * Otherwise nothing is recorded.
     */
    public void collectInvalidValidationResult(String key, boolean pass,Node node){
        if(this.isTesting()){
            if(key.equalsIgnoreCase(nexttestcasekey)){
                if(pass && !isNexttestcasepass()){
                    this.collectValidationResult(key, RB.getString(CFMLSecurityAnalyzerValidator.class, "ShouldFail"), null, ERRORTYPE,node);
                }
                else if(!pass && isNexttestcasepass()){
                    this.collectValidationResult(key, RB.getString(CFMLSecurityAnalyzerValidator.class, "ShouldPass"), null, ERRORTYPE,node);
                }
            }
        }
    }

}
