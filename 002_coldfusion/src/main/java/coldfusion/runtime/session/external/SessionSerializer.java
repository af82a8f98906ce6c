/*
 * Turns an object into bytes with ObjectOutputStream, and back with an ObjectInputStream whose
 * class lookup tries this class's loader first.
 */
package coldfusion.runtime.session.external;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Sessions and their metadata as bytes for the session store (Java serialization). */
public class SessionSerializer {

    public static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }

    public static Object deSerialize(byte[] bytes) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // the server's classes, which the web application's class loader holds
                try {
                    // false means the class is found without running its static initializers.
                    return Class.forName(desc.getName(), false, SessionSerializer.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    // A class that this loader lacks falls back to the stream's default lookup.
                    return super.resolveClass(desc);
                }
            }
        }) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            // A class found nowhere surfaces as an IOException, the only checked type that callers
            // must handle.
            throw new IOException(e);
        }
    }
}
