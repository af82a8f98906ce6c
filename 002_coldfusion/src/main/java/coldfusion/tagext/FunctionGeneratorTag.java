/*
 * Adds to BodyTag the one setter through which the page gives the tag the name of the function its
 * body was compiled into.
 */
package coldfusion.tagext;

import javax.servlet.jsp.tagext.BodyTag;

/**
 * A tag whose body the compiler turns into a function of the page (run later, or again and
 * again, as for a document's headers); the page tells the tag that function's name before the
 * tag starts. Its body is buffered.
 */
public interface FunctionGeneratorTag extends BodyTag {
    void setFunctionName(String name);
}
