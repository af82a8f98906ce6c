package coldfusion.orm.search.Task;

/**
 * Defines all the task kinds handled by the Lucene tasks
 * 
 */
public enum TaskType {
    /**
     * One constant for each kind of Lucene task.
     */
    ADD, UPDATE, DELETE, PURGE, INDEX, SEARCH
}
