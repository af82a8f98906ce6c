package coldfusion.runtime;
import coldfusion.filter.FormScope;
import coldfusion.filter.FusionContext;
import coldfusion.filter.UrlScope;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.runtime.locale.CFLocaleCurrencyFormatException;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.runtime.locale.CFLocaleMgrException;
import coldfusion.runtime.locale.CFLocaleParseCurrencyException;
import coldfusion.security.UserUtils;
import coldfusion.sql.QueryTable;
import coldfusion.util.DateUtils;
import coldfusion.util.RuntimeWrapper;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class CFPage extends CfJspPage {

	public static class FormURLScopeOnlyException
		extends ExpressionException {}

	public static class FormParsingIOException extends ExpressionException
	{
		/**
		 * This holds the charset that was being applied when the form data failed to read.
		 */
		public String charset = null;

		public FormParsingIOException(String encoding, Throwable e) {	
			super(e);
			this.charset = encoding;
		}
	}

	public static class InvalidDateException extends ExpressionException
	{

		private static final long serialVersionUID = 1L;

		/**
		 * This holds the name of the date function that received the null date.
		 */
		public String name;
				InvalidDateException(String name) {
	    			super();
	    			this.name = name;
	    		}
	}

	/**
	 * Check if a {@link Variable} with complex key is defined.
	 * 
	 * <p>
	 * The key is first looked up in the map that the {@link Variable} resolves to.
	 * Any exception raised during this lookup is treated as "not found".
	 * 
	 * <p>
	 * If the key is not found that way, the split name (variable name and key) is
	 * resolved through the page context's symbol table.
	 *     
	 * @param var -{@link Variable} which needs to be looked up
	 * @param key - The key with the {@link Variable} is used 
	 * @param canonicalUnifiedName - The canonical name of the {@link Variable}
	 * @return boolean - true if the lookup was successful, false otherwise
	 */
	public final boolean isDefinedCanonicalVariableAndKey(Variable var, String key, String canonicalUnifiedName)
	{
		
		boolean result = false;
		
		try 
		{
			
			
			// Any failure here counts as "not found" and drops through to the symbol-table lookup.
			// That covers the variable being undefined and a value that Cast._Map cannot treat as
			// a map.
			result = Cast._Map(this._get(var)).containsKey(key);
		}
		catch (Exception e) {
			
		}
		
		if (!result) {
			
			// This is the second chance: the name and the key are resolved together as a split
			// name. Any non-null result counts as defined.
			Object o = super.pageContext.SymTab_resolveSplitName(new String[]{var.name,key});
			
			if (o != null)
				result = true;
		}
		return result;
	}

	public final boolean isDefinedCanonicalName(String canonicalUnifiedName) {
		try {
			return _get(canonicalUnifiedName) != null;
		} catch (UndefinedVariableException nogo) {
			return false;
		}
	}


	public final boolean IsUserInRole (Object role) {
		return UserUtils.isUserInRole(role);	
	}

	public final String GetUserRoles () {
		return UserUtils.getUserRoles();	
	}

	public final boolean IsUserLoggedIn () {
		// A user counts as logged in exactly when the authenticated user name is not the empty
		// string.
		return !"".equals(GetAuthUser()); 
	}

	public final boolean IsUserInAnyRole (String roleList) {
		return UserUtils.isUserInAnyRole(roleList);	
	}

	public final String GetAuthUser () {
		return UserUtils.getAuthUser(); 
	}
	
	public static boolean IsQuery (Object q) {
	    return QueryFunction.IsQuery (q);
	}
	  
	public final QueryTable QueryNew(String collist) {
		return QueryFunction.QueryNew(collist);
	}
	
	public final QueryTable QueryNew(String collist, String coltype) {
		return QueryFunction.QueryNew(collist, coltype);
	}

	public final QueryTable QueryNew(String collist, String coltype, Object rowData) {
		QueryTable result = null;
		// A null, empty or whitespace-only type list uses the untyped constructor. When rowData is
		// null the query is returned with no rows.
		if (coltype == null || coltype.trim().length() == 0)
			result = QueryFunction.QueryNew(collist);
		else
			result = QueryFunction.QueryNew(collist, coltype);
		if (rowData != null)
			QueryFunction.QueryAddRow(result, rowData);

		return result;
	}
	
	public final int QueryAddRow(Object query) {
		return QueryFunction.QueryAddRow(query);
	}

	public final int QueryAddColumn(Object query, String columnName, List elements) {
		return QueryFunction.QueryAddColumn(query,columnName,elements);
	}

	public final int QueryAddColumn(Object query, String columnName, String columnType, List elements) {
		return QueryFunction.QueryAddColumn(query,columnName,columnType,elements);
	}

	public final int QueryAddRow(Object query, Object obj) {
		if(obj instanceof String) {
			// A String count must be a plain integer, because Integer.parseInt throws
			// NumberFormatException on input such as "2.5". A Number is truncated by intValue, so
			// 2.9 adds 2 rows. Any other object is handed over as row data.
			int intValue = Integer.parseInt((String)obj);
			return QueryFunction.QueryAddRow(query, intValue);
		} else if(obj instanceof Number) {
			int intValue = ((Number)obj).intValue();
			return QueryFunction.QueryAddRow(query, intValue);
		}

		return QueryFunction.QueryAddRow(query, obj);
	}

	public final Struct QueryGetRow(Object query, int rowNum) {
		return QueryFunction.QueryGetRow(query, rowNum);
	}

	public final void QueryEach(Object query, UDFMethod callBackFunc) {
		QueryFunction.QueryEach(query, callBackFunc);
	}

	public final List QueryFilter(Object query, UDFMethod filterFunc) {
		return QueryFunction.QueryFilter(query, filterFunc);
	}

	public final Object QueryMap(Object query, UDFMethod mapFunc) {
		return QueryFunction.QueryMap(query, mapFunc, null);
	}

	public final Object QueryMap(Object query, UDFMethod mapFunc, Object resQuery) {
		return QueryFunction.QueryMap(query, mapFunc, resQuery);
	}

	public final Object QueryReduce(Object query, UDFMethod reduceFunc) {
	 return QueryFunction.QueryReduce(query, reduceFunc, null);
	}

	public final Object QueryReduce(Object query, UDFMethod reduceFunc, Object initialValue) {
		return QueryFunction.QueryReduce(query, reduceFunc, initialValue);
	}

	public final boolean QuerySort(Object query, UDFMethod sortFunc) {
		return QueryFunction.QuerySort(query, sortFunc);
	}
	
	public final boolean QuerySetCell(Object query,String column_name,Object value) {
		return QueryFunction.QuerySetCell(query, column_name, value);
	}
	
	public final boolean QuerySetCell(Object query,String column_name,Object value,int row_number) {
		return QueryFunction.QuerySetCell(query, column_name, value,row_number);
	}
	
	public final Struct QueryConvertForGrid(Object gridQuery,double pageNum,double pageSize) {
		return QueryFunction.QueryConvertForGrid(gridQuery, pageNum, pageSize);
	}

    /**
     * Set the character-encoding on the specified scope(form or url).
     * @param scope  FORM or URL
     * @param charset the character-encoding
     */
	public final void SetEncoding (String scope, String charset) {
		// Scope names match case-insensitively. If the FORM or URL scope is absent, the call does
		// nothing.
		if ("FORM".equalsIgnoreCase(scope)) {
			FormScope s = (FormScope) pageContext.findAttribute("FORM");
			if (s != null ) {
				try {
					FusionContext current = FusionContext.getCurrent();				
					// The FORM scope needs the current request and application for this call. An
					// IOException is rethrown with the requested charset attached.
					s.setEncoding (charset, current.request, current.application);
				} catch (IOException e) {
					throw new FormParsingIOException (charset, e);
				}
			}
		} else if ("URL".equalsIgnoreCase(scope)) {
			UrlScope s = (UrlScope) pageContext.findAttribute("URL");
			if (s != null) s.setEncoding (charset);
		} else {
			throw new FormURLScopeOnlyException();
		}
	}


    /**
     * Returns the character-encoding on the specified scope(form or url).
     * If the scope has no charset, the default charset is returned.
     * @param scope FORM or URL.
     * @return The charset on the scope
     * @throws FormURLScopeOnlyException throws exception for all other scopes
     */
	public final String GetEncoding (String scope) {		
		String charset = null;
	
		// Any scope other than FORM or URL throws before a charset is looked up.
		if ("FORM".equalsIgnoreCase(scope)) {
			FormScope s = (FormScope) pageContext.findAttribute("FORM");
			if (s != null) {
				charset = s.getEncoding();				
			}
		} else if ("URL".equalsIgnoreCase(scope)) {
			UrlScope s = (UrlScope) pageContext.findAttribute("URL");
			if (s != null) {
				charset = s.getEncoding();				
			}
		} else {
			throw new FormURLScopeOnlyException();
		}

		// A scope that is missing or has no encoding set reports the server default charset.
		if (charset == null) {
			charset= RuntimeServiceImpl.getDefaultCharset();			
		}
		
		return charset;
	}
    
    /**
     * Returns the character-encoding of the input on this request.
     * If URL or FORM scope has a charset, that's used first; otherwise 
     * the default charset is used. 
     * @return charset
     */
    private String getRequestCharset(){
    	// URL encoding takes precedence over FORM encoding. The default charset is used only when
    	// neither scope sets one.
    	UrlScope us=(UrlScope) pageContext.findAttribute("URL");
    	if (us!=null && us.getEncoding()!=null)
    		return us.getEncoding();
    	
    	FormScope fs=(FormScope) pageContext.findAttribute("FORM");
    	if (fs!=null && fs.getEncoding()!=null)
    		return fs.getEncoding();
    	
		return RuntimeServiceImpl.getDefaultCharset();
    }

	public static boolean IsSimpleValue (Object obj) {
		// Date counts as a simple value. Null and all collections return false.
		return obj instanceof Number || obj instanceof String ||
			   obj instanceof Character || obj instanceof Boolean 
               || obj instanceof Date;
        
	}

	public static OleDate CreateODBCDate (Date date) {
			  
		// The UTC subtype is kept so the result stays in UTC. Any other Date becomes a plain
		// OleDate.
		if (date instanceof UTCOleDateTime) return new UTCOleDate (date);
		else return new OleDate (date);
	}


  public final OleDateTime CreateDate(int y, int m, int d) {
	  
	  return DateUtils.createDate(y,m,d);
  }


  
    public static OleDateTime CreateODBCDateTime (Date date) {
    
		// A UTC value is returned as the same instance, not a copy. Other dates are wrapped in a
		// new OleDateTime.
		if (date instanceof UTCOleDateTime) return (UTCOleDateTime) date;
    	else return new OleDateTime (date);
    }

    public final OleDateTime CreateDateTime(int y, int mon, int d, 
                                                    int h, int min, int s) {
		return DateUtils.createDateTime(y, mon, d, h, min, s);
    }
    
    public final OleDateTime CreateDateTime(int y) {
    
        // Omitted parts default to month 1, day 1 and midnight. The shorter overloads below follow
        // the same rule.
        return DateUtils.createDateTime(y, 1, 1, 0, 0, 0);
    }
    public final OleDateTime CreateDateTime(int y, int mon) {

        return DateUtils.createDateTime(y, mon, 1, 0, 0, 0);
    }
    public final OleDateTime CreateDateTime(int y, int mon, int d) {

        return DateUtils.createDateTime(y, mon, d, 0, 0, 0);
    }
    public final OleDateTime CreateDateTime(int y, int mon, int d, 
                                                        int h) {

        return DateUtils.createDateTime(y, mon, d, h, 0, 0);
    }
    public final OleDateTime CreateDateTime(int y, int mon, int d, 
                                                    int h, int min) {

        return DateUtils.createDateTime(y, mon, d, h, min, 0);
    }
        

	public static OleTime CreateODBCTime (Date date) {
			  
		// This mirrors CreateODBCDate, so a UTC input yields a UTC time.
		if (date instanceof UTCOleDateTime) return new UTCOleTime (date);
		else return new OleTime (date);
	}

    public final OleDateTime CreateTime (int hour, int min, int sec) {

        return DateUtils.createTime(hour, min, sec);
    }

    public final double CreateTimeSpan (double days, double hour, 
										double min, double sec) {

		// Each unit is folded into the next larger one and the result is a fraction of days. For
		// example, 0 days, 6 hours, 0 min, 0 sec gives 6/24 = 0.25, and 1 day, 12 hours, 30 min
		// gives 12.5/24 + 1 ≈ 1.5208.
		double secs = sec / 60.0;
		min = min + secs;
		min = min / 60.0;
		hour = hour + min;
		hour = hour / 24.0;
		days = days + hour;
		return days;
    }

    public final OleDateTime Now () {

        return new OleDateTime(System.currentTimeMillis());
    }
    
    public final int DatePart (String datepart, Date date) {
      // A null date is rejected with the function name so the error can say which function
      // received it.
      if(date == null) {
        throw new InvalidDateException("DatePart");
      }      
      return DateUtils.getDatePart(datepart, date);
    }

    public final OleDateTime DateAdd(String datepart, 
											 String units, Date date)
		throws NumberFormatException {
      if(date == null) {
        throw new InvalidDateException("DateAdd");
      }
	  
      return DateUtils.addDate(datepart,units,date);
    }
    
    public final OleDateTime DateConvert(String conversionType, 
										 Date date) {
      if(date == null) {
        throw new InvalidDateException("DateConvert");
      }
	  
      return DateUtils.convertDate(conversionType,date);
    }
    
    /** Compiler Methods. These take the date as first argument and delegate
     *  to the corresponding date function.
     */
    public final int _datePart (Date date, String datepart) {

      return DatePart(datepart, date);
    }
    
    public final OleDateTime _dateAdd(Date date, String datepart, 
									  String units)
        throws NumberFormatException {

      return DateAdd(datepart, units, date);
    }
    
    public final OleDateTime _dateConvert(Date date, String conversionType) {

      return DateConvert(conversionType, date);
    }
    
    /**
     * The receiver date is passed as the second date argument and the date argument as the first,
     * so dateFrom ends up as date2 of DateDiff. Keep this order when changing either method,
     * because swapping them reverses which date the difference is measured from.
     */
    public final long _dateDiff(Date dateFrom, String datepart, Date date) {

      return DateDiff(datepart, date, dateFrom);
    }
    
    /** 'None-Date' Functions. These functions return various date related values
        strictly based on the DateTime object passed in. 
    */

    public final int DateCompare(Date date1, Date date2) {

        // Both dates must be non-null.
        if(date1 == null || date2 == null) {
          throw new InvalidDateException("DateCompare");
        }
        return DateUtils.compareDate(date1, date2);
	      
    }
    
    public final int DateCompare(Date date1, Date date2, String part)
	  throws IllegalDateArgumentException {

    	if(date1 == null || date2 == null) {
    		throw new InvalidDateException("DateCompare");
    	}
    	return DateUtils.compareDate(date1, date2, part);
    }
    
    public final long DateDiff(String datepart, Date date1, Date date2) 
	throws IllegalDateArgumentException {

    	if(date1 == null || date2 == null) {
    		throw new InvalidDateException("DateDiff");
    	}
    	return DateUtils.getDateDiff(datepart, date1, date2);
    }
    
    public final int Year(Date date) {      
    	return DateUtils.getYear(date);
    }
    
    public Date _setYear(Date date, int year) {      
    	return DateUtils.setYear(date, year);
    }
    
    public final int Quarter(Date date) {
    	return DateUtils.getQuarter(date);
    }
    
    public final int Month(Date date) {     
    	return DateUtils.getMonth(date);
    }
    
    public Date _setMonth(Date date, int month) {      
    	return DateUtils.setMonth(date, month);
    }
    
    public Date _setDay(Date date, int day) {      
    	return DateUtils.setDay(date, day);
    }
    
    public final int Week(Date date) {		
		return DateUtils.getWeekOfYear(date,null);
    }

    public final int Week(Date date, String mask) {		
		return DateUtils.getWeekOfYear(date,mask);
    }
    
    public final int Day(Date date) {
		return DateUtils.getDayOfMonth(date);	
    }
    
    public final int Hour(Date date) {
    	return DateUtils.getHour(date);
    }
    
    public Date _setHour(Date date, int hour) {      
    	return DateUtils.setHour(date, hour);
    }
    
    public final int Minute(Date date) {
    	return DateUtils.getMinute(date);
    }
    
    public Date _setMinute(Date date, int minute) {      
    	return DateUtils.setMinute(date, minute);
    }
    
    public final int Second(Date date) {    
    	return DateUtils.getSecond(date);
    }
    
    public Date _setSecond(Date date, int second) {      
    	return DateUtils.setSecond(date, second);
    }
    
    public final int DayOfWeek(Date date) {
    	return DateUtils.getDayOfWeek(date);
    }
    
    public final int FirstDayOfMonth(Date date) {
    	return DateUtils.getFirstDayOfMonth(date);
    }
    
    public final String DayOfWeekAsString(int dayofweek) {
    	return this.DayOfWeekAsString(dayofweek,null);
    }
    
    public final String DayOfWeekAsString(int dayofweek, String locale) {
		// A null locale means the page's current locale.
		if (locale == null) {
			locale = this.GetLocale();
		}
		return DateUtils.getDayOfWeekAsString(dayofweek, locale);
    }
    
    public final String MonthAsString(int month) {
    	return this.MonthAsString(month,null);
    }
    
    public final String MonthAsString(int month, String locale) {
		if (locale == null) {
			locale = this.GetLocale();
		}
    	return DateUtils.getMonthAsString(month,locale);
    }
    
    public final int DayOfYear(Date date) {	
		return DateUtils.getDayOfYear(date);
    }
    
    public final int DaysInMonth(Date date) {
    	return DateUtils.getDaysInMonth(date);		
    }
    
    public final int DaysInYear(Date date) {
    	return DateUtils.getDaysInYear(date);
    }

    public static boolean IsLeapYear (int year) {
    	return DateUtils.isLeapYear(year);
    }
    
    
    public static boolean IsNumeric (Object runtimeValue) {
    	return (internalIsNumeric(runtimeValue));
    }
    
    public static boolean IsNumericDate (Object runtimeValue) {
    	return (internalIsNumericDate(runtimeValue));
    }
    
    public static boolean IsDate(Object o) {
      return(DateUtils.isDate(o));
    }
  	
    public final double getNumericDate (String date) {
    	return DateUtils.getNumericDate(date);
    }
    
    public static Date ParseDateTime 
    	(String date) {
    	return DateUtils.parseDateTime(date);
    }
    
    public static Date ParseDateTime 
    	(String date,String format) {
    	return DateUtils.parseDateTime(date, format);
    }

    public final String DateFormat(Date date) {
      
      return(DateFormat(date,"dd-mmm-yy"));
    }
    
    public final String DateFormat(Date date, String mask) {
      
      // A null date formats as the empty string. The locale is fixed to English (US) regardless of
      // the page locale.
      if(date == null)
        return("");
      
      // always using English (US):
      return (LSDateFormat(date, mask, "English (US)"));
    }
    
    public final String TimeFormat(Date date) {
      
      return(TimeFormat(date, "hh:mm tt"));
    }
    
    public final String TimeFormat(Date date, String mask) {
      
        // always using English (US):
        return(LSTimeFormat(date, mask, "English (US)"));
    }
    
    public final String DateTimeFormat(Date date) {
      return(DateTimeFormat(date,"dd-MMM-yyyy HH:nn:ss"));
    }
    
    public final String DateTimeFormat(Date date, String mask) {
      return(LSDateTimeFormat(date, mask,"English (US)"));      
    }
    
    public final String DateTimeFormat(Date date, String mask, String timeZone) {
      return(LSDateTimeFormat(date, mask,"English (US)",timeZone)); 
    }

    public final String LSDateTimeFormat(Date date) {
      
      return(LSDateTimeFormat(date,"dd-MMM-yyyy HH:nn:ss"));
    }
    
    public final String LSDateTimeFormat(Date date, String mask) {
		
		return LSDateTimeFormat(date,mask,(String)null);
    }

    public final String LSDateTimeFormat(Date date, String mask, String locale) {
		return LSDateTimeFormat(date,mask,locale,null);
    }

    public final String LSDateTimeFormat(Date date, String mask, String locale,
										 String timeZone) {
      // A null date gives the empty string and a null locale uses the page locale. A null timeZone
      // is passed on unchanged.
      if(date == null)
        return("");
	  if(locale == null) {
	    locale = this.GetLocale();
	  }
      CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
	  return(DateUtils.formatDateTime(date,mask, cflocale, timeZone));
    }

    public final boolean LSIsDate (Object o) {
      
      return(LSIsDate(o, null));
    }
    
    public final boolean LSIsDate (Object o, String loc) {
      
      if (o instanceof Date)
        return true;
      
      if (o instanceof String) {
      	// Strings made only of digits are rejected before the locale parse, so a bare number never
      	// counts as a date here.
      	if (CFLocaleBase.isNumberOnly((String)o)) {
      		return(false);
      	}
      	
        try {        
          CFLocale cflocale = cfLocaleMgr.getCFLocale(loc!=null?loc:this.GetLocale());
          return(cflocale.IsDate((String)o));
        } catch (CFLocaleMgrException cme) {
          return false;
        }    
      }
      // Values that are neither a Date nor a String, null included, are never dates.
      return false;
    }
    
    
    /**
     * These are static, so every page shares the same locale manager and currency helpers.
     */
    private static CFLocaleMgr cfLocaleMgr;
    private static LSCurrencyFunctions currfuncs;
    
    public final String LSParseCurrency(String currency) {
      
      return LSParseCurrency (currency, null);
    }
    
    public final String LSParseCurrency(String currency, String loc) {
      // A null loc means the page's current locale object.
      Locale locale;
      if (loc != null) {
          CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
          locale = cflocale.GetJavaLocaleObj();
      }
      else {
          locale = this.GetLocaleObj();
      }
      
      try {
            // A format failure is wrapped in RuntimeWrapper so callers see an unchecked exception.
            String currStr = currfuncs.LSParseCurrency (locale, currency);
            return currStr;
      
      } catch (CFLocaleCurrencyFormatException ce) {
    	  throw new RuntimeWrapper(ce);
      } 
      
    } 
    
    public final String LSParseEuroCurrency(String currency) {
      return LSParseEuroCurrency (currency, null); 
    }
    
    public final String LSParseEuroCurrency(String currency, String loc) {
      
        Locale currLocale;
        
        if (loc != null) {
            CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
            currLocale = cflocale.GetJavaLocaleObj();
        } else {
            currLocale = this.GetLocaleObj();
        }
        
        // The key has the form language_country, for example "de_DE". When the country is in the
        // euro zone the parse uses the locale returned for it. Otherwise it falls back to the
        // one-argument form, which parses with the page locale rather than loc.
        String locString = currLocale.getLanguage() + "_" + currLocale.getCountry();
        Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
        
        if (eurolocale != null) {
            return currfuncs.LSParseCurrency(eurolocale,currency);
        }
        
        return LSParseCurrency(currency);
    } 
    
    public final boolean LSIsCurrency(String currency) {

      return LSIsCurrency (currency, null);
    } 
    
    public final boolean LSIsCurrency(String currency, String loc) {
      
        Locale locale;
        
        if (loc == null) {
            locale = this.GetLocaleObj();
        } else {
            CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
            locale = cflocale.GetJavaLocaleObj();
        }
        
        
        if(!currfuncs.IsCurrency(locale,currency)) {
            String locString = locale.getLanguage() + "_" + locale.getCountry();
            Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
            
            // This retries with the euro-zone locale only when the original check failed and that
            // locale differs from the one already tried. An equal locale would just repeat the
            // same failing check.
            if (eurolocale != null && !eurolocale.equals(locale)) { //dont parse if same locale
                return currfuncs.IsCurrency(eurolocale, currency);
            }
            return false;
        }
        
        return true;
    }
    
   
    public static OleDateTime internal_LSParseDateTime(String date, Locale locale) {
      return DateUtils.parseDateTime(date, locale);
    }
    
    public final OleDateTime LSParseDateTime (String date) {
      
     return LSParseDateTime (date, (String)null);
    }
     
    public final OleDateTime LSParseDateTime (String date, String loc) {
      return LSParseDateTime(date, loc, null);
    }
    
    public final OleDateTime LSParseDateTime (String date, String loc, String format) {
      try {
          
          // A null loc falls back to the page locale.
          CFLocale cflocale = cfLocaleMgr.getCFLocale(loc!=null?loc:this.GetLocale()); 
          
          // Without a mask the locale's own parsing rules apply. Both checked exceptions below are
          // wrapped in RuntimeWrapper.
          if (format != null)
          {
            return (cflocale.ParseDateTime(date, format));
          }
          
          return (cflocale.ParseDateTime(date));
          
      } catch (CFLocaleBase.InvalidDateTimeException ie) {
    	  throw new RuntimeWrapper(ie);
      } catch (CFLocaleMgrException ce) {
    	  throw new RuntimeWrapper(ce);
      }
    }
    
    public final String LSCurrencyFormat(Object num, String type, String loc) {
          
        try {
            // The lookup runs first so an unknown locale name fails before any formatting. The
            // number is converted with formattableDouble.
            Locale locale = cfLocaleMgr.getCFLocale(loc).GetJavaLocaleObj();//check is locale settings are there or not
            String stringCurrency = currfuncs.LSCurrencyFormat(locale,formattableDouble(num),type);
            return stringCurrency;
            
        } catch (CFLocaleParseCurrencyException ce) {
    	  throw new RuntimeWrapper(ce);
        }
    }
    
    public final String LSCurrencyFormat(Object num, String type) {
        
        try {
            String stringCurrency = currfuncs.LSCurrencyFormat(this.GetLocaleObj(),formattableDouble(num),type);
            return stringCurrency;
            
        } catch (CFLocaleParseCurrencyException ce) {
    	  throw new RuntimeWrapper(ce);
        }
    }
    
    public final String LSCurrencyFormat(Object num) {
     
      return (LSCurrencyFormat(num, "local"));
      
    }
    
    public final String LSEuroCurrencyFormat(Object num) {
        
     return LSEuroCurrencyFormat(num,"Local");
    }
    
    public final String LSEuroCurrencyFormat(Object num, String type) {
    
        return LSEuroCurrencyFormat(num, type, null);
    }
    
    public final String LSEuroCurrencyFormat(Object num, String type,
                                    String loc) {
        Locale locale;
        if (loc != null) {
            CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
            locale = cflocale.GetJavaLocaleObj();
        } else {
            locale = this.GetLocaleObj();
        }
        
        // This uses the same language_country lookup as LSParseEuroCurrency. A euro-zone locale
        // formats with its own conventions, and any other locale falls back to the page-locale
        // two-argument form.
        String locString = locale.getLanguage() + "_" + locale.getCountry();
        Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
        
        if (eurolocale != null) {
            return currfuncs.LSCurrencyFormat(eurolocale,formattableDouble(num),type);
        }
        return LSCurrencyFormat(num,type);
    }
    
    public final String LSDateFormat(Object date) {
      
        CFLocale cflocale = cfLocaleMgr.getCFLocale(this.GetLocale()); 
        return(DateUtils.formatDate(date, cflocale));
    }
    
    public final String LSDateFormat(Object date, String mask) {
     return (LSDateFormat(date, mask,null));
    }
    
    
    public final String LSDateFormat(Object date, String mask, String loc) {

        CFLocale cflocale = cfLocaleMgr.getCFLocale(loc!=null?loc:this.GetLocale());
        return(DateUtils.formatDate(date, cflocale, mask));
    }
    
    public final String LSTimeFormat(Object date) {
    	
        CFLocale cflocale = cfLocaleMgr.getCFLocale(this.GetLocale()); 
      return(DateUtils.formatTime(date, cflocale));
    }
    
    public final String LSTimeFormat(Object date, String mask) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(this.GetLocale());
      return(DateUtils.formatTime(date,mask, cflocale));
    }
    
    public final String LSTimeFormat(Object date, String mask, String loc) {
      CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
      
      return(DateUtils.formatTime(date,mask,cflocale));
    }
     }
