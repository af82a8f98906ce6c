/*
 * Three independent flags for the client-script side of one translation, false until set.
 * NeoTranslationContext owns one per translation and always returns that same object, so a flag
 * set once is seen by every later reader.
 */
package coldfusion.compiler;

/**
 * How the client-script side of a translation runs: whether the template is a client component,
 * a client custom tag or a client include. All false for a template translated for the server.
 */
public class JSTranslationContext {
    private boolean buildClientCFC;
    private boolean clientCustomTag;
    private boolean clientIncludeTag;

    public boolean isBuildClientCFC() {
        return buildClientCFC;
    }

    public void setBuildClientCFC(boolean b) {
        buildClientCFC = b;
    }

    public boolean isClientCustomTag() {
        return clientCustomTag;
    }

    public void setClientCustomTag(boolean b) {
        clientCustomTag = b;
    }

    public boolean isClientIncludeTag() {
        return clientIncludeTag;
    }

    public void setClientIncludeTag(boolean b) {
        clientIncludeTag = b;
    }
}
