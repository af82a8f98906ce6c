/*
 * Flattens a nested structure of maps, lists and strings into formParams, with one entry per
 * string leaf. Each entry is the path of FormParamDetail steps from the root down to that leaf. A
 * map key adds a step, a list item stamps a 1-based sequence on the last step, and a string sets
 * that step's value. Every branch clones the path vector and any detail it changes, so sibling
 * branches never see each other's edits.
 */
package coldfusion.pdf;

import coldfusion.runtime.ApplicationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class DataXMLGenerator implements PDFXMLDataObject {
    protected ArrayList formParams = new ArrayList();

    /**
     * Example: the map {a: [x, y]} yields two entries, a with sequence 1 and value x, then a with
     * sequence 2 and value y. Lists and strings read the last path step, so they must sit below a
     * map key. Values of any other type add nothing.
     */
    public void buildFormParamsListFromDataFileStruct(Object obj, Vector dataHolder) {
        if (obj instanceof Map) {
            // Hash map object passed recurse over keys and values passed to it.
            Iterator iter = ((Map) obj).entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object value = entry.getValue();
                // Keys are cast to String, and each new step starts with a null value.
                FormParamDetail formParamDetail = new FormParamDetail((String) entry.getKey(), null);
                  Vector clonedDataHolder = (Vector)dataHolder.clone();
                  clonedDataHolder.add(formParamDetail);

                buildFormParamsListFromDataFileStruct(value, clonedDataHolder);
            }
        } else if (obj instanceof List) {
            List list = (List) obj;
            for (int i = 0; i < list.size(); i++) {
                Vector clonedDataHolder = (Vector)dataHolder.clone();

                FormParamDetail formParamDetail = (FormParamDetail) clonedDataHolder.get(clonedDataHolder.size()-1);
                formParamDetail = (FormParamDetail) formParamDetail.clone();
                formParamDetail.setSequence(i + 1);
                clonedDataHolder.set(clonedDataHolder.size() - 1, formParamDetail);

                buildFormParamsListFromDataFileStruct(list.get(i), clonedDataHolder);
            }
        } else if (obj instanceof String) {
            if (dataHolder != null) {
                Vector clonedDataHolder = (Vector)dataHolder.clone();
                FormParamDetail formParamDetail= (FormParamDetail)clonedDataHolder.get(dataHolder.size()-1);
                formParamDetail = (FormParamDetail) formParamDetail.clone();
                formParamDetail.setValue((String) obj);
                clonedDataHolder.set(clonedDataHolder.size()-1, formParamDetail);
                // Stored as a FormParamDetail array, so every entry is a snapshot of its path at
                // that leaf.
                Object[] formParamDetailArray = clonedDataHolder.toArray(new FormParamDetail[0]);
                formParams.add(formParamDetailArray);
            }
        }
    }

    public static class ListBoxValueException extends ApplicationException {
        public ListBoxValueException() {
            super();
        }

        public ListBoxValueException(Throwable cause) {
            super(cause);
        }
    }
}
