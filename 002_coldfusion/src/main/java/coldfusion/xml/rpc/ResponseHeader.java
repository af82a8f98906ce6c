/*
 * Immutable holder for one response header: its namespace, name, value and a must-understand flag,
 * all set once in the constructor and only read back through the getters.
 */
package coldfusion.xml.rpc;

public class ResponseHeader
{
    private final String headerNamespace;
    private final String headerName;
    private final Object headerValue;
    private final boolean mustUnderstand;

    /**
     * No argument is checked, so null namespace, name or value are stored as given.
     */
    public ResponseHeader(String headerNamespace, String headerName, Object headerValue, boolean mustUnderstand)
    {
        this.headerNamespace = headerNamespace;
        this.headerName = headerName;
        this.headerValue = headerValue;
        this.mustUnderstand = mustUnderstand;
    }

    public String getHeaderNamespace()
    {
        return headerNamespace;
    }

    public String getHeaderName()
    {
        return headerName;
    }

    public Object getHeaderValue()
    {
        return headerValue;
    }

    public boolean isMustUnderstand()
    {
        return mustUnderstand;
    }
}
