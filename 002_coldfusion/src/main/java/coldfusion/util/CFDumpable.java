package coldfusion.util;

/**
 * An object that cfdump shows by its own label and metadata rather than by its fields.
 */
public interface CFDumpable {

    /** The data to show, usually a struct. */
    Object getMetadata();

    /** The title of the dump. */
    String getLabel();
}
