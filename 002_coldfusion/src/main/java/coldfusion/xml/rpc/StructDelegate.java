package coldfusion.xml.rpc;

import java.util.List;

/**
 * An untyped struct returned from a component over Axis2 (CFComponentSkeleton): its entries as
 * key/value pairs, read back by the client through getEntries.
 */
public class StructDelegate implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private EntryDelegate[] entries;

    public EntryDelegate[] getEntries() {
        return entries;
    }

    public void setEntries(EntryDelegate[] entries) {
        this.entries = entries;
    }

    public void setEntries(List<EntryDelegate> entries) {
        this.entries = entries == null ? null : entries.toArray(new EntryDelegate[entries.size()]);
    }
}
