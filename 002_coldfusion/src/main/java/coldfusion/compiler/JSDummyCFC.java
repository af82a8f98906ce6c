package coldfusion.compiler;

/**
 * The class that stands for a component that runs in the browser only (client-side CFC): a
 * request for it has no page to run on the server.
 */
public class JSDummyCFC {
}
