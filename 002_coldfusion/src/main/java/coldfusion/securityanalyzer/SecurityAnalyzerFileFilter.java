/*
 * Filters directory listings for the analyzer. Directories are always accepted, file names not
 * ending in .cfm or .cfc (in any case) are rejected, and the remaining names are rejected when any
 * comma-separated exclude regex matches the whole name.
 */
package coldfusion.securityanalyzer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityAnalyzerFileFilter implements FilenameFilter {
	
	private List<Pattern> patterns = new ArrayList<Pattern>();
	
	public SecurityAnalyzerFileFilter(String exclude){
		if(null!=exclude){
			String[] split = exclude.split(",");
			for(String ex : split){
				Pattern pattern = Pattern.compile(ex);
				patterns.add(pattern);
			}
		}
	}
	private boolean isCFFile(String filename){
		filename = filename.toLowerCase();
		return filename.endsWith(".cfm")||filename.endsWith(".cfc");
	}
	/**
	 * Patterns are tested against the bare file name and must match all of it: "test.*" drops
	 * "testPage.cfm" but keeps "myTest.cfm".
	 */
	public boolean accept(File file, String filename){
		File f = new File(file+File.separator+filename);
		if(f.isDirectory()){
			return true;
		}
		if(!isCFFile(filename)){
			return false;
		}
		if(null==patterns){
			return true;
		}
		for(Pattern pattern:patterns){
			Matcher matcher = pattern.matcher(filename);
			if(matcher.matches()){
		        return false;
			}
		}
	    return true;
	}
    
}
