/*
 * Plain serializable bean with column names and a two-dimensional cell array, both stored as
 * given. ServiceProxy.convertResult passes it to createQuery in the same way as a QueryBean.
 */
package coldfusion.xml.rpc;

/**
 * A query as a SOAP bean: its column names and its rows of cells (the document-literal form).
 */
public class DocumentQueryBean implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String[] columnList;
    private Object[][] data;

    public String[] getColumnList() {
        return columnList;
    }

    public void setColumnList(String[] columnList) {
        this.columnList = columnList;
    }

    public Object[][] getData() {
        return data;
    }

    public void setData(Object[][] data) {
        this.data = data;
    }
}
