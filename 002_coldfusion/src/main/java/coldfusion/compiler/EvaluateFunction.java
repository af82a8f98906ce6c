/*
 * Abstract base of the classes generated at run time; each implements evaluate to compute its
 * expression, or to perform its assignment, on a page.
 */
package coldfusion.compiler;

import coldfusion.runtime.CFPage;

/**
 * An expression or assignment translated while a page runs (Evaluate, SetVariable, prepared
 * conditions). evaluate runs it against the page; value is what an assignment stores.
 */
public abstract class EvaluateFunction {
    public abstract Object evaluate(CFPage page, Object value);
}
