/*
 * One method through which child filter tags pass their name and attribute map upward.
 */
package coldfusion.tagext.net.exchange;

import java.util.HashMap;

/** An Exchange tag that takes filters: one call per filter, with its attributes. */
public interface ExchangeFilterable {
    void addFilter(String attribName, HashMap attributes);
}
