/*
 * Registers the one exception member function in the inherited methodMapping, mapping
 * ExceptionKeyExists to keyExists.
 */
package coldfusion.runtime.java;

/**
 * The member functions of exceptions: each key is the CFPage function, each value
 * the member name it is called by, the function name without its "Exception" prefix
 * (ExceptionKeyExists is keyExists).
 */
public class ExceptionHandleMapper extends AbstractMethodHandleMapper {

    @Override
    public void defineMethodMapping() {
        methodMapping.put("ExceptionKeyExists", "keyExists");
    }
}
