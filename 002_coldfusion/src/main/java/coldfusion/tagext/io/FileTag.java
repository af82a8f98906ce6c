/*
 * Declares the cffile tag type and, nested in it, two exceptions with no fields of their own.
 * Callers tell the two conditions apart only by which class is thrown, so neither needs any data
 * beyond what ApplicationException already holds.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;

/**
 * The cffile tag. Here it holds the errors that the file functions and cfdirectory share with it:
 * file attributes and Unix modes can't be set on a virtual file system (ram://, s3://…).
 */
public class FileTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    /** mode (or FileSetAccessMode) on a path of a virtual file system. */
    public static class ModeNotSupportedException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    /** attributes (or FileSetAttribute) on a path of a virtual file system. */
    public static class AttributesNotSupportedException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }
}
