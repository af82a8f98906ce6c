/*
 * Splits an HTTP header string into tokens by moving a single cursor, curIndex, forward through
 * it. Every public read first skips spaces, tabs, CR and LF. It then copies characters up to a
 * stop set (white space, an end-of-line character, or one given character) and leaves the cursor
 * on that stop character. Callers read the start line with getStringToWS and getStringToEOL, then
 * loop on hasMorePairs and getHeaderPair. getHeaderPair reads a key up to the colon, steps over it
 * and reads the rest of the line as the value. The cursor never moves back, so calls must follow
 * the order of the header.
 */
package com.jalvivik.jnbcore.server.http;

import java.util.Hashtable;

/** This class encapsulates the parsing of an HTTP header string. */
final class HeaderTokenizer {
    /** A string containing the header to be parsed. */
    private String headerString;

    /** The index of the next byte of headerString to be parsed. */
    private int curIndex=0;
    /** The length of the string to be parsed. */
    private int endIndex;

    /** An array containing all white space characters. */
    private static char[] wsChars={' ','\t','\r','\n'};
    /** An array containing the characters which signal the end of a line. */
    private static char[] eolChars={'\r','\n'};

    // ------------------------- public methods -------------------------- 

    /** Constructor.
     * @param headerString A String containing the header to be parsed.
     */
    public HeaderTokenizer(String headerString){
        this.headerString=headerString;
        // endIndex is fixed here, so every scan is bounded by the length of the string given to
        // the constructor.
        endIndex=headerString.length();
    }

    /** Get a string from the current position up to the next
     * white space character.
     * @return A String containing the header parsed up to the next white
     * space character.
     */
    public String getStringToWS(){
        skipWhiteSpace();
        // If no white space follows, indexOfAny returns endIndex and the token runs to the end of
        // the string; for "POST /x HTTP/1.1" the first call returns "POST" and leaves the cursor
        // on the space after it.
        int i=indexOfAny(curIndex,endIndex,wsChars);
        StringBuffer sb=new StringBuffer(i-curIndex);
        while(curIndex<i){
            sb.append(headerString.charAt(curIndex));
            curIndex++;
        }
        return new String(sb);
    }

    /** Get a string from the current position up to the next
     * end-of-line character.
     * @return A String containing the header parsed up to the next 
     * end-of-line character.
     */
    public String getStringToEOL(){
        skipWhiteSpace();
        // Inner spaces are kept in the result. For "Content-Type: text/xml; charset=utf-8"
        // followed by CR LF, the value read after the colon is "text/xml; charset=utf-8" and the
        // cursor stops on the CR.
        int i=indexOfAny(curIndex,endIndex,eolChars);
        StringBuffer sb=new StringBuffer(i-curIndex);
        while(curIndex<i){
            sb.append(headerString.charAt(curIndex));
            curIndex++;
        }
        return new String(sb);
    }

    /** Get a string from the current position up to the next
     * occurrence of a specified character.
     * @param c The character up to which to collect bytes.
     * @return A String containing the header parsed up to the next 
     * occurrence of the specified character.
     */
    public String getStringToChar(char c){
        skipWhiteSpace();
        // Leading white space is skipped but trailing white space before the character is not, so
        // "Host :x" yields the key "Host " with the space.
        int i=headerString.indexOf(c,curIndex);
        StringBuffer sb=new StringBuffer(i-curIndex);
        while(curIndex<i){
            sb.append(headerString.charAt(curIndex));
            curIndex++;
        }
        return new String(sb);
    }

    /** Is there another key/value pair contained in this header?
     * @return A boolean value indicating whether another key/value pair 
     * is contained in this header.
     */
    public boolean hasMorePairs(){
        skipWhiteSpace();
        // Because white space is skipped first, the blank line that ends a header leaves the
        // cursor at endIndex, which gives false.
        return ((curIndex<endIndex)?true:false);
    }

    /** Collect a key/value pair from the header and place it in a Hashtable.
     * @param headers The Hashtable in which to place the key/value pair.
     */
    public void getHeaderPair(Hashtable headers){
        skipWhiteSpace();
        String key=getStringToChar(':');
        // getStringToChar leaves the cursor on the colon, and stepping over exactly one character
        // makes the value start right after it.
        skipNChars(1);
        String value=getStringToEOL();
        // A repeated key overwrites the earlier value in the table, so only the last occurrence is
        // kept.
        headers.put(key,value);
    }

    // ------------------------ private methods -------------------------- 
    
    /** Is a given character a white space character?
     * @param c A char which may be a white space character.
     * @return 'true' if the character is white space, 'false' otherwise.
     */
    private boolean isWhiteSpace(char c){
        switch(c){
        case ' ':
        case '\t':
        case '\r':
        case '\n':
            return true;
        default:
            return false;
        }
    }
    
    /** Is a given byte an end-of-line character?
     * @param b A byte which may be an end-of-line character.
     * @return 'true' if the character is an end-of-line character, 
     * 'false' otherwise.
     */
    private boolean isEOL(byte b){
        switch(b){
        case '\r':
        case '\n':
            return true;
        default:
            return false;
        }
    }

    /** Move the current parsing position ahead to the next non-white
     * space character. */
    private void skipWhiteSpace(){
        // The bound is tested before charAt, so the loop stops at the end of the string instead of
        // reading past it.
        while((curIndex<endIndex)&&(isWhiteSpace(headerString.charAt(curIndex)))){
            curIndex++;
        }
    }

    /** Move the current parsing position ahead by a given number 
     * of character places.
     * @param n The number of characters by which to move the current
     * parsing position.
     */
    private void skipNChars(int n){
        // There is no bounds check; the only caller skips the one delimiter it has just found.
        curIndex+=n;
    }

    /** Return the first index at which one of several characters resides
     * in the string being parsed.
     * @param startIndex Look for one of the specified characters beginning
     * at this position.
     * @param endIndex Look for one of the specified characters up to this
     * position.
     * @param b An array of characters for which to look.
     * @return The first index of any of the specified characters in the
     * string being parsed, or endIndex if none is found.
     */
    private int indexOfAny(int startIndex,int endIndex,char[] b){
        int bl=b.length;
        // Positions are scanned in order and each is checked against the whole set, so the
        // earliest match of any character wins. On "ab\tc d" with wsChars the result is 2, the
        // tab.
        for(int i=startIndex;i<endIndex;i++){
            char c=headerString.charAt(i);
            for(int j=0;j<bl;j++){
                if(c==b[j])
                    return i;
            }
        }
        return endIndex;
    }

}
