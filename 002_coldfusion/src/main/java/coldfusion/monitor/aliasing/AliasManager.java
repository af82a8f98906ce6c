/*
 * Keeps template-path aliases in a map keyed by the upper-cased template path, so every lookup,
 * edit and delete upper-cases its argument and matching ignores case. Entries are built from
 * setting maps with TEMPLATEPATH, ALIASNAME and PARAMETERS keys and turned back into such rows by
 * getAliasList. setAliasMap loads only into an empty map, so updateAlias installs a new map first
 * and then loads the list. The mutating methods are synchronized, while isAliased and
 * getAliasDetail read without the lock.
 */
package coldfusion.monitor.aliasing;

import coldfusion.monitor.Settings;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents the aliasing done for different URL's if required.
 */
public class AliasManager{

    Map aliasMap;

    public AliasManager() {
        aliasMap = new HashMap();
    }

    /**
     * A non-empty map makes this a no-op. Within one list, two paths that differ only in case
     * collapse to one key, and the later entry wins.
     */
    public synchronized void setAliasMap(List settings) {
        if (aliasMap.size() == 0) {
            for (int i = 0; i < settings.size(); i++) {
                AliasDetail newDetail = populateDetail((Map) settings.get(i));
                aliasMap.put(newDetail.getTemplatePath().toUpperCase(), newDetail);
            }
        }
    }

    /**
     * Row order follows HashMap iteration and is unspecified.
     */
    public List getAliasList() {
        ArrayList result = new ArrayList();
        Iterator iterator = aliasMap.entrySet().iterator();
        Map.Entry entry;
        AliasDetail detail;
        while (iterator.hasNext()) {
            entry = (Map.Entry) iterator.next();
            detail = (AliasDetail) entry.getValue();
            Map tempStruct = new Struct();
            tempStruct.put("TEMPLATEPATH", detail.getTemplatePath());
            tempStruct.put("ALIASNAME", detail.getAliasName());
            tempStruct.put("PARAMETERS", Settings.toStringList(detail.getParameters()));
            result.add(tempStruct);
        }
        return result;
    }

    /**
     * TEMPLATEPATH must be present, because every caller upper-cases the resulting path.
     */
    private AliasDetail populateDetail(Map map) {
        AliasDetail newDetail = new AliasDetail();
        newDetail.setTemplatePath((String) map.get("TEMPLATEPATH"));
        newDetail.setAliasName((String) map.get("ALIASNAME"));
        newDetail.setParameters(Settings.toUniqueStrings(map, "PARAMETERS", ""));
        return newDetail;
    }

    public synchronized void deleteAlias(String templatePath) {
        AliasDetail detail = (AliasDetail) aliasMap.get(templatePath.toUpperCase());
        if (detail != null) {
            aliasMap.remove(templatePath.toUpperCase());
        }
    }

    /**
     * An existing entry is updated in place, keeping its stored path casing, and only the name and
     * parameters are replaced. Otherwise the new detail is added.
     */
    public synchronized void editAlias(Map map) {
        AliasDetail detail;
        AliasDetail newDetail = populateDetail(map);
        boolean toAdd = true;
        detail = (AliasDetail) aliasMap.get(newDetail.getTemplatePath().toUpperCase());
        if (detail != null) {
            detail.setParameters(newDetail.getParameters());
            detail.setAliasName(newDetail.getAliasName());
            toAdd = false;
        }
        if (toAdd)
            aliasMap.put(newDetail.getTemplatePath().toUpperCase(), newDetail);
    }

    public synchronized void updateAlias(List lst) {
        // Swapping in an empty map before loading is what lets setAliasMap's empty check pass.
        aliasMap = new HashMap();
        setAliasMap(lst);
    }

    public boolean isAliased(String templatePath) {
        if (aliasMap.get(templatePath.toUpperCase()) != null) {
            return true;
        } else {
            return false;
        }
    }

    public AliasDetail getAliasDetail(String templatePath) {
        if (aliasMap.get(templatePath.toUpperCase()) != null) {
            return (AliasDetail) aliasMap.get(templatePath.toUpperCase());
        } else {
            return null;
        }
    }
}
