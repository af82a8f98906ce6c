/*
 * Keeps a whole initialization file in memory as a list of lines. The constructor reads the file
 * once, the readers scan the list, and setProfileString edits the list and then rewrites the whole
 * file. A section is its header line plus the lines after it, up to the next header. Every method
 * works on the list read at construction, so later changes made to the file by others are not seen
 * and are overwritten on the next write.
 */
package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * An initialization file ([section] headers, entry=value lines, ";" comments) for
 * GetProfileString, GetProfileSections and SetProfileString. Names match without case; writing
 * keeps the other lines as they are and adds a missing section or entry at its end.
 */
public class IniUtils {

    private final File file;
    private final Charset charset;
    private final List<String> lines;

    public IniUtils(String path, String encoding) {
        this.file = new File(path);
        // A null or blank encoding falls back to UTF-8. An unknown charset name makes
        // Charset.forName throw.
        this.charset = encoding == null || encoding.trim().length() == 0 ? StandardCharsets.UTF_8 : Charset.forName(encoding.trim());
        try {
            // A missing file starts as an empty list, so the first setProfileString creates the
            // file. The lines are copied into an ArrayList so they can later be set and inserted.
            this.lines = file.exists() ? new ArrayList<>(Files.readAllLines(file.toPath(), charset)) : new ArrayList<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String section(String line) {
        String t = line.trim();
        // "[ Main ]" gives "Main". Any line that is not a header gives null, and callers use a
        // non-null result as the end of the current section.
        return t.startsWith("[") && t.endsWith("]") ? t.substring(1, t.length() - 1).trim() : null;
    }

    private static boolean isEntry(String line, String entry) {
        String t = line.trim();
        int eq = t.indexOf('=');
        // eq > 0 rejects a line that begins with '='. A line starting with ';' is a comment even
        // when it holds "name=value".
        return eq > 0 && !t.startsWith(";") && t.substring(0, eq).trim().equalsIgnoreCase(entry);
    }

    /** The index of the section's header, or -1. */
    private int find(String section) {
        for (int i = 0; i < lines.size(); i++) {
            String s = section(lines.get(i));
            if (s != null && s.equalsIgnoreCase(section)) return i;
        }
        return -1;
    }

    /** The value of entry in section, or "" when there is none. */
    public String getProfileString(String section, String entry) {
        int h = find(section);
        if (h < 0) return "";
        // The scan stops at the next header, so an entry of the same name in a later section is
        // never returned.
        for (int i = h + 1; i < lines.size() && section(lines.get(i)) == null; i++) {
            if (isEntry(lines.get(i), entry)) {
                String l = lines.get(i);
                // The value is everything after the first '=', trimmed, so "url = a=b" gives
                // "a=b".
                return l.substring(l.indexOf('=') + 1).trim();
            }
        }
        return "";
    }

    /** Each section name with the comma-separated list of its entry names. */
    public FastHashtable getProfileSections() {
        FastHashtable sections = new FastHashtable();
        String current = null;
        StringBuilder names = null;
        for (String l : lines) {
            String s = section(l);
            if (s != null) {
                // A section's names are stored only when the next header closes the section, or by
                // the final put after the loop ends.
                if (current != null) sections.put(current, names.toString());
                current = s;
                names = new StringBuilder();
            } else if (current != null && l.indexOf('=') > 0 && !l.trim().startsWith(";")) {
                if (names.length() > 0) names.append(',');
                names.append(l.substring(0, l.indexOf('=')).trim());
            }
        }
        if (current != null) sections.put(current, names.toString());
        return sections;
    }

    public void setProfileString(String section, String entry, String value) throws IOException {
        String line = entry + "=" + value;
        int h = find(section);
        if (h < 0) {
            // A missing section is appended at the end of the file, with its header followed by
            // the new entry.
            lines.add("[" + section + "]");
            lines.add(line);
        } else {
            // last tracks the section's last non-blank line, so a new entry goes right after the
            // section's content and before any blank lines that separate it from the next header.
            // For example, with "[A]" at 0, "a=1" at 1, "" at 2 and "[B]" at 3, the new entry is
            // inserted at 2.
            int i = h + 1, last = h;
            boolean done = false;
            for (; i < lines.size() && section(lines.get(i)) == null; i++) {
                if (isEntry(lines.get(i), entry)) {
                    lines.set(i, line);
                    done = true;
                    break;
                }
                if (lines.get(i).trim().length() > 0) last = i;
            }
            if (!done) lines.add(last + 1, line);
        }
        // The whole file is rewritten on every call. If the write throws, the in-memory lines have
        // already changed.
        Files.write(file.toPath(), lines, charset);
    }
}
