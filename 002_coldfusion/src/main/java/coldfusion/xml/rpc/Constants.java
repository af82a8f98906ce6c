/*
 * Zero-length arrays shared by reflective lookups and calls of methods without parameters, as in
 * Axis1ServiceInfo.getStub.
 */
package coldfusion.xml.rpc;

/**
 * Shared empty arrays for reflective calls.
 */
public class Constants {

    public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];

    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
}
