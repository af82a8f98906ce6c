/*
 * Converts a list of ExchangeContact objects into query rows whose columns come from
 * ContactQueryMetaData. populate installs the metadata before it checks the list, so a null or
 * empty list still yields a zero-row table with column names. Each contact becomes one row. Plain
 * fields are copied as they are, fields read from the optional ContactOtherDetails fall back to
 * null, each of the three addresses becomes a Struct, the numeric mailing address type becomes a
 * word, and the last-modified date goes through CFPage.CreateODBCDateTime.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ContactAddress;
import coldfusion.exchange.ContactOtherDetails;
import coldfusion.exchange.ExchangeContact;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p><code>ContactQuery</code> is a data structure holding contacts as values that can be processed by <code>CFQUERY</code></p>
 */


public class ContactQuery extends QueryTable implements ContactConstants
{
  /**
   * Every element must be an ExchangeContact, or the cast throws ClassCastException. Rows are
   * added in list order, and slots 0 to 32 must match the metadata's column order.
   */
  public void populate(ArrayList resultArray) 
  {
      
      meta = new ContactQueryMetaData(); 
      col_count = meta.getColumnCount();
      col_names = meta.getColumnLabels();
      
      if( resultArray == null || resultArray.size() == 0 ) 
      {
        row_count = 0;
        return;
      }      
      
      // Reserves room for one row per contact before any row is added.
      ensureCapacity(resultArray.size());
            
      for (Iterator it = resultArray.iterator(); it.hasNext();) 
      {
        ExchangeContact ct = (ExchangeContact)it.next();
        
        // one slot per column
        Object[] colData = new Object[col_count];        
        // The details object may be null. Each column read from it below checks for that and
        // stores null instead.
        ContactOtherDetails detail = ct.getDetails();
        Struct homeAddress = null, businessAddress = null, otherAddress = null;
        ContactAddress addr = ct.getHomeAddress();
        String tmpStr = null;
        
        // An address Struct is built only when the contact has that address; otherwise its column
        // stays null. Inside a Struct every null part becomes "", so the keys street, city, state,
        // zip and country are always present, and the postal code is stored under "zip".
        if( addr != null )
        {
            homeAddress = new Struct();
            // tmpStr holds each getter's result inside the condition, so every getter is called
            // once and the value is tested and stored in one step.
            homeAddress.put("street", ( (tmpStr = addr.getStreet()) == null ? "" : tmpStr ) );
            homeAddress.put("city",  ( (tmpStr = addr.getCity()) == null ? "" : tmpStr ) );
            homeAddress.put("state",  ( (tmpStr = addr.getState()) == null ? "" : tmpStr ) );
            homeAddress.put("zip",  ( (tmpStr = addr.getPostalCode()) == null ? "" : tmpStr ) );
            homeAddress.put("country",  ( (tmpStr = addr.getCountry()) == null ? "" : tmpStr ) );
        }
        
        addr = ct.getBusinessAddress();
        if( addr != null )
        {
            businessAddress = new Struct();
            businessAddress.put("street", ( (tmpStr = addr.getStreet()) == null ? "" : tmpStr ) );
            businessAddress.put("city",  ( (tmpStr = addr.getCity()) == null ? "" : tmpStr ) );
            businessAddress.put("state",  ( (tmpStr = addr.getState()) == null ? "" : tmpStr ) );
            businessAddress.put("zip",  ( (tmpStr = addr.getPostalCode()) == null ? "" : tmpStr ) );
            businessAddress.put("country",  ( (tmpStr = addr.getCountry()) == null ? "" : tmpStr ) );
        }
        
        addr = ct.getOtherAddress();
        if( addr != null )
        {
            otherAddress = new Struct();
            otherAddress.put("street", ( (tmpStr = addr.getStreet()) == null ? "" : tmpStr ) );
            otherAddress.put("city",  ( (tmpStr = addr.getCity()) == null ? "" : tmpStr ) );
            otherAddress.put("state",  ( (tmpStr = addr.getState()) == null ? "" : tmpStr ) );
            otherAddress.put("zip",  ( (tmpStr = addr.getPostalCode()) == null ? "" : tmpStr ) );
            otherAddress.put("country",  ( (tmpStr = addr.getCountry()) == null ? "" : tmpStr ) );
        }
        
        colData[0] = ct.getFirstName();
        colData[1] = ct.getLastName();
        colData[2] = ct.getMiddleName();
        colData[3] = ct.getDislpayName();
        colData[4] = ct.getJobTitle();
        colData[5] = ct.getCompany();
        colData[6] = ct.getBusinessHomePage();
        
        colData[7] = ct.getEMail1();
        colData[8] = ct.getEMail2();
        colData[9] = ct.getEMail3();
        
        colData[10] = ct.getHomePhone();
        colData[11] = ct.getBusinessPhone();
        colData[12] = ct.getOtherPhone();
        colData[13] = ct.getMobilePhone();
        colData[14] = ct.getPager();
        // Slots 15 to 20 and slot 28 are read from the details object.
        colData[15] = detail == null ? null : detail.getOffice();
        colData[16] = detail == null ? null : detail.getProfession();
        colData[17] = detail == null ? null : detail.getManager();
        colData[18] = detail == null ? null : detail.getAssistant();
        colData[19] = detail == null ? null : detail.getNickname();
        colData[20] = detail == null ? null : detail.getPartner();
        colData[21] = homeAddress;
        colData[22] = businessAddress;
        colData[23] = otherAddress;
        colData[24] = ct.getHasAttachment();
        colData[25] = ct.getId();
        colData[26] = ct.getDescription();
        colData[27] = ct.getHtmlMessage();
        colData[28] = detail == null ? null : detail.getDepartment();
        colData[29] = ct.getBusinessFax();
        // The mailing address type maps 1 to HOME, 2 to BUSINESS and 3 to OTHER. A null type or
        // any other number leaves the column null; for example, 2 gives "BUSINESS" and 4 gives
        // null.
        Integer type = ct.getMailingAdressType();
        String mailingAddrType = null;
        
        if( type != null )
        {
            switch( type.intValue() )
            {
                case 1:
                    mailingAddrType = "HOME";
                    break;
                case 2:
                    mailingAddrType = "BUSINESS";
                    break;
                case 3:
                    mailingAddrType = "OTHER";
                    break;
                default:
                    break;
            }
        }
        
        colData[30] = mailingAddrType;
        colData[31] = ct.getCategories();
        
	   // A missing last-modified date stays null instead of being passed to CreateODBCDateTime.
	   if(ct.getLastModified() != null) {
           colData[32] = CFPage.CreateODBCDateTime(ct.getLastModified());
	   }else {
		colData[32] = null;
	   }
        
        addRow(colData); 
    }             
            
  } //populate()

}
