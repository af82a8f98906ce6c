/*
 * Builds an RSS 2.0 or Atom 1.0 feed from either a metadata Struct or a query plus metadata, and
 * can then render that feed as an XML string. The createFeed overloads pick RSSGenerator or
 * AtomGenerator by the "version" key, defaulting to Atom, and keep the generator as resultFeed,
 * which getFeedXML then serializes. The static helpers read struct attributes and query cells,
 * convert them to strings, dates or numbers, and XML-escape text when the shared escapeChars flag
 * is set. Conversion and mapping failures are reported through the nested FeedSyndicationException
 * subclasses.
 */
package coldfusion.syndication;

import coldfusion.log.Logger;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.wddx.SpecialCharInfo;
import coldfusion.wddx.UTF8Converter;

import com.sun.syndication.feed.WireFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.WireFeedOutput;
import com.sun.syndication.io.impl.DateParser;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FeedGenerator
{
	/**
	 * Holds the generator from the latest createFeed call, so getFeedXML must be called after
	 * createFeed on the same instance; each new createFeed replaces it.
	 */
	WireFeed resultFeed = null;
	/**
	 * Static and public, so turning escaping on or off affects every instance and every helper
	 * below at once.
	 */
	public static boolean escapeChars = false;

	private static Logger feedGeneratorLog;
	static
	{
		feedGeneratorLog = ServiceFactory.getLoggingService().getLogger("coldfusion.feed");
	}

	/**
	 * The generator object is itself the WireFeed, so it is both built and returned here. A
	 * version other than the two supported ones, compared without regard to case, throws
	 * UnsupportedFeedTypeException.
	 */
	public WireFeed createFeed(Struct feedStruct)
	{
		String feedType = (String)feedStruct.get("version");


		if (feedType == null)
			feedType = "atom_1.0";

		long startTime = System.currentTimeMillis();

		if (feedType.equalsIgnoreCase("rss_2.0"))
		{
			feedGeneratorLog.info("Generating rss FEED");
			RSSGenerator rssFeed = new RSSGenerator();
			rssFeed.createRSSChannel(feedStruct,feedType);
			resultFeed = rssFeed;
			feedGeneratorLog.info("FEED generation completed {Time taken=" + (System.currentTimeMillis()-startTime) + " ms}");
		}
		else if (feedType.equalsIgnoreCase("atom_1.0"))
		{
			feedGeneratorLog.info("Generating atom FEED");
			AtomGenerator atomFeed = new AtomGenerator();
			atomFeed.createATOMFeed(feedStruct,feedType);
			resultFeed = atomFeed;
			feedGeneratorLog.info("FEED generation completed {Time taken=" + (System.currentTimeMillis()-startTime) + " ms}");
		}
		else
			throw new UnsupportedFeedTypeException(feedType);

        return resultFeed;
	}

	/**
	 * The column map is validated and widened before the version is defaulted or checked, so a bad
	 * mapping is reported ahead of an unsupported feed type.
	 */
	public WireFeed createFeed(QueryTable feedQuery, Struct feedMetadata, Struct columnMap)
	{
		String feedType = (String)feedMetadata.get("version");
		long startTime = System.currentTimeMillis();

		columnMap = FeedGenerator.setupColumnMap(columnMap,feedQuery);

		if (feedType == null)
			feedType = "atom_1.0";

		if (feedType.equalsIgnoreCase("rss_2.0"))
		{
			feedGeneratorLog.info("Generating rss FEED");
			RSSGenerator rssFeed  = new RSSGenerator();
			rssFeed.createRSSChannel(feedMetadata,feedQuery,columnMap,feedType);
			resultFeed = rssFeed;
			feedGeneratorLog.info("FEED generation completed {Time taken=" + (System.currentTimeMillis()-startTime) + " ms}");
		}
		else if (feedType.equalsIgnoreCase("atom_1.0"))
		{
			feedGeneratorLog.info("Generating atom FEED");
			AtomGenerator atomFeed  = new AtomGenerator();
			atomFeed.createATOMFeed(feedMetadata,feedQuery,columnMap,feedType);
			resultFeed = atomFeed;
			feedGeneratorLog.info("FEED generation completed {Time taken=" + (System.currentTimeMillis()-startTime) + " ms}");
		}
		else
			throw new UnsupportedFeedTypeException(feedType);

        return resultFeed;
	}

	/**
	 * Returns null when no feed has been created yet; serialization errors from the feed library
	 * are rethrown as FeedCreationException carrying only the message.
	 */
	public String getFeedXML()
	{

		if (resultFeed != null)
		{
			WireFeedOutput wfo = new WireFeedOutput();
			try
			{
				return wfo.outputString(resultFeed);
			}
			catch(IllegalArgumentException e)
			{
				throw new FeedCreationException(e.getMessage());
			}
			catch(FeedException  e)
			{
				throw new FeedCreationException(e.getMessage());
			}
		}
		else
			return null;
	}

	/**
	 * Holds the keys a user mapping may name; it is filled by the static block further down from
	 * FeedTable.columnNames.
	 */
	static final Set validColumns = new HashSet(FeedTable.columnNames.length);

	/**
	   * Iterate through the columnMap keys and the query columns to find default and user defined mappings.
	   * @param	columnMap	  Struct containing user defined column_name mappings
	   * @param	feedQuery	  Object containing the feed records retrieved from datasource
	   */
	static Struct setupColumnMap(Struct columnMap,QueryTable feedQuery)
	{
		Struct newColumnMap = new Struct();

		if (feedQuery.getColumn("ITUNES_AUTHOR") != null)
			for(int i = 0; i < FeedTable.iTunesColumnNames.length; i++)
				Struct.StructInsert(newColumnMap,FeedTable.iTunesColumnNames[i],FeedTable.iTunesColumnNames[i],false);
		else
			for(int i = 0; i < FeedTable.columnNames.length; i++)
				Struct.StructInsert(newColumnMap,FeedTable.columnNames[i],FeedTable.columnNames[i],false);


		if (columnMap != null && columnMap.size() > 0)
		{
			String[] queryColumnNames = feedQuery.getColumnList();
			// Sized from the map rather than the query; HashSet grows as needed, so this only
			// affects the starting capacity.
			Set queryColumns = new HashSet(columnMap.size());

			for(int i = 0; i < queryColumnNames.length;i++ )
				queryColumns.add(queryColumnNames[i]);

			for(Iterator it = columnMap.keySet().iterator(); it.hasNext();)
			{
				Object key = it.next();
				if (validColumns.contains(key))
				{
					Object value = columnMap.get(key);
					boolean containsKey = false;

					if (value != null)
						for(Iterator itr = queryColumns.iterator(); itr.hasNext();)
							if (value.toString().equalsIgnoreCase(itr.next().toString()))
								containsKey = true;

					if (!containsKey)
						throw new FeedGenerator.ColumnDoesNotExistInQueryException((String)value);
				}
				else
					throw new FeedGenerator.InvalidColumnNameMapping((String)key);
			}
			newColumnMap.putAll(columnMap);
		}
		return newColumnMap;
	}

	static {
		for(int i = 0; i< FeedTable.columnNames.length;i++)
			validColumns.add(FeedTable.columnNames[i]);
	}

	/**
	 * Escapes with the full character handling, as used for non-date text.
	 */
	static String checkBlankValue(String value)
	{
		return checkBlankValue(value,true);
	}

	/**
	   * Utility function to return null for blank values, otherwise the value, XML-escaped when escapeChars is set.
	   * @param	value	  String containing the feed record value
	   */
	static String checkBlankValue(String value, boolean isNotDate)
	{


		if (value == null || value.length() == 0)
			return null;

		String str = (value.equals(" ")?null:value);
		if(str == null)
			return null;

		// Capacity is 1.5 times the input, for example 15 for a 10-character value, leaving room
		// for escapes that lengthen the text; the buffer still grows if that is not enough.
		StringBuffer out = new StringBuffer((int) (1.5 * (str.length())));

		if (escapeChars)
			escapeXML(str,out,isNotDate);
		else
			out.append(value);

		return out.toString();
	}

	static String getColumnValue(QueryTable feedQuery, String colName, Struct columnMap)
	{
		return getColumnValue(feedQuery,colName,columnMap,true);
	}


	/**
	 * Looks up the query column through the column map, so colName is a feed field name, not a
	 * query column name. The cell is read from the query's current row, and char arrays are turned
	 * into strings directly rather than through toString.
	 */
	static String getColumnValue(QueryTable feedQuery, String colName, Struct columnMap, boolean isNotDate)
	{
		Object obj = feedQuery.getObject((String)columnMap.get(colName));
		if (obj == null)
			return null;

		String value = null;

		if (obj instanceof char[])
			value = new String((char[])obj);
		else
			value = obj.toString();

		StringBuffer out = new StringBuffer((int) (1.5 * value.length()));

		if (escapeChars)
			escapeXML(value,out,isNotDate);
		else
			out.append(value);

		return out.toString();
	}

	/**
	 * Any non-null value that is not a String is rejected, so numbers or dates stored under a text
	 * attribute fail with InvalidAttributeTypeException.
	 */
	static String getString(Struct struct, String attributeName)
	{
		Object value = struct.get(attributeName);
		if (value == null)
			return null;
		if (value instanceof String )
		{
			StringBuffer out = new StringBuffer((int) (1.5 * ((String)value).length()));

			if (escapeChars)
				escapeXML((String)value,out,true);
			else
				out.append((String)value);

			return out.toString();
		}
		else
			throw new FeedGenerator.InvalidAttributeTypeException(attributeName,"String");
	}

	/**
	 * An OleDateTime is used as the Date it already is; strings go through the two-stage parse
	 * below, and any other type is rejected.
	 */
	static Date getDate(Struct struct, String attributeName)
	{
		Object dateObj = struct.get(attributeName);
		if (dateObj == null)
			return null;

		Date parseDate;
		if (dateObj instanceof OleDateTime)
			parseDate = (OleDateTime)dateObj;
		else if (dateObj instanceof String)
		{
			String dateStr = (String)dateObj;
			parseDate = getDate(dateStr,attributeName);
		}
		else
			throw new FeedGenerator.InvalidAttributeTypeException(attributeName,"Valid date");

		return parseDate;
	}

	/**
	 * The feed library's parser is tried first. If it returns null or throws
	 * IllegalArgumentException, Cast._Date is tried next; a runtime error there becomes
	 * UnparseableDateException naming the attribute. A null from both parsers also ends in that
	 * exception, so a non-null input never yields null.
	 */
	static Date getDate(String value, String attributeName)
	{
		if (value == null)
			return null;

		Date parseDate = null;
		try
		{
			parseDate = DateParser.parseDate(value);
		}
		catch(IllegalArgumentException e)
		{
			//Continue
		}

		if (parseDate == null)
		try
		{
			parseDate = Cast._Date(value);
		}
		catch(RuntimeException e)
		{
			throw new UnparseableDateException(e.getMessage(),attributeName);
		}

		if (parseDate == null)
			throw new UnparseableDateException("Unable to convert " + attributeName + " to a date.",attributeName);

		return parseDate;
	}

	/**
	 * Conversion goes through Cast._int, so any value it accepts, such as a numeric string, is
	 * allowed; a NumberConversionException becomes InvalidAttributeTypeException with type
	 * "Number".
	 */
	static Integer getInteger(Struct struct,String attributeName)
	{
		Object value = struct.get(attributeName);
		if (value == null)
			return null;

		Integer integerValue = null;
		try
		{
			integerValue = new Integer( Cast._int( value ) );
		}
		catch(Cast.NumberConversionException e)
		{
			throw new FeedGenerator.InvalidAttributeTypeException(attributeName,"Number");
		}
		return integerValue;
	}

	/**
	 * Same as getInteger, but uses Cast._long for wider values.
	 */
	static Long getLong(Struct struct,String attributeName)
	{
		Object value = struct.get(attributeName);
		if (value == null)
			return null;

		Long longValue = null;
		try
		{
			longValue = new Long( Cast._long( value ) );
		}
		catch(Cast.NumberConversionException e)
		{
			throw new FeedGenerator.InvalidAttributeTypeException(attributeName,"Number");
		}
		return longValue;
	}

	/**
	 * When escapeNewSet is false, every character is copied unchanged, which is how date values
	 * bypass escaping. When it is true, characters from 0xA0 to 0xFF are replaced by their
	 * encoding from UTF8Converter's attribute table. Characters in the listed ranges are dropped,
	 * and all others are copied as they are. For example, the control character 0x01 is dropped,
	 * 0xE9 is replaced by its table encoding, and 'A' is copied.
	 */
	private static void escapeXML (String in, StringBuffer out,boolean escapeNewSet)
	{
		int length = in.length ();
		SpecialCharInfo[] chars = null;

		if (escapeNewSet)
			chars = UTF8Converter.getAttrCharInfo();

		for (int i = 0; i < length; i++)
		{
			char c = in.charAt (i);
			if (escapeNewSet && (  c > 0x9f && c < 0x100))
				out.append (chars[c].encoding);
			else 	//Skip characters in invalid XML character ranges
				if (escapeNewSet && ((c > 0x00 && c < 0x09) || c == 0x0B || c == 0x0C || (c > 0x0D && c < 0x20) || (c >  0x7E && c < 0x85) || (c > 0x85 && c < 0xA0) || (c > 0xFDCF && c < 0xFDE0) || (c > 0xFFFD && c < 0x10000) || (c > 0x1FFFD && c < 0x20000) || (c > 0x2FFFD && c < 0x30000) || (c > 0x3FFFD && c < 0x40000) || (c > 0x4FFFD && c < 0x50000) || (c > 0x5FFFD && c < 0x60000) || (c > 0x6FFFD && c < 0x70000) || (c > 0x7FFFD && c < 0x80000) || (c > 0x8FFFD && c < 0x90000) || (c > 0x9FFFD && c < 0xA0000) || (c > 0xAFFFD && c < 0xB0000) || (c > 0xBFFFD && c < 0xC0000) || (c > 0xCFFFD && c < 0xD0000) || (c > 0xDFFFD && c < 0xE0000) || (c > 0xEFFFD && c < 0xF0000) || (c > 0xFFFFD && c < 0x100000) || (c > 0x10FFFD && c < 0x110000)))
					{	/*skip*/ }
				else
					out.append (c);
		}
	}

	/**
	 * Unlike the other exceptions here, this one is a non-static inner class, so it can only be
	 * created through an enclosing FeedGenerator instance, as createFeed does.
	 */
	public class UnsupportedFeedTypeException extends FeedSyndicationException
	{
		public String feedType;

		public UnsupportedFeedTypeException(String feedType)
		{
			this.feedType= feedType;
		}
	}

	/**
	 * Wraps serialization failures from getFeedXML, keeping only the cause's message.
	 */
	public static class FeedCreationException extends FeedSyndicationException
	{
		public String message;

		public FeedCreationException(String message)
		{
			this.message= message;
		}
	}

	public static class UnequalColumnValuesException extends FeedSyndicationException
	{
		public String field;

		public UnequalColumnValuesException(String field)
		{
			this.field= field;
		}
	}

	public static class InvalidAttributeTypeException extends FeedSyndicationException
	{
		public String attribute;
		public String attributeType;

		public InvalidAttributeTypeException(String attribute, String attributeType)
		{
			this.attribute = attribute;
			this.attributeType = attributeType;
		}
	}

	public static class InvalidLinkAttributeTypeException extends FeedSyndicationException
	{
		public String attribute;

		public InvalidLinkAttributeTypeException(String attribute)
		{
			this.attribute= attribute;
		}
	}

	/**
	 * Records the parser's message along with the attribute whose value could not be read as a
	 * date.
	 */
	public static class UnparseableDateException extends FeedSyndicationException
	{
		public String message;
		public String attributeName;

		public UnparseableDateException(String message, String attributeName)
		{
			this.message= message;
			this.attributeName = attributeName;
		}
	}

	/**
	 * Thrown when a user column-map key is not one of the default feed column names.
	 */
	public static class InvalidColumnNameMapping extends FeedSyndicationException
	{
		public String columnName;

		public InvalidColumnNameMapping(String columnName)
		{
			this.columnName= columnName;
		}
	}

	/**
	 * Carries the mapped query column name that was not found; it is null when the mapping value
	 * itself was null.
	 */
	public static class ColumnDoesNotExistInQueryException extends FeedSyndicationException
	{
		public String columnName;

		public ColumnDoesNotExistInQueryException(String columnName)
		{
			this.columnName= columnName;
		}
	}
}
