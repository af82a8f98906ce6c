/*
 * Runs a full-text search against one entity's Lucene index and turns the hits into result
 * structures. executeQuery parses the user query, rewrites range clauses on numeric fields into
 * numeric range queries and resolves the optional sort. It then hands these to QueryResult, which
 * runs the first search and runs it again for more hits when needed. getResult loads ORM entities
 * through EntityLoader, while getOfflineResult returns only stored field values; both page through
 * QueryResult with the "offSet" and "maxResults" options and add highlighted context and a score
 * per hit. executeQuery must run before either getter, since both read the workspace and result it
 * stores.
 */
package coldfusion.orm.search.Task;

import coldfusion.orm.ORMUtils;
import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.core.IndexableField;
import coldfusion.orm.search.lucene.HighlighterUtil;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;

/**
 * Purpose: Luceneの結果セットを取得するためのヘルパー
 * 
 */
public class SearchQueryExecutor
{

    /*
     * Number of hits fetched by the first search run. When a later index lies
     * beyond the fetched hits, the search is run again with a larger size.
     */
    private final static int RESULT_RETRIEVAL_SIZE = 50;

    /**
     * Holds the query text as given; when fields are named, buildLuceneQuery may overwrite it with
     * a phrase or wildcard-plus-phrase form.
     */
    private String userQuery;

    /**
     * When null or empty, a plain QueryParser with a null default field is used instead of
     * MultiFieldQueryParser, and no phrase wrapping happens.
     */
    private List<String> fieldsTobeQueried;

    /**
     * Options are read by key: "sort", "offSet", "maxResults", "maxCharForContext",
     * "maxBestMatch", "contextHighlightBegin" and "contextHighlightEnd". The map must not be null,
     * since parseSortOption reads it without a check.
     */
    private Map options;

    private String luceneQueryString;

    /**
     * Set by executeQuery and read by getResult and getOfflineResult.
     */
    private QueryResult queryResult;
    
    /**
     * Hit count for the first search only; later searches size themselves from the requested
     * index.
     */
    private int resultSize = RESULT_RETRIEVAL_SIZE;
    
    /**
     * Workspace of the last executeQuery call, used later by getResult and getOfflineResult.
     */
    private EntityWorkSpace entityWorkSpace;
    
    private static final String OR_STRING = " OR ";
    
    /**
     * Shared by every executor; EntityLoader has no fields, so one instance serves all calls.
     */
    private static EntityLoader entityLoader = new EntityLoader();

    /**
     * Only stores the inputs; no index access happens until executeQuery.
     */
    public SearchQueryExecutor(String userQuery, List<String> fieldsTobeQueried, Map options){
    	this.userQuery = userQuery;
    	this.fieldsTobeQueried = fieldsTobeQueried;
    	this.options = options;
    }

    /**
     * Purpose: Luceneのクエリーを作成し、それの所からページングする検索結果を配列化し取得する
     * */
    public QueryResult executeQuery(EntityWorkSpace workSpace) throws IOException
    {
    	this.entityWorkSpace = workSpace;
        // Field checks and parse errors throw here, before any searcher or sort is created.
        Query query = buildLuceneQuery(workSpace);
        IndexSearcher searcher = new IndexSearcher(workSpace.getIndexReader());
        Sort sort = parseSortOption(workSpace);
        // Constructing QueryResult already runs the first search, so totalHits is known when this
        // returns.
        queryResult = new QueryResult(searcher, query, options, sort, resultSize, fieldsTobeQueried);
        return queryResult;
    }

    /**
     * Purpose: ユーザーのクエリーから、Analyzerを用いてLuceneのクエリーを作成する
     * returns: luceneのクエリー
     */
    private Query buildLuceneQuery(EntityWorkSpace workSpace)
    {

        QueryParser queryParser;
        // Every named field is checked before the parser is built, and the first non-indexable one
        // aborts with ORMSearchException.
        if ((fieldsTobeQueried != null) && (fieldsTobeQueried.size() > 0))
        {
            CFCSearchMetadata smd = workSpace.getSearchMetadata();
            for (String indexableField : fieldsTobeQueried)
            {
                if (!smd.isFieldIndexable(indexableField))
                {
                    throw new ORMSearchException(RB.getString(this, "nonIndexableField", indexableField));
                }
            }
            // Each unqualified term is searched in all named fields, analysed with the per-field
            // analyzer.
            queryParser = new MultiFieldQueryParser(fieldsTobeQueried.toArray(new String[1]), workSpace.getFieldSpecificAnalyzer());
            // while none of the query string starting with double-quotes,
            // add it for phrase search
            if(!userQuery.startsWith("\"") ){
            	// Worked cases: hello world becomes "hello world", a single phrase; abc* becomes
            	// (abc* OR "abc*"), keeping the wildcard match and also trying the literal text.
            	// Because the test is > 0, a space at position 0 does not trigger wrapping, and
            	// input already starting with a quote is left as typed.
            	if (userQuery.indexOf(" ") > 0) {
                    userQuery = "\"" + userQuery + "\"";
                } else if (userQuery.endsWith("*")) {
                    userQuery = "(" + userQuery + OR_STRING + "\"" + userQuery + "\")";
                }
            }
        }
        else
        {
            queryParser = new QueryParser(null, workSpace.getFieldSpecificAnalyzer());
        }
        try
        {
            Query query = queryParser.parse(userQuery);
            // The parser only yields text-term ranges, so ranges on numeric fields are rewritten
            // after parsing into NumericRangeQuery.
            return processRangeQuery(workSpace, query);
        }
        catch (ParseException e)
        {
            throw new ORMSearchException(RB.getString(this, "luceneQueryParseFailed", luceneQueryString), e);
        }
    }
    
    /**
     * Rewrites either a top-level range or the range clauses of a Boolean query, recursing into
     * nested Boolean clauses; ranges wrapped in any other query kind are left as they are.
     */
    private Query processRangeQuery(EntityWorkSpace workSpace, Query query) {
    	
		if (query instanceof TermRangeQuery) { // para 'age:[10 TO 20]' will parsed into RangeQuery by the queryParser
            query = getNumericRangeQuery(workSpace, (TermRangeQuery) query); // transform to NumericRangeQuery if need

	    } else if (query instanceof BooleanQuery) {
	    	BooleanClause[] clauses = ((BooleanQuery) query).getClauses();
	        if (clauses.length > 0) {
	        	// The new query keeps the original coord setting, boost and clause order, so only
	        	// the rewritten range clauses differ.
	        	BooleanQuery newQuery = new BooleanQuery(((BooleanQuery) query).isCoordDisabled());
	        	newQuery.setBoost(query.getBoost());
	        	Query rangeQuery;
	        	for (BooleanClause clause : clauses) {
	        		if (clause.getQuery() instanceof TermRangeQuery) {
	        			rangeQuery = getNumericRangeQuery(workSpace, (TermRangeQuery)clause.getQuery());
	        			// A range on a field type with no numeric case comes back as the same
	        			// TermRangeQuery, so the original clause is kept with its occur flag.
	        			if(rangeQuery instanceof NumericRangeQuery) {
	        				newQuery.add(rangeQuery, clause.getOccur());
	        			} else {
	        				newQuery.add(clause);
	        			}
	        		} else if (clause.getQuery() instanceof BooleanQuery) {
	        			// Nested groups are rebuilt with the same occur flag, e.g. the inner group
	        			// of +(title:x OR age:[1 TO 5]).
	        			newQuery.add(processRangeQuery(workSpace, clause.getQuery()), clause.getOccur());
	        		} else {
	        			newQuery.add(clause);	
	        		}
	        	}
	        	return newQuery;
	        }
	    }
	    // Empty Boolean queries and all other query kinds are returned unchanged.
	    return query;
	}
    
    private Query getNumericRangeQuery(EntityWorkSpace workSpace, TermRangeQuery query) {
    	// This throws for a range on a non-indexable field even when that field is not among
    	// fieldsTobeQueried. Example: age:[10 TO 20] on an INT field gives newIntRange("age", 10,
    	// 20, true, true), and curly braces make the ends exclusive.
    	CFCSearchMetadata smd = workSpace.getSearchMetadata();
    	String fieldName = query.getField();
        if (!smd.isFieldIndexable(fieldName)) {
            throw new ORMSearchException(RB.getString(this, "nonIndexableField", fieldName));
        }
        SortField.Type type = smd.getIndexableField(fieldName).getSearchableFieldType();
        // Each given bound text must parse as the field's type, e.g. 10 and 20 for INT; an open
        // bound stays null and leaves that end of the range open. A
        // NumberFormatException is not turned into an ORMSearchException here.
        String lowerText = query.getLowerTerm() == null ? null : query.getLowerTerm().utf8ToString();
        String upperText = query.getUpperTerm() == null ? null : query.getUpperTerm().utf8ToString();
        boolean minInclusive = query.includesLower();
        boolean maxInclusive = query.includesUpper();
    	NumericRangeQuery<?> nmQuery = null;
    	switch(type) {
    	case INT:
    		nmQuery = NumericRangeQuery.newIntRange(fieldName, lowerText == null ? null : Integer.valueOf(lowerText), upperText == null ? null : Integer.valueOf(upperText), minInclusive, maxInclusive);
    		break;
    	case DOUBLE:
    		nmQuery = NumericRangeQuery.newDoubleRange(fieldName, lowerText == null ? null : Double.valueOf(lowerText), upperText == null ? null : Double.valueOf(upperText), minInclusive, maxInclusive);
    		break;
    	case LONG:
    		nmQuery = NumericRangeQuery.newLongRange(fieldName, lowerText == null ? null : Long.valueOf(lowerText), upperText == null ? null : Long.valueOf(upperText), minInclusive, maxInclusive);
    		break;
    	case FLOAT:
    		nmQuery = NumericRangeQuery.newFloatRange(fieldName, lowerText == null ? null : Float.valueOf(lowerText), upperText == null ? null : Float.valueOf(upperText), minInclusive, maxInclusive);
    		break;
    	// STRING and every other type leave nmQuery null, so the text range is returned unchanged.
    	default:
    		break;
    	}
    	if(nmQuery != null) {
    		// The boost is copied so that a weighted range such as age:[10 TO 20]^2 keeps its
    		// weight after conversion.
    		nmQuery.setBoost(query.getBoost());
    		return nmQuery;
    	}
    	return query;
    }

    /**
     * sort option is read from the option Map,
     * and do the following processes:
     *   1, check the field if existed, if the field will tokenized, throw, which means that can't sort a string field which be analysed
     *   2, guess the type of sort field, if not specified, use String type
     *   3, create the Sort
     *   
     * @param workSpace
     * @return Sort
     */
    private Sort parseSortOption(EntityWorkSpace workSpace) {
    	// Stays null when no "sort" option is given, and QueryResult then ranks by relevance.
    	Sort sort = null;
    	String sortStringValue = (String)options.get("sort"); 
    	if(sortStringValue != null) {
    		IndexableField indexableField = workSpace.getSearchMetadata().getIndexableField(sortStringValue);
    		// A sort name that is not an indexable field is rejected with the same message as a
    		// tokenized one.
    		if(indexableField==null || indexableField.isIndextokenize()) {
        		throw new ORMSearchException(RB.getString(this, "invalidSortField", sortStringValue));
        	}else {// not tokenize
        		SortField.Type type = SortField.Type.STRING;// by default, use String type to sort field, so any field can be used as sort field, except tokenized string field
        		if(indexableField.getType()!=null) {
        			SortField.Type fieldType = indexableField.getSearchableFieldType();
        			// A SCORE type is not used as a field sort type and falls back to STRING. For
        			// example, an INT field sorts numerically, while a field with no declared type
        			// sorts as text.
        			if(fieldType != SortField.Type.SCORE) {
        				type = fieldType;
        			}
        		}
        		// Only one sort key is built; hits that tie on it keep Lucene's own order.
        		sort = new Sort(new SortField(sortStringValue, type));
        	}
    	}
        return sort;
	}

	/**
     * 
     * @return Map the loaded entities with their context and score
     */
    public Map getResult() {
    	// Requires a prior executeQuery; before that both entityWorkSpace and queryResult are
    	// null.
    	return entityLoader.load(entityWorkSpace, queryResult);
    }
    
    // ======================================================================================
    // Inner Class: QueryResult
    // ======================================================================================
    /**
     * Represent the query result of lucene
     * the query result will be loaded into this class, and with pagination
     */
    public class QueryResult {
        private org.apache.lucene.search.Query luceneQuery; // the lucene query object
        private IndexSearcher searcher; // handle the doc searching
        /**
         * Replaced on each further search; it always holds the first N hits of the same query.
         */
        private TopDocs topDocs; // results of search
        /**
         * Taken from the first search only; later searches do not update it, and scoreDoc uses it
         * as the upper bound for indexes.
         */
        private int totalHits; // total records
        /**
         * Same map as the executor's options; the result builders read paging and context settings
         * from it.
         */
        private Map options;
        private Sort sort;
        /**
         * EntityLoader highlights only these fields when the list is non-empty.
         */
        private List<String> fieldsTobeQueried;

        public QueryResult(IndexSearcher searcher, org.apache.lucene.search.Query preparedQuery, Map options, Sort sort, int resultSize, List<String> fieldsTobeQueried) throws IOException {
            // keep track of the prepared lucene query, to return next time if needed
            luceneQuery = preparedQuery;
            this.searcher = searcher;
            this.options = options;
            this.sort = sort;
            this.fieldsTobeQueried = fieldsTobeQueried;
            // The first search must run before totalHits is read, because topDocs is null until
            // then.
            executeSearchCommand(resultSize);
            totalHits = topDocs.totalHits;
        }
        
        public List<String> getFieldsTobeQueried() {
        	return fieldsTobeQueried;
        }

        /**
         * Returns the document of the n-th hit.
         * 
         * @param index position of the hit
         * @return Document
         */
        public Document doc(int index) throws IOException
        {
            // Goes through scoreDoc, so it may run a larger search when index lies past the hits
            // fetched so far.
            return searcher.doc(docId(index));
        }

        /**
         * Returns the document score for the specific result document.
         */
        public float getDocScore(int index) throws IOException
        {

            // Reads the array directly and never searches again; callers call doc(index) first,
            // which has already grown topDocs to cover index.
            ScoreDoc scoredoc = topDocs.scoreDocs[index];
            if (scoredoc != null)
                return scoredoc.score;
            else
                return 0.0f;
        }

        /**
         * Returns the n-th hit in relevance.
         */
        public int docId(int index) throws IOException
        {
            return scoreDoc(index).doc;
        }

        /**
         * Convenient method to return the score doc at n-th in the search
         * result
         * 
         * @param index
         * @return score doc
         * @throws IOException
         */
        public ScoreDoc scoreDoc(int index) throws IOException
        {
            // Precondition: index is 0 or more; indexes at or past totalHits throw
            // ORMSearchException.
            if (index >= totalHits)
            {
                throw new ORMSearchException(RB.getString(this, "ResultIndexOutOfBound", index, totalHits));
            }
            if (index >= topDocs.scoreDocs.length)
            {
                // The new size is twice the index. With 50 hits fetched, index 50 asks for 100 and
                // index 120 asks for 240, so the following pages need no new search. Each time the
                // whole query runs again from the first hit.
                executeSearchCommand(2 * index);
            }
            return topDocs.scoreDocs[index];
        }

        /**
         * Returns the current query.
         */
        public org.apache.lucene.search.Query getQuery()
        {
            return luceneQuery;
        }

        private void executeSearchCommand(int size) throws IOException
        {
            if(sort == null) {
            	// No filter; returns the top size hits in relevance order.
            	topDocs = searcher.search(luceneQuery, null, size);
            }else {
            	// Sorted search with doDocScores true and doMaxScore false, so each ScoreDoc still
            	// carries the score that getDocScore returns.
            	topDocs = searcher.search(luceneQuery, null, size, sort, true, false);
            }
        }

    }
    
    /**
     * Returns stored field values instead of loading entities, so no ORM lookup happens. Each
     * record holds entity (field name to stored string), an optional context map and score, while
     * MaxTotalCount holds totalHits.
     */
    @SuppressWarnings({"unchecked", "boxing"})
	public Map getOfflineResult(List<String> fieldsTobeSelected) {
    	String entityName = entityWorkSpace.getEntityName();
        // Metadata is looked up by entity name from the current search factory, not taken from the
        // workspace.
        CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
        
    	// All selected fields are checked for storability before any hit is read, so a bad name
    	// fails before any work is done.
    	for(String fieldName : fieldsTobeSelected) {
    		if(!smd.isFieldStorable(fieldName)) {// only Storable field can be selected
    			throw new ORMSearchException(RB.getString(this, "nonStorableField", fieldName)); 
    		}
    	}
        
    	// Paging example: totalHits 30 and offSet 10 give resultCount 20, and maxResults defaults
    	// to that 20. A maxResults of 5 narrows it to hits 10 to 14. An offSet at or past
    	// totalHits, or a maxResults of 0 or less, gives an empty DATA list.
    	int firstResultIndex = getNumericValueFromMap(queryResult.options, "offSet", 0);
		
    	int resultCount = queryResult.totalHits - firstResultIndex;
        int maxResults = getNumericValueFromMap(queryResult.options, "maxResults", resultCount);
    	resultCount = (maxResults < resultCount) ? maxResults : resultCount;
        
        Struct result = new Struct(2);// to 'DATA' and 'MaxTotalCount'
        // This is the full hit count of the query, not the size of the page returned.
        result.put(MAX_RESULT_COUNT, new Integer(queryResult.totalHits));
        List<Struct> entityDataList = new ArrayList<Struct>(queryResult.totalHits);
        result.put(DATA, entityDataList);
        
        int i = firstResultIndex;
        while(resultCount > 0)
        {
            try
            {
	            // doc must come before getDocScore, since doc may extend the fetched hits that
	            // getDocScore reads.
	            Document document = queryResult.doc(i);
	            float docScore = queryResult.getDocScore(i);
	             
	        	Struct struct =  new Struct(fieldsTobeSelected.size());
        		Map<String, Object> contextMap = new LinkedHashMap<String, Object>(0);
                for(Object obj : fieldsTobeSelected) {
                	String fieldName = (String) obj;
                	// Fields with no stored value are skipped, so a record can hold fewer keys
                	// than fieldsTobeSelected; each value that is present also gets context
                	// highlighting.
                	String fieldValue = document.get(fieldName);
                	if(fieldValue != null) {
                		struct.put(fieldName, fieldValue);
                		getSearchContext(entityWorkSpace, queryResult, fieldName, fieldValue, contextMap);
                	}
                }
                
                Struct recordData =  new Struct(2);
                recordData.put("entity", struct);
                if(!contextMap.isEmpty()) {
                    recordData.put("context", contextMap);
                }
                recordData.put("score", docScore);
                entityDataList.add(recordData);
                i++;
            	resultCount--;
            }
            catch(Exception e)
            {
                // Any failure, including an IOException from a further search, aborts the whole
                // result as one ORMSearchException.
                throw new ORMSearchException(RB.getString(this, "ResultsetParsingFailed"), e);
            }
        }
        return result;
    }
    
    /**
     * put the Search Context for the given field into the context map
     * 
     * @param workSpace
     * @param queryResult
     * @param fieldName
     * @param fieldValue
     * @param contextMap
     * @throws IOException
     */
    private static void getSearchContext(EntityWorkSpace workSpace, QueryResult queryResult, String fieldName, String fieldValue, Map<String, Object> contextMap) throws IOException {
        // Highlights query terms in one field value and stores the fragments in contextMap under
        // fieldName. It uses the workspace's general analyzer rather than the field-specific one
        // the parser used. By default it returns at most 5 fragments of about 100 characters each.
        int fragmentSize = getNumericValueFromMap(queryResult.options, "maxCharForContext", 100);
        int fragmentNumber = getNumericValueFromMap(queryResult.options, "maxBestMatch", 5);
        String beginingMarkup = (String)queryResult.options.get("contextHighlightBegin");
        String endingMarkup = (String)queryResult.options.get("contextHighlightEnd");

        HighlighterUtil highlighter = new HighlighterUtil();
        String[] fragments = highlighter.getFragmentsWithHighlightedTerms(
        						workSpace.getAnalyzer(), queryResult.getQuery(), fieldName, fieldValue,
        						fragmentNumber, fragmentSize
							);
        // An empty fragment array adds nothing, so a field with no matching terms has no context
        // entry.
        if(fragments.length > 0){
	        // The highlighter's <b> tags are swapped for custom markup only when both begin and
	        // end options are set; if only one is given, the bold tags stay.
	        if(beginingMarkup != null && endingMarkup != null){
	            // replace <b> and </b> with the custom markup by users
	            for(int i = 0 ; i < fragments.length ; i++){
	                fragments[i] = fragments[i].replaceAll("<b>|<B>", beginingMarkup);
	                fragments[i] = fragments[i].replaceAll("</b>|</B>", endingMarkup);
	            }
	        }
	        contextMap.put(fieldName, fragments);
        }
    }
    
    private static int getNumericValueFromMap(Map map, String key, int defaultValue) {
        int returnValue = defaultValue;
        // Option values are numbers or their text. Missing, empty or non-integer values give the
        // default.
        String valueStr = coldfusion.runtime.Cast._String(map.get(key));
        if(valueStr != null && valueStr.length() > 0){
            try{
                returnValue = Integer.parseInt(valueStr);
            }catch(NumberFormatException e){
                // not an integer, keep the default value
            }
        }
        return returnValue;
    }
    
    /**
     * Turns each hit on the page into a loaded ORM entity with its context and score.
     */
    public static class EntityLoader {
    	
    	@SuppressWarnings({"unchecked", "boxing"})
    	public Map load(EntityWorkSpace workSpace, QueryResult queryResult) {
    		String entityName = workSpace.getEntityName();
            CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
            
            Struct result = new Struct(2);// to 'DATA' and 'MaxTotalCount'
            result.put(MAX_RESULT_COUNT, new Integer(queryResult.totalHits));
            List<Struct> entityDataList = new ArrayList<Struct>(queryResult.totalHits);
            result.put(DATA, entityDataList);
            
            // Same paging rules as getOfflineResult: offSet defaults to 0, and maxResults defaults
            // to all remaining hits.
            int firstResultIndex = getNumericValueFromMap(queryResult.options, "offSet", 0);
            	
        	int resultCount = queryResult.totalHits - firstResultIndex;
            int maxResults = getNumericValueFromMap(queryResult.options, "maxResults", resultCount);
        	resultCount = (maxResults < resultCount) ? maxResults : resultCount;
            
            int i = firstResultIndex;
            while(resultCount > 0)
            {
                try
                {
                	Document doc = queryResult.doc(i);
        			float docScore = queryResult.getDocScore(i);
            		
        		    Map<String, Object> pkMap = new HashMap<String, Object>();
        		    // The key map is built from the stored ID fields: each value is read by its
        		    // index field name and keyed by its property name. ID fields missing from the
        		    // document are left out of the map.
        		    for(IndexableField indexableField : smd.getIndexableIDFields()) {
        			    Field field = (Field)doc.getField(indexableField.getIndexFieldName());
        			    String fieldValue;
        		        if(field != null && (fieldValue = field.stringValue())!=null) {
        		        	pkMap.put(indexableField.getName(), fieldValue);
        		       }
        		    }
        		    Object entity = ORMUtils.entityLoad(entityName, pkMap, true);
        		    
        		    // A hit whose entity comes back null adds no record but still uses one
        		    // resultCount slot, because i and resultCount advance outside this check, so a
        		    // page can hold fewer records than maxResults.
        		    if(entity!=null) {
                		Map<String, Object> contextMap = new LinkedHashMap<String, Object>(0);
            			// When query fields were named, context comes only from those fields, read
            			// by the same names the query used.
            			if(queryResult.getFieldsTobeQueried() != null && !queryResult.getFieldsTobeQueried().isEmpty()) {
                			for(String fieldName : queryResult.getFieldsTobeQueried()) {
                				Field field = (Field)doc.getField(fieldName);
                				String fieldValue;
                                if(field != null && (fieldValue = field.stringValue())!=null) {
                    				getSearchContext(workSpace, queryResult, fieldName, fieldValue, contextMap);
                    			}
                			}
                		}else {// if field for context not specified, show all context, if exists(so exclude the id context)
                			for(IndexableField indexableField : smd.getIndexableFields()) {
                				if(indexableField.isIndexStorable()) {// exclude searchContext for the Id
                    				// The index field name is used both to read the stored value
                    				// and as the key in the context map.
                    				String fieldName = indexableField.getIndexFieldName();
                    			    Field field = (Field)doc.getField(fieldName);
                    			    String fieldValue;
                    			    if(field != null && (fieldValue = field.stringValue())!=null) {
                        				getSearchContext(workSpace, queryResult, fieldName, fieldValue, contextMap);
                        			}
                				}
                			}
                		}
                        Struct recordData =  new Struct(2);
                        recordData.put("entity", entity);
                        if(!contextMap.isEmpty()) {
                            recordData.put("context", contextMap);
                        }
                        recordData.put("score", docScore);
                        entityDataList.add(recordData);
        		    }
        		    
                }
                catch(Exception e)
                {
                    // Any failure while loading or highlighting aborts the whole result as one
                    // ORMSearchException.
                    throw new ORMSearchException(RB.getString(this, "EntityLoadFailed"), e);
                }
                i++;
            	resultCount--;
            }
            return result;
    		
    	}

    }

    /**
     * Keys of the result struct built by both builders: the hit list sits under DATA and the full
     * hit count under MaxTotalCount.
     */
    public static final String MAX_RESULT_COUNT = "MaxTotalCount";
    public static final String DATA = "DATA";
    
}
