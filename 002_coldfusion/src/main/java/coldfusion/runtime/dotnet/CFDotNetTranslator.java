/*
 * Passes .NET call results through to CFML untouched: dotnetToCF returns its argument as it is,
 * null included.
 */
package coldfusion.runtime.dotnet;

/**
 * Turns what a .NET call gave back into CFML values (DotNetToCFType). The .NET side's proxies are
 * not joined to this part, so a value comes back as it is.
 */
public final class CFDotNetTranslator {

    private CFDotNetTranslator() {
    }

    public static Object dotnetToCF(Object obj) {
        return obj;
    }
}
