/*
 * Hands the output stream given at construction to DummyHttpServletResponse and overrides nothing
 * else.
 */
package coldfusion.runtime;

import coldfusion.cfc.DummyHttpServletResponse;

import java.io.OutputStream;

/**
 * The response of a template run from the shell (cfcli): what the page writes goes to the console
 * output.
 */
public class CLIResponse extends DummyHttpServletResponse {

    public CLIResponse(OutputStream out) {
        super(out);
    }
}
