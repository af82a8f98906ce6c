/*
 * Defines a builder for form XML data: callers nest groups with pushSubform and popSubform, add
 * values with addChildNode, then call createFormXMLData before reading the result as bytes or
 * text.
 */
package coldfusion.pdf;

import java.util.Vector;

/**
 * Every pushSubform needs a matching popSubform, because addChildNode attaches to whichever group
 * is on top.
 */
public interface PDFXMLDataObject
{
    /**
     * This method creates the form XML data.
     * throws exception
     */
    public void createFormXMLData(boolean customData) throws Exception;

    /**
    * This method returns the XML converted to byte array  
    */
    public byte[] getXML();

    /**
    * This method returns the XML converted to String 
    */
    public String toString();

    /**
     * Builds the form parameter list from the data file structure.
     */
    public void buildFormParamsListFromDataFileStruct(Object dataFileObj, Vector formParamsVector);

    /**
     * This method pushes a group node on top of the nodes present in the the XML 
     * All subsequent call for creating a child node would create this childnode belongs
     * previous added child node until a popsubform() node is received.
     * @param nodeName name of the group node being added.
     * @param nodeIndex index of the node being added.
     */
    void pushSubform(String nodeName, int nodeIndex);

    /**
     * Adds a child node to the present top node
     * @param nodeName name of the node to be added.
     * @param nodeValue value of the node to be added.
     * @param datatype of the node being added
     */
    void addChildNode(String nodeName, Object nodeValue, int dataType);

    /**
     * Pops child group node recursively until the present top node.
     */
    Object popSubform();
}
