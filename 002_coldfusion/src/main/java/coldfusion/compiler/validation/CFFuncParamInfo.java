/*
 * Tracks the smallest and largest argument count across a built-in function's overloads. The
 * constructor seeds both bounds with the first count, and each later registration widens them.
 */
package coldfusion.compiler.validation;

/**
 * The argument counts a built-in function is declared with: the smallest and largest of its
 * overloads.
 */
public class CFFuncParamInfo {
    private int minParamCount;
    private int maxParamCount;
    private boolean overLoaded;

    public CFFuncParamInfo(int paramCount) {
        minParamCount = paramCount;
        maxParamCount = paramCount;
    }

    /**
     * This only ever widens the range. Starting at 3 and then registering 2 and 5 gives min 2 and
     * max 5, and registering a count a second time changes nothing.
     */
    public void registerParamCount(int paramCount) {
        minParamCount = Math.min(minParamCount, paramCount);
        maxParamCount = Math.max(maxParamCount, paramCount);
    }

    public boolean isOverLoaded() {
        return overLoaded;
    }

    public void setOverLoaded(boolean overLoaded) {
        this.overLoaded = overLoaded;
    }

    public int getMinParamCount() {
        return minParamCount;
    }

    public int getMaxParamCount() {
        return maxParamCount;
    }
}
