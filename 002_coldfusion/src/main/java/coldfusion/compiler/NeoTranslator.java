/*
 * Runs one translation. newContext builds a NeoTranslationContext from the canonical file, parse
 * reads the file as UTF-8 and builds the tree, the optimizer walks the tree post-order, and the
 * assembler turns it into class bytes. Both public entry points bracket their work with
 * enterContext and leaveContext. This makes a FusionContext current during translation, and a
 * context created here is cleared afterwards.
 */
package coldfusion.compiler;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFPage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Translates a CFML template: source, syntax tree (cfml40), optimized tree (TemplateOptimizer),
 * class files (TemplateAssembler). translate gives the class files by class name; the page class
 * is the one without '$' in its name.
 */
public class NeoTranslator {
    /**
     * Holds the file last parsed on this thread. parse sets it, and nothing here clears it except
     * removeFileCheckThreadLocal.
     */
    private static final ThreadLocal<File> fileCheck = new ThreadLocal<File>();
    private final ServletContext application;

    public NeoTranslator(ServletContext application) throws IOException {
        this.application = application;
    }

    /** The class files of the template, by class name. */
    public Map translate(File file) throws IOException {
        NeoTranslationContext tc = newContext(file);
        FusionContext old = enterContext();
        try {
            ASTstart start = parse(file, tc);
            start = (ASTstart) Treewalker.postorder(start, new TemplateOptimizer());
            return new TemplateAssembler().assemble(start, tc);
        } catch (ParseException pex) {
            // parse already sets the file on its own exceptions. This covers ParseExceptions out
            // of the optimizer or assembler, without overwriting a file they set.
            if (pex._getPageFile() == null) {
                pex._setPageFile(file);
            }
            throw pex;
        } finally {
            leaveContext(old);
        }
    }

    /** The syntax tree of the template at path, before optimization. */
    public ASTstart translateToASTNode(String path) throws IOException {
        File file = new File(path);
        FusionContext old = enterContext();
        try {
            return parse(file, newContext(file));
        } finally {
            leaveContext(old);
        }
    }

    public static void removeFileCheckThreadLocal() {
        fileCheck.remove();
    }

    private ASTstart parse(File file, NeoTranslationContext tc) throws IOException {
        fileCheck.set(file);
        String source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // A byte order mark decodes to U+FEFF at the start, and without this step it would reach
        // the parser as text.
        if (source.startsWith("\uFEFF")) {
            source = source.substring(1);
        }
        try {
            return new cfml40(source, tc).start();
        } catch (ParseException pex) {
            pex._setPageFile(file);
            throw pex;
        }
    }

    private NeoTranslationContext newContext(File file) throws IOException {
        // The canonical form gives the same path, and so the same class name, whichever relative
        // or linked path named the file.
        File canonical = file.getCanonicalFile();
        return new NeoTranslationContext(canonical, canonical.getPath(), className(canonical), CFPage.class, application);
    }

    /** "cf" + the file name with other characters than letters and digits as hex, + a path hash. */
    public static String className(File file) {
        StringBuilder sb = new StringBuilder("cf");
        String name = file.getName();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Character.isLetterOrDigit also accepts non-ASCII letters, so the c < 128 test keeps
            // the name ASCII. Other characters become hex: "a-b.cfm" gives "cfa2db2ecfm" before
            // the hash.
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                sb.append(Integer.toHexString(c));
            }
        }
        int hash = file.getPath().hashCode();
        // The long negation keeps Integer.MIN_VALUE positive. The 1 or 0 prefix keeps hash 5
        // ("05") apart from hash -5 ("15").
        sb.append(hash < 0 ? "1" + (-(long) hash) : "0" + hash);
        return sb.toString();
    }

    /** Translation reads the current request context; outside a request (cfcompile) it gets one. */
    private FusionContext enterContext() {
        // An existing context is returned and left in place. A null result tells leaveContext that
        // this call installed the new context and must clear it.
        if (FusionContext.getCurrent() != null) {
            return FusionContext.getCurrent();
        }
        FusionContext context = new FusionContext();
        context.application = application;
        FusionContext.setCurrent(context);
        return null;
    }

    private void leaveContext(FusionContext old) {
        if (old == null) {
            FusionContext.setCurrent(null);
        }
    }
}
