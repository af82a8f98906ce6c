/*
 * Fills the inherited methodMapping with pairs that link a built-in function name to a target
 * method name for string values. The pairs come in groups: basic string editing, security
 * encoding, URL and HTML decoding, list functions, formatting, binary and hash helpers, regular
 * expressions, and locale-aware parsing. Some left-hand names carry a leading underscore, such as
 * _insert or _REFind. These are registered in exactly that form, so lookups must use the same
 * spelling. The later groups mostly use capitalised targets, while the earlier ones use
 * lower-camel targets.
 */
package coldfusion.runtime.java;

public class StringHandleMapper extends AbstractMethodHandleMapper {

	/**
	 * Every entry is added in source order. When a name is put again further down, as
	 * ParagraphFormat, Encrypt, URLDecode, URLEncodedFormat, SpanExcluding and HTMLEditFormat are,
	 * the usual map put rule lets the later target replace the earlier one. Moving or deleting a
	 * later line therefore changes which spelling a lookup returns.
	 */
	public void defineMethodMapping() {
		methodMapping.put("Asc", "asc");
		methodMapping.put("_insert", "insert");
		methodMapping.put("UCase", "uCase");
		methodMapping.put("LCase", "lCase");
		methodMapping.put("Left", "left");
		methodMapping.put("Right", "right");
		methodMapping.put("RJustify", "rJustify");
		methodMapping.put("LJustify", "lJustify");
		methodMapping.put("CJustify", "cJustify");
		methodMapping.put("Mid", "mid");
		methodMapping.put("Len", "len");
		methodMapping.put("Trim", "trim");
		methodMapping.put("RemoveChars", "removeChars");
		methodMapping.put("Compare", "compare");
		methodMapping.put("CompareNoCase", "compareNoCase");
		methodMapping.put("RepeatString", "repeatString");
		methodMapping.put("RTrim", "rTrim");
		methodMapping.put("LTrim", "lTrim");
		methodMapping.put("ReplaceNoCase", "replaceNoCase");
		methodMapping.put("Replace", "replace");
		methodMapping.put("Wrap", "wrap");
		methodMapping.put("SpanExcluding", "spanExcluding");
		methodMapping.put("SpanIncluding", "spanIncluding");
		methodMapping.put("Reverse", "reverse");
		methodMapping.put("StripCr", "stripCr");
		methodMapping.put("_find", "find");
		methodMapping.put("_findNoCase", "findNoCase");
		methodMapping.put("_findOneOf", "findOneOf");
		methodMapping.put("GetToken", "getToken");

		// Encoding and decoding names. "decrypt" here and "Decrypt" further down are distinct keys
		// that point at the same target.
		methodMapping.put("deserializeJson", "deserializeJson");
		methodMapping.put("decrypt", "decrypt");
		methodMapping.put("Encrypt", "encrypt");
		methodMapping.put("EncodeForXML", "encodeForXML");
		methodMapping.put("EncodeForXMLAttribute", "encodeForXMLAttribute");
		methodMapping.put("EncodeForXPath", "encodeForXPath");
		methodMapping.put("EncodeForHTML", "encodeForHTML");
		methodMapping.put("EncodeForHTMLAttribute", "encodeForHTMLAttribute");
		methodMapping.put("EncodeForCSS", "encodeForCSS");
		methodMapping.put("EncodeForURL", "encodeForURL");
		methodMapping.put("EncodeForJavaScript", "encodeForJavaScript");
		methodMapping.put("EncodeForDN", "encodeForDN");
		methodMapping.put("EncodeForLDAP", "encodeForLDAP");
		methodMapping.put("Canonicalize", "canonicalize");
		methodMapping.put("IsSafeHTML", "isSafeHTML");
		methodMapping.put("GetSafeHTML", "getSafeHTML");


		// URL, HTML and paragraph helpers. Their lower-camel targets are later re-put with
		// capitalised targets.
		methodMapping.put("DecodeFromURL", "decodeFromURL");
		methodMapping.put("DecodeForHTML", "decodeForHTML");
		methodMapping.put("URLEncodedFormat", "urlEncodedFormat");
		methodMapping.put("URLDecode", "urlDecode");
		methodMapping.put("ParagraphFormat", "paragraphFormat");


		// Delimited-list functions. Targets keep their exact casing, such as listchangeDelims and
		// listsort, and must be matched as written.
		methodMapping.put("ListAppend", "listAppend");
		methodMapping.put("ListChangeDelims", "listchangeDelims");
		methodMapping.put("ListContains", "listContains");
		methodMapping.put("ListContainsNoCase", "listContainsNoCase");
		methodMapping.put("ListDeleteAt", "listDeleteAt");
		methodMapping.put("ListFind", "listFind");
		methodMapping.put("ListFindNoCase", "listFindNoCase");
		methodMapping.put("ListFirst", "listFirst");
		methodMapping.put("ListLast", "listLast");
		methodMapping.put("ListGetAt", "listGetAt");
		methodMapping.put("ListInsertAt", "listInsertAt");
		methodMapping.put("ListLen", "listLen");
		methodMapping.put("ListPrepend", "listPrepend");
		methodMapping.put("ListQualify", "listQualify");
		methodMapping.put("ListRest", "listRest");
		methodMapping.put("ListSetAt", "listSetAt");
		methodMapping.put("ListToArray", "listToArray");
		methodMapping.put("ListSort", "listsort");
		methodMapping.put("ListValueCount", "listvalueCount");
		methodMapping.put("ListValueCountNoCase", "listvalueCountNoCase");

		// List functions that walk each element, such as map, reduce, each and filter, plus
		// duplicate removal.
		methodMapping.put("ListMap", "listMap");
		methodMapping.put("ListReduce", "listReduce");
		methodMapping.put("ListEach", "listEach");
		methodMapping.put("ListFilter", "listFilter");
		methodMapping.put("ListRemoveDuplicates", "listRemoveDuplicates");

		methodMapping.put("HTMLEditFormat", "HTMLEditFormat");
		methodMapping.put("HTMLCodeFormat", "HTMLCodeFormat");
		methodMapping.put("ParagraphFormat", "ParagraphFormat");

	
		// Second block for names that mostly map to targets identical to the names themselves. Any
		// name already registered above ends up with the target given here.
		methodMapping.put("Decrypt", "decrypt");
		methodMapping.put("Encrypt", "Encrypt");
		methodMapping.put("BinaryDecode", "BinaryDecode");
		methodMapping.put("CharsetDecode", "CharsetDecode");
		
		methodMapping.put("URLDecode", "URLDecode");
		methodMapping.put("URLEncodedFormat", "URLEncodedFormat");
		methodMapping.put("HTMLEditFormat", "HTMLEditFormat");
		methodMapping.put("HTMLCodeFormat", "HTMLCodeFormat");
		methodMapping.put("ParagraphFormat", "ParagraphFormat");
		
		methodMapping.put("JSStringFormat", "JSStringFormat");
		methodMapping.put("XmlFormat", "XmlFormat");
		methodMapping.put("ToBinary", "ToBinary");
		methodMapping.put("ToBase64", "ToBase64");
		
		// Numeric conversion, key generation and hashing names, each mapped to itself.
		methodMapping.put("Val", "Val");
		methodMapping.put("GenerateSecretKey", "GenerateSecretKey");
		methodMapping.put("Hash", "Hash");
		
		// Regular-expression functions. The find and match variants use an underscore-prefixed
		// name, while the replace variants do not.
		methodMapping.put("_REFind", "REFind");
		methodMapping.put("_REFindNoCase", "REFindNoCase");
		methodMapping.put("_REMatch", "REMatch");
		methodMapping.put("_REMatchNoCase", "REMatchNoCase");
		methodMapping.put("REReplace", "REReplace");
		methodMapping.put("REReplaceNoCase", "REReplaceNoCase");
		methodMapping.put("ReplaceList", "ReplaceList");
		methodMapping.put("ReplaceListNoCase", "ReplaceListNoCase");			
		
		methodMapping.put("SpanExcluding", "SpanExcluding");		
		methodMapping.put("SpanIncluding", "SpanIncluding");
		
		// Locale-sensitive parsing and validation, followed by yes/no and boolean formatting.
		methodMapping.put("LSParseEuroCurrency", "LSParseEuroCurrency");
		methodMapping.put("LSParseDateTime", "LSParseDateTime");
		methodMapping.put("LSIsCurrency", "LSIsCurrency");
		methodMapping.put("LSIsDate", "LSIsDate");
		methodMapping.put("LSIsNumeric", "LSIsNumeric");
		methodMapping.put("LSParseCurrency", "LSParseCurrency");
		methodMapping.put("LSParseNumber", "LSParseNumber");
		methodMapping.put("ParseDateTime", "ParseDateTime");
		methodMapping.put("YesNoFormat", "YesNoFormat");
		methodMapping.put("BooleanFormat", "BooleanFormat");
		
	}
}
