/*
 * Declares the cfcookie tag class only to hold the Max_Cookie_Age constant.
 */
package coldfusion.tagext.net;

import coldfusion.tagext.GenericTag;

/**
 * The cfcookie tag. Here it holds the life of a cookie that never expires (expires="never"), in
 * seconds: 30 years.
 */
public class CookieTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    /**
     * 60*60*24*365*30 = 946,080,000 seconds, which fits in an int; leap days aren't counted.
     */
    public static final int Max_Cookie_Age = 60 * 60 * 24 * 365 * 30;
}
