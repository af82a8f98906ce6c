package coldfusion.monitor.util;

import coldfusion.monitor.sql.QueryStat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every page (template and function), cfthread and query statistic the monitor keeps. getPageStat
 * creates the entry on first use; the find methods only look.
 */
public class PageStatDictionary {
    private static final PageStatDictionary instance = new PageStatDictionary();

    private final Map pageStats = new ConcurrentHashMap();
    private final Map threadStats = new ConcurrentHashMap();

    public static PageStatDictionary getInstance() {
        return instance;
    }

    private static String key(String templatePath, String functionName) {
        return templatePath + "\u0000" + (functionName == null ? "" : functionName);
    }

    public PageStat getPageStat(String templatePath, String functionName) {
        return getPageStat(templatePath, functionName, null, null, null);
    }

    public PageStat getPageStat(String templatePath, String functionName, String aliasParameters) {
        return getPageStat(templatePath, functionName, aliasParameters, null, null);
    }

    public PageStat getPageStat(String templatePath, String functionName, String aliasParameters, String uri, String method) {
        String key = key(templatePath, functionName) + (aliasParameters == null ? "" : "\u0000" + aliasParameters);
        PageStat stat = (PageStat) pageStats.get(key);
        if (stat == null) {
            PageStat created = new PageStat(templatePath, functionName, aliasParameters, uri, method);
            stat = (PageStat) ((ConcurrentHashMap) pageStats).putIfAbsent(key, created);
            if (stat == null) stat = created;
        }
        return stat;
    }

    public PageStat findPageStat(String templatePath, String functionName) {
        return (PageStat) pageStats.get(key(templatePath, functionName));
    }

    public Iterator findPageStats(String templatePath) {
        List found = new ArrayList();
        for (Iterator i = pageStats.values().iterator(); i.hasNext(); ) {
            PageStat stat = (PageStat) i.next();
            if (templatePath.equals(stat.getTemplatePath())) found.add(stat);
        }
        return found.iterator();
    }

    public Iterator getAllPageStats() {
        return new ArrayList(pageStats.values()).iterator();
    }

    public ThreadStat getThreadStat(String templatePath, int lineNo) {
        String key = templatePath + "\u0000" + lineNo;
        ThreadStat stat = (ThreadStat) threadStats.get(key);
        if (stat == null) {
            ThreadStat created = new ThreadStat(templatePath, lineNo);
            stat = (ThreadStat) ((ConcurrentHashMap) threadStats).putIfAbsent(key, created);
            if (stat == null) stat = created;
        }
        return stat;
    }

    public ThreadStat findThreadStat(String templatePath, int lineNo) {
        return (ThreadStat) threadStats.get(templatePath + "\u0000" + lineNo);
    }

    public Iterator findThreadStats(String templatePath) {
        List found = new ArrayList();
        for (Iterator i = threadStats.values().iterator(); i.hasNext(); ) {
            ThreadStat stat = (ThreadStat) i.next();
            if (templatePath.equals(stat.getTemplatePath())) found.add(stat);
        }
        return found.iterator();
    }

    public Iterator getAllThreadStats() {
        return new ArrayList(threadStats.values()).iterator();
    }

    /** The query statistics of the page; a lineNo of zero or less means every line. */
    public Iterator findQueryStats(String templatePath, String functionName, int lineNo) {
        List found = new ArrayList();
        PageStat page = findPageStat(templatePath, functionName);
        if (page != null) {
            if (lineNo > 0) {
                QueryStat q = page.getQueryStat(lineNo);
                if (q != null) found.add(q);
            } else {
                QueryStat[] all = page.getQueryStats();
                for (int i = 0; i < all.length; i++) found.add(all[i]);
            }
        }
        return found.iterator();
    }

    public Iterator getAllQueryStats() {
        List found = new ArrayList();
        for (Iterator i = pageStats.values().iterator(); i.hasNext(); ) {
            QueryStat[] all = ((PageStat) i.next()).getQueryStats();
            for (int j = 0; j < all.length; j++) found.add(all[j]);
        }
        return found.iterator();
    }

    public void clearQueryStats() {
        for (Iterator i = pageStats.values().iterator(); i.hasNext(); ) {
            ((PageStat) i.next()).clearQueryStats();
        }
    }

    public void clear() {
        pageStats.clear();
        threadStats.clear();
    }
}
