/*
 * Holds a settings file as its raw lines. load replaces the lines, getProperty and setProperty
 * locate a line through find, and store writes the lines back one per line. Call load before the
 * getters, since a fresh instance has no lines and every lookup returns null.
 */
package coldfusion.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A "key=value" settings file (such as bin/jvm.config) that is written back with its lines,
 * comments and order as they were read: a changed property keeps its line, a new one is added
 * at the end. Values are taken as they stand, with no escapes. load and store close the stream.
 */
public class OrderedProperties {
    private final List<String> lines = new ArrayList<String>();

    public void load(InputStream in) throws IOException {
        // Clearing first keeps a second load from appending to the lines of the first.
        lines.clear();
        // No charset is named, so the platform default is used here and in store, and a file is
        // written back in the encoding it was read with.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
            for (String line; (line = r.readLine()) != null; )
                lines.add(line);
        }
    }

    public String getProperty(String key) {
        int i = find(key);
        if (i < 0)
            return null;
        String line = lines.get(i);
        // The value is everything after the first '=', trimmed: "java.args=-Xmx512m -Da=b" gives
        // "-Xmx512m -Da=b".
        return line.substring(line.indexOf('=') + 1).trim();
    }

    public void setProperty(String key, String value) {
        int i = find(key);
        if (i < 0)
            lines.add(key + "=" + value);
        else
            lines.set(i, key + "=" + value);
    }

    public void store(OutputStream out) throws IOException {
        // The writer uses the platform default charset and println's line separator, so line
        // endings may differ from those read in.
        try (PrintWriter w = new PrintWriter(new OutputStreamWriter(out))) {
            for (String line : lines)
                w.println(line);
            // PrintWriter swallows write errors, so checkError is the only way a failed write is
            // seen.
            if (w.checkError())
                throw new IOException("Unable to write the properties");
        }
    }

    private int find(String key) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            int eq = line.indexOf('=');
            // Keys compare with case and must match exactly. Lines starting with '#' are skipped,
            // and the first matching line wins.
            if (eq > 0 && !line.startsWith("#") && line.substring(0, eq).trim().equals(key))
                return i;
        }
        return -1;
    }
}
