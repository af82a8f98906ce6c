/*
 * Writes a value inside the fixed packet header and data element, passing this serializer to the
 * WddxOutputStream that writes the value between them.
 */
package coldfusion.wddx;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes an object as a WDDX packet.
 */
public class WddxSerializer {
    /**
     * One factory per serializer, exposed through getSerializerFactory.
     */
    private final WddxSerializerFactory factory = new WddxSerializerFactory();

    public WddxSerializerFactory getSerializerFactory() {
        return factory;
    }

    public void serialize(Object obj, Writer writer) throws IOException {
        // PrintWriter does not throw IOException, so write errors are read afterwards through
        // checkError.
        PrintWriter out = new PrintWriter(writer);
        WddxOutputStream wddx = new WddxOutputStream(this, out);
        wddx.writeUnformattedChars("<wddxPacket version='1.0'><header/><data>");
        wddx.writeObject(obj);
        wddx.writeUnformattedChars("</data></wddxPacket>");
        // Flushed before the error check so that buffered output has been written and any failure
        // recorded.
        wddx.flush();
        if (out.checkError())
            throw new IOException("Unable to write the WDDX packet");
    }

    /** Writes the packet in UTF-8. */
    public void serialize(Object obj, OutputStream os) throws IOException {
        // Neither writer is closed here, so the caller's stream stays open.
        serialize(obj, new OutputStreamWriter(os, StandardCharsets.UTF_8));
    }
}
