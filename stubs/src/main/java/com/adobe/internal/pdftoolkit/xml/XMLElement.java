package com.adobe.internal.pdftoolkit.xml;

/** Stand-in for a class of the maker's PDF toolkit (not served by any registry). */
public class XMLElement {
}
