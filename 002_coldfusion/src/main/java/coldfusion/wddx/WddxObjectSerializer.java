/*
 * A writer that the factory chooses for each value, which writes that value through the given WDDX
 * stream.
 */
package coldfusion.wddx;

import java.io.IOException;

/**
 * Writes one kind of object to a WDDX stream.
 */
public interface WddxObjectSerializer {
    void writeObject(WddxOutputStream out, Object obj) throws IOException;
}
