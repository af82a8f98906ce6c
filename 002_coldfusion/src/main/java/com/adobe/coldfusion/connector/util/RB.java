package com.adobe.coldfusion.connector.util;

/**
 * Message texts of the connector installer: the same lookup as coldfusion.util.RB, from the
 * bundle RB.properties of the caller's package or an enclosing one.
 */
public class RB extends coldfusion.util.RB {
}
