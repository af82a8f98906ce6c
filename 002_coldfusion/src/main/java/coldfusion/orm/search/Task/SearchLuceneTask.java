/*
 * Runs a search query for one entity by handing its workspace to a SearchQueryExecutor. Results
 * are read back afterwards through getResult or getOfflineResult, which simply delegate to that
 * executor, so performTask has to run first.
 */
package coldfusion.orm.search.Task;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.util.RB;

import java.util.List;

import org.apache.lucene.document.Document;

public class SearchLuceneTask extends LuceneTask {
	
	private SearchQueryExecutor searchQueryExecutor;

	public SearchLuceneTask(String entityName,SearchQueryExecutor searchQueryExecutor) {
		// Search tasks carry no DocumentBuilder, so only the executor supplies behavior here.
		super(entityName, TaskType.SEARCH);
		this.searchQueryExecutor = searchQueryExecutor;
	}

	@Override
	public Document getDocument() {
		// Overridden to fail outright, because a search has no document to index.
		throw new RuntimeException();
	}
	
	
	public Object getResult() {
		return searchQueryExecutor.getResult();
	}
	
	public Object getOfflineResult(List fieldsTobeSelected) {
		return searchQueryExecutor.getOfflineResult(fieldsTobeSelected);
	}
	

	@Override
	public void performTask(EntityWorkSpace workSpace) {
		try {
			searchQueryExecutor.executeQuery(workSpace);
		} catch (Exception e) {
			// Any exception, checked or not, is wrapped with the entity name and the cause's
			// message in the localized text.
			throw new ORMSearchException(RB.getString(this, "searchTaskError", workSpace.getEntityName(),e.getMessage()), e);
		}
	}
	
	

}
