/*
 * Builds search tasks from caller input and runs any Lucene task against an entity's workspace.
 * createSearchTask turns the field argument into a list and wraps a SearchQueryExecutor in a
 * SearchLuceneTask. executeSearchTask looks up the entity's workspace from the current search
 * factory and performs the task in it.
 */
package coldfusion.orm.search.Task;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.util.RB;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Purpose: 検索のためのLuceneのタスクを作成
 */
public class SearchQueryHelper {
	    
    public static SearchLuceneTask createSearchTask(String entityName, String userQuery, Object fieldsTobeQueried,  Map options) {
    	List<String> fieldsTobeQueried_list = null;
    	if(fieldsTobeQueried instanceof String){// in case user pass just only 1 field
    		String fieldsName = (String)fieldsTobeQueried;
    		// An empty name leaves the list null, which means the search is not limited to any
    		// field.
    		if(fieldsName.length() > 0) {
    			fieldsTobeQueried_list = new LinkedList<String>();
        		fieldsTobeQueried_list.add(fieldsName);
    		}
    	}else if(fieldsTobeQueried instanceof List){// multiple field
			// Unchecked cast; the elements are used as field names.
			fieldsTobeQueried_list = (List<String>)fieldsTobeQueried;
    	}else {
    		// Null and every type other than String or List are rejected.
    		throw new ORMSearchException(RB.getString(SearchQueryHelper.class, "invalidFieldTobeQueriedParameter"));
    	}
    	SearchQueryExecutor queryExecutor = new SearchQueryExecutor(userQuery, fieldsTobeQueried_list, options);
    	return new SearchLuceneTask(entityName, queryExecutor);
    }
    
    public static void executeSearchTask(String entityName, LuceneTask luceneTask) {
    	EntityWorkSpace entityWorkSpace = ORMSearchManager.getCurrentSearchFactory().getEntityWorkSpace(entityName);
        luceneTask.performTask(entityWorkSpace);
    }
}
