/*
 * Converts Exchange data between the ColdFusion model objects (contacts, tasks, messages,
 * appointments, folders, addresses, availability, conversations) and the EWS managed API objects,
 * and builds EWS search filters from the CF filter-info objects. The write direction
 * (createServer* and the setNonNullValues overloads) copies only the CF fields that are non-null
 * onto a new or existing server item. Nothing is saved here, so the caller still has to save or
 * update the item. The read direction (createCF*) reads server properties one at a time and
 * swallows each property's exception, so a property that was not loaded leaves only its CF field
 * unset. Each createSearchFilter overload adds one sub-filter per non-null criterion to a
 * SearchFilterCollection, setting Or explicitly where alternatives are wanted. Appointment times
 * pass through normalizeDate, local2utc on write and in search bounds and utc2local on read, so
 * both directions must stay paired.
 */
package coldfusion.exchange.webservice;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ContactAddress;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.ContactOtherDetails;
import coldfusion.exchange.EffectiveRights;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeContact;
import coldfusion.exchange.ExchangeFolder;
import coldfusion.exchange.ExchangeFolderExtendedInfo;
import coldfusion.exchange.ExchangeMailMeeting;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.FolderFilterInfo;
import coldfusion.exchange.FolderPermissionInfo;
import coldfusion.exchange.ManagedFolderInfo;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.RecurrenceInfo;
import coldfusion.exchange.TaskFilterInfo;
import coldfusion.exchange.UserIdInfo;
import coldfusion.exchange.webdav.Utils;
import coldfusion.util.DateUtils;
import coldfusion.util.RB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.Header;
import javax.mail.MessagingException;

import microsoft.exchange.webservices.data.Appointment;
import microsoft.exchange.webservices.data.AppointmentSchema;
import microsoft.exchange.webservices.data.AppointmentType;
import microsoft.exchange.webservices.data.ArgumentException;
import microsoft.exchange.webservices.data.ArgumentOutOfRangeException;
import microsoft.exchange.webservices.data.Attendee;
import microsoft.exchange.webservices.data.AttendeeCollection;
import microsoft.exchange.webservices.data.ComparisonMode;
import microsoft.exchange.webservices.data.ConflictType;
import microsoft.exchange.webservices.data.Contact;
import microsoft.exchange.webservices.data.ContactSchema;
import microsoft.exchange.webservices.data.ContainmentMode;
import microsoft.exchange.webservices.data.Conversation;
import microsoft.exchange.webservices.data.ConversationFlagStatus;
import microsoft.exchange.webservices.data.ConversationId;
import microsoft.exchange.webservices.data.DayOfTheWeek;
import microsoft.exchange.webservices.data.DayOfTheWeekIndex;
import microsoft.exchange.webservices.data.EmailAddressCollection;
import microsoft.exchange.webservices.data.EmailAddressDictionary;
import microsoft.exchange.webservices.data.EmailAddressKey;
import microsoft.exchange.webservices.data.EmailMessage;
import microsoft.exchange.webservices.data.EmailMessageSchema;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.ExtendedProperty;
import microsoft.exchange.webservices.data.ExtendedPropertyCollection;
import microsoft.exchange.webservices.data.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.Folder;
import microsoft.exchange.webservices.data.FolderId;
import microsoft.exchange.webservices.data.FolderPermission;
import microsoft.exchange.webservices.data.FolderPermissionCollection;
import microsoft.exchange.webservices.data.FolderPermissionLevel;
import microsoft.exchange.webservices.data.FolderPermissionReadAccess;
import microsoft.exchange.webservices.data.FolderSchema;
import microsoft.exchange.webservices.data.FreeBusyViewType;
import microsoft.exchange.webservices.data.GetUserAvailabilityResults;
import microsoft.exchange.webservices.data.Importance;
import microsoft.exchange.webservices.data.Item;
import microsoft.exchange.webservices.data.ItemId;
import microsoft.exchange.webservices.data.ItemIdCollection;
import microsoft.exchange.webservices.data.ItemSchema;
import microsoft.exchange.webservices.data.LegacyFreeBusyStatus;
import microsoft.exchange.webservices.data.LogicalOperator;
import microsoft.exchange.webservices.data.MailboxType;
import microsoft.exchange.webservices.data.ManagedFolderInformation;
import microsoft.exchange.webservices.data.MapiPropertyType;
import microsoft.exchange.webservices.data.MeetingCancellation;
import microsoft.exchange.webservices.data.MeetingMessage;
import microsoft.exchange.webservices.data.MeetingMessageSchema;
import microsoft.exchange.webservices.data.MeetingRequest;
import microsoft.exchange.webservices.data.MeetingResponse;
import microsoft.exchange.webservices.data.MeetingResponseType;
import microsoft.exchange.webservices.data.MessageBody;
import microsoft.exchange.webservices.data.Month;
import microsoft.exchange.webservices.data.OutParam;
import microsoft.exchange.webservices.data.PermissionScope;
import microsoft.exchange.webservices.data.PhoneNumberDictionary;
import microsoft.exchange.webservices.data.PhoneNumberKey;
import microsoft.exchange.webservices.data.PhysicalAddressDictionary;
import microsoft.exchange.webservices.data.PhysicalAddressEntry;
import microsoft.exchange.webservices.data.PhysicalAddressIndex;
import microsoft.exchange.webservices.data.PhysicalAddressKey;
import microsoft.exchange.webservices.data.PropertyDefinition;
import microsoft.exchange.webservices.data.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.Recurrence;
import microsoft.exchange.webservices.data.SearchFilter;
import microsoft.exchange.webservices.data.SearchFilter.ContainsSubstring;
import microsoft.exchange.webservices.data.SearchFilter.IsEqualTo;
import microsoft.exchange.webservices.data.SearchFilter.IsGreaterThanOrEqualTo;
import microsoft.exchange.webservices.data.SearchFilter.IsLessThanOrEqualTo;
import microsoft.exchange.webservices.data.SearchFilter.IsNotEqualTo;
import microsoft.exchange.webservices.data.SearchFilter.Not;
import microsoft.exchange.webservices.data.SearchFilter.SearchFilterCollection;
import microsoft.exchange.webservices.data.Sensitivity;
import microsoft.exchange.webservices.data.ServiceLocalException;
import microsoft.exchange.webservices.data.ServiceResponseCollection;
import microsoft.exchange.webservices.data.ServiceResponseException;
import microsoft.exchange.webservices.data.StandardUser;
import microsoft.exchange.webservices.data.StringList;
import microsoft.exchange.webservices.data.SuggestionQuality;
import microsoft.exchange.webservices.data.Task;
import microsoft.exchange.webservices.data.TaskSchema;
import microsoft.exchange.webservices.data.TaskStatus;
import microsoft.exchange.webservices.data.TimeSpan;
import microsoft.exchange.webservices.data.TimeZoneDefinition;
import microsoft.exchange.webservices.data.UniqueBody;
import microsoft.exchange.webservices.data.UserId;
import microsoft.exchange.webservices.data.WellKnownFolderName;

import org.apache.commons.io.IOUtils;

/**
 *
 * A utility class to convert Exchange Web Service data to CF data and vice versa
 *
 */
public class EWSUtils {

  /**
   * Shared immutable definition of an extended Boolean appointment property, built from the
   * property-set GUID and numeric id exactly as given. createSearchFilter(AppointmentFilterInfo)
   * uses it to filter on the recurring-series flag. Because it is static final and the class holds
   * no other state, it is shared by every call.
   */
  private static final ExtendedPropertyDefinition isRecurringProperty = new ExtendedPropertyDefinition(UUID.fromString("00062002-0000-0000-C000-000000000046"), 33315, MapiPropertyType.Boolean);
  /**
   * Integer extended appointment property built from the same property set. The appointment filter
   * matches it by exact equality against the requested duration value.
   */
  private static final ExtendedPropertyDefinition durationProperty    = new ExtendedPropertyDefinition(UUID.fromString("00062002-0000-0000-C000-000000000046"), 33299, MapiPropertyType.Integer);

  /**
   * Wraps the service in an unsaved Contact and fills it through setNonNullValues. CF fields that
   * are null are left at the server object's defaults.
   */
  public static Contact createServerContact(ExchangeService service, ExchangeContact contact) throws Exception {
    Contact newContact = new Contact(service);
    setNonNullValues(newContact, contact);
    return newContact;
  }

  /**
   * Converts Exchange Web Service contact to CF Contact
   *
   * @param contact
   * @return
   * @throws EWSOperationException
   */
  public static ExchangeContact createCFContact(Contact contact) throws EWSOperationException {
    // Every getter below sits in its own try block. A ServiceLocalException from one property, for
    // example when it was not in the loaded property set, skips only that field and conversion
    // goes on with the rest. The result is a partially filled contact instead of a failure.
    ExchangeContact ct = new ExchangeContact();
    try {
      ct.setLastName(contact.getSurname());
    }
    catch (ServiceLocalException e) {
    }
    try {
      ct.setTimeReceived(contact.getDateTimeReceived());
    }
    catch (ServiceLocalException e) {
    }
    try {
      // The contact's FileAs value becomes the CF display name. On write, setNonNullValues stores
      // the display name into both FileAs and Subject, so the round trip uses FileAs.
      ct.setDislpayName(contact.getFileAs());
    }
    catch (ServiceLocalException e) {
    }
    try {
      ct.setLocation(contact.getOfficeLocation());
    }
    catch (ServiceLocalException e) {
    }
    try {
      ct.setFirstName(contact.getGivenName());
    }
    catch (ServiceLocalException e) {
    }
    try {
      // A phone number is copied only when its key is present in the dictionary, so absent keys
      // leave the CF field null instead of setting it to an empty value. If reading the dictionary
      // itself fails, all six phone fields stay unset.
      PhoneNumberDictionary phoneNumbers = contact.getPhoneNumbers();
      if (phoneNumbers.contains(PhoneNumberKey.BusinessFax)) {
        ct.setBusinessFax(phoneNumbers.getPhoneNumber(PhoneNumberKey.BusinessFax));
      }
      if (phoneNumbers.contains(PhoneNumberKey.BusinessPhone)) {
        ct.setBusinessPhone(phoneNumbers.getPhoneNumber(PhoneNumberKey.BusinessPhone));
      }
      if (phoneNumbers.contains(PhoneNumberKey.HomePhone)) {
        ct.setHomePhone(phoneNumbers.getPhoneNumber(PhoneNumberKey.HomePhone));
      }
      if (phoneNumbers.contains(PhoneNumberKey.MobilePhone)) {
        ct.setMobilePhone(phoneNumbers.getPhoneNumber(PhoneNumberKey.MobilePhone));
      }
      if (phoneNumbers.contains(PhoneNumberKey.OtherTelephone)) {
        ct.setOtherPhone(phoneNumbers.getPhoneNumber(PhoneNumberKey.OtherTelephone));
      }
      if (phoneNumbers.contains(PhoneNumberKey.Pager)) {
        ct.setPager(phoneNumbers.getPhoneNumber(PhoneNumberKey.Pager));
      }
    }
    catch (ServiceLocalException e) {
    }
    
    // These start as null so that if reading the dictionary throws, the entries stay null and
    // createContactAddress turns each into a null CF address.
    PhysicalAddressEntry businessAddress = null;
    PhysicalAddressEntry homeAddress = null;
    PhysicalAddressEntry otherAddress = null;
    try {
      PhysicalAddressDictionary physicalAddresses = contact.getPhysicalAddresses();
      businessAddress = physicalAddresses.getPhysicalAddress(PhysicalAddressKey.Business);
      homeAddress = physicalAddresses.getPhysicalAddress(PhysicalAddressKey.Home);
      otherAddress = physicalAddresses.getPhysicalAddress(PhysicalAddressKey.Other);
    }
    catch (ServiceLocalException e) {
    }
    // The three conversions run outside the try, so the CF contact's addresses are assigned on
    // every call, possibly to null when the entry is missing or the lookup failed.
    ct.setBusinessAddress(createContactAddress(businessAddress));
    ct.setHomeAddress(createContactAddress(homeAddress));
    ct.setOtherAddress(createContactAddress(otherAddress));
    try {
      OutParam<Object> propertyValue = new OutParam<Object>();
      // tryGetProperty reports absence by returning false instead of throwing. The codes written
      // are Home 1, Business 2 and Other 3, the same numbering that createSearchFilter and
      // setNonNullValues read. Any other index leaves the mailing type unset, and the broad catch
      // also covers a failed cast.
      if (contact.tryGetProperty(ContactSchema.PostalAddressIndex, propertyValue)) {
        PhysicalAddressIndex postalAddressIndex = (PhysicalAddressIndex) propertyValue.getParam();
        switch (postalAddressIndex) {
          case Business:
            ct.setMailingAdressType(2);
            break;
          case Home:
            ct.setMailingAdressType(1);
            break;
          case Other:
            ct.setMailingAdressType(3);
            break;
        }
      }
    }
    catch (Exception e) {
    }
    try {
      ct.setMiddleName(contact.getMiddleName());
    }
    catch (ServiceLocalException e) {
    }
    try {
      ct.setJobTitle(contact.getJobTitle());
    }
    catch (ServiceLocalException e) {
    }
    try {
      ct.setId(contact.getId().getUniqueId());
    }
    catch (ServiceLocalException e) {
    }
    try {
      ct.setCompany(contact.getCompanyName());
    }
    catch (ServiceLocalException e) {
    }
    try {
      ct.setBusinessHomePage(contact.getBusinessHomePage());
    }
    catch (ServiceLocalException e) {
    }
    try {
      ct.setLastModified(contact.getLastModifiedTime());
    }
    catch (ServiceLocalException e) {
    }
    try {
      // Categories are joined with bare commas and no spaces, so the list Work, VIP becomes
      // "Work,VIP". A null or empty list leaves the CF categories null.
      StringList categories = contact.getCategories();
      if (null != categories && categories.getSize() > 0) {
        Iterator<String> iterator = categories.iterator();
        StringBuilder builder = new StringBuilder();
        while (iterator.hasNext()) {
          String category = iterator.next();
          builder.append(category);
          if (iterator.hasNext()) {
            builder.append(",");
          }
        }
        ct.setCategories(builder.toString());
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      ct.setHasAttachment(contact.getHasAttachments());
    }
    catch (ServiceLocalException e) {
    }
    try {
      // The plain text of the body is stored as both the message and the description, so the two
      // fields always start out equal after reading.
      String textBody = MessageBody.getStringFromMessageBody(contact.getBody());
      ct.setMessage(textBody);
      ct.setDescription(textBody);
      // The HTML body is taken from the first loaded extended property, cast to bytes and decoded
      // with the platform default charset. A missing value leaves the HTML message unset, and a
      // cast failure is swallowed by the Exception catch along with any body read error.
      ExtendedPropertyCollection extendedProperties = contact.getExtendedProperties();
      if (extendedProperties.getCount() > 0) {
        Object bodyVal = extendedProperties.getPropertyAtIndex(0).getValue();
        if (null != bodyVal) {
          byte[] value = (byte[]) bodyVal;
          String htmlBody = new String(value);
          ct.setHtmlMessage(htmlBody);
        }
      }
    }
    catch (Exception e) {
    }
    // The detail fields are read through their own per-property guards, so a failure there never
    // blocks the email addresses below.
    ContactOtherDetails details = createDetails(contact);
    ct.setDetails(details);
    try {
      // Only the address part of each slot is kept, so display names stored with the contact's
      // email entries are dropped. Slots that are absent leave EMail1 to EMail3 null.
      EmailAddressDictionary emailAddresses = contact.getEmailAddresses();
      if (emailAddresses.contains(EmailAddressKey.EmailAddress1)) {
        ct.setEMail1(emailAddresses.getEmailAddress(EmailAddressKey.EmailAddress1).getAddress());
      }
      if (emailAddresses.contains(EmailAddressKey.EmailAddress2)) {
        ct.setEMail2(emailAddresses.getEmailAddress(EmailAddressKey.EmailAddress2).getAddress());
      }
      if (emailAddresses.contains(EmailAddressKey.EmailAddress3)) {
        ct.setEMail3(emailAddresses.getEmailAddress(EmailAddressKey.EmailAddress3).getAddress());
      }
    }
    catch (ServiceLocalException e) {
    }

    return ct;
  }

  /**
   * Creates the Contact Details from server contact object
   *
   * @param contact
   * @return
   */
  private static ContactOtherDetails createDetails(Contact contact) {
    // Each optional detail is read in its own try, following the same
    // skip-on-ServiceLocalException pattern as createCFContact. The office location is read here
    // as well, so it appears both as the contact's location and as the detail office. SpouseName
    // maps to partner.
    ContactOtherDetails details = new ContactOtherDetails();
    try {
      details.setAssistant(contact.getAssistantName());
    }
    catch (ServiceLocalException e) {
    }
    try {
      details.setDepartment(contact.getDepartment());
    }
    catch (ServiceLocalException e) {
    }
    try {
      details.setManager(contact.getManager());
    }
    catch (ServiceLocalException e) {
    }
    try {
      details.setNickname(contact.getNickName());
    }
    catch (ServiceLocalException e) {
    }
    try {
      details.setOffice(contact.getOfficeLocation());
    }
    catch (ServiceLocalException e) {
    }
    try {
      details.setPartner(contact.getSpouseName());
    }
    catch (ServiceLocalException e) {
    }
    try {
      details.setProfession(contact.getProfession());
    }
    catch (ServiceLocalException e) {
    }
    return details;
  }

  /**
   * Creates the contact Address from server physical address
   *
   * @param physicalAddress
   * @return
   */
  private static ContactAddress createContactAddress(PhysicalAddressEntry physicalAddress) {
    // A null input gives a null output, so callers can pass a dictionary entry that is missing or
    // was never read without checking it first.
    if (null == physicalAddress) {
      return null;
    }
    ContactAddress address = new ContactAddress();
    // The five fields share one try, so the first getter that throws leaves that field and every
    // later one unset while keeping those already copied.
    try {
      address.setStreet(physicalAddress.getStreet());
      address.setCity(physicalAddress.getCity());
      address.setState(physicalAddress.getState());
      address.setCountry(physicalAddress.getCountryOrRegion());
      address.setPostalCode(physicalAddress.getPostalCode());
    }
    catch (Exception e) {
    }
    return address;
  }

  /**
   * Uses the ContactFilterInfo to create search filter that can be passed to
   * server to get the search results matching the filter
   * 
   * @param filter
   * @return
   * @throws Exception
   */
  public static SearchFilter createSearchFilter(ContactFilterInfo filter) throws Exception {
    // Each non-null criterion adds one sub-filter, and text criteria become case-insensitive
    // substring matches through createComponentFilter. A filter with every field null returns an
    // empty collection.
    SearchFilterCollection filterCollection = new SearchFilterCollection();
    String value = filter.getFirstName();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, ContactSchema.GivenName));
    }
    value = filter.getMiddleName();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, ContactSchema.MiddleName));
    }
    value = filter.getLastName();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, ContactSchema.Surname));
    }
    value = filter.getDislpayName();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, ContactSchema.FileAs));
    }
    value = filter.getBusinessFax();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, ContactSchema.BusinessFax));
    }

    // Uses the same numeric codes as the read side: 1 Home, 2 Business, 3 Other, matched by
    // equality on the postal address index. Any other number adds no criterion.
    Integer mailingAdressType = filter.getMailingAdressType();
    if (null != mailingAdressType) {
      switch (mailingAdressType) {
        case 1:
          filterCollection.add(createComponentFilter(PhysicalAddressIndex.Home));
          break;
        case 2:
          filterCollection.add(createComponentFilter(PhysicalAddressIndex.Business));
          break;
        case 3:
          filterCollection.add(createComponentFilter(PhysicalAddressIndex.Other));
          break;
      }
    }
    value = filter.getJobTitle();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, ContactSchema.JobTitle));
    }
    value = filter.getCompany();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, ContactSchema.CompanyName));
    }
    value = filter.getBusinessHomePage();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, ContactSchema.BusinessHomePage));
    }
    // Each of EMail1 to EMail3 builds an Or across all three email slots, so an EMail1 value of
    // "bob" also matches a contact whose "bob" address sits in slot 2 or 3.
    value = filter.getEMail1();
    if (null != value) {
      filterCollection.add(createEMailFilter(value));
    }
    value = filter.getEMail2();
    if (null != value) {
      filterCollection.add(createEMailFilter(value));
    }
    value = filter.getEMail3();
    if (null != value) {
      filterCollection.add(createEMailFilter(value));
    }
    // Each address part given becomes a separate substring criterion on the matching business,
    // home or other address property. A null address object, or null parts inside it, adds
    // nothing.
    ContactAddress businessAddress = filter.getBusinessAddress();
    if (null != businessAddress) {
      value = businessAddress.getCity();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.BusinessAddressCity));
      }
      value = businessAddress.getCountry();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.BusinessAddressCountryOrRegion));
      }
      value = businessAddress.getPostalCode();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.BusinessAddressPostalCode));
      }
      value = businessAddress.getState();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.BusinessAddressState));
      }
      value = businessAddress.getStreet();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.BusinessAddressStreet));
      }
    }
    ContactAddress homeAddress = filter.getHomeAddress();
    if (null != homeAddress) {
      value = homeAddress.getCity();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.HomeAddressCity));
      }
      value = homeAddress.getCountry();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.HomeAddressCountryOrRegion));
      }
      value = homeAddress.getPostalCode();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.HomeAddressPostalCode));
      }
      value = homeAddress.getState();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.HomeAddressState));
      }
      value = homeAddress.getStreet();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.HomeAddressStreet));
      }
    }
    ContactAddress otherAddress = filter.getOtherAddress();
    if (null != otherAddress) {
      value = otherAddress.getCity();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.OtherAddressCity));
      }
      value = otherAddress.getCountry();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.OtherAddressCountryOrRegion));
      }
      value = otherAddress.getPostalCode();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.OtherAddressPostalCode));
      }
      value = otherAddress.getState();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.OtherAddressState));
      }
      value = otherAddress.getStreet();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.OtherAddressStreet));
      }
    }
    value = filter.getHomePhone();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, ContactSchema.HomePhone));
    }
    value = filter.getBusinessPhone();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, ContactSchema.BusinessPhone));
    }
    value = filter.getMobilePhone();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, ContactSchema.MobilePhone));
    }
    value = filter.getOtherPhone();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, ContactSchema.OtherTelephone));
    }
    value = filter.getPager();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, ContactSchema.Pager));
    }
    // The generic phone number is an Or across home, business, mobile and other phones only, so
    // fax and pager numbers are not searched by it.
    value = filter.getPhoneNumber();
    if (null != value) {
      SearchFilterCollection phoneNumberFilter = new SearchFilterCollection();
      phoneNumberFilter.setLogicalOperator(LogicalOperator.Or);
      phoneNumberFilter.add(createComponentFilter(value, ContactSchema.HomePhone));
      phoneNumberFilter.add(createComponentFilter(value, ContactSchema.BusinessPhone));
      phoneNumberFilter.add(createComponentFilter(value, ContactSchema.MobilePhone));
      phoneNumberFilter.add(createComponentFilter(value, ContactSchema.OtherTelephone));
      filterCollection.add(phoneNumberFilter);
    }
    // Categories are matched exactly, one equality filter per non-blank entry, not by substring
    // like most text criteria.
    String categories = filter.getCategories();
    if (null != categories) {
      filterCollection.add(createCategoryFilter(categories));
    }
    value = filter.getMessage();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, ContactSchema.Body));
    }
    ContactOtherDetails details = filter.getDetails();
    if (null != details) {
      value = details.getAssistant();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.AssistantName));
      }
      value = details.getDepartment();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.Department));
      }
      value = details.getManager();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.Manager));
      }
      value = details.getNickname();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.NickName));
      }
      value = details.getOffice();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.OfficeLocation));
      }
      value = details.getPartner();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.SpouseName));
      }
      value = details.getProfession();
      if (null != value) {
        filterCollection.add(createComponentFilter(value, ContactSchema.Profession));
      }
    }
    // The two last-modified bounds are inclusive, and either can be given alone for an open range.
    Date date = filter.getFromLastModifiedDate();
    if (null != date) {
      IsGreaterThanOrEqualTo dateFilter = new IsGreaterThanOrEqualTo();
      dateFilter.setPropertyDefinition(ContactSchema.LastModifiedTime);
      dateFilter.setValue(date);
      filterCollection.add(dateFilter);
    }
    date = filter.getToLastModifiedDate();
    if (null != date) {
      IsLessThanOrEqualTo dateFilter = new IsLessThanOrEqualTo();
      dateFilter.setPropertyDefinition(ContactSchema.LastModifiedTime);
      dateFilter.setValue(date);
      filterCollection.add(dateFilter);
    }
    return filterCollection;
  }

  /**
   * Returns the filter for given address
   * 
   * @param value
   * @return
   */
  private static SearchFilter createComponentFilter(PhysicalAddressIndex value) {
    // Matches the postal address index exactly. Used for the mailing address type codes 1 to 3.
    IsEqualTo componentFilter = new IsEqualTo();
    componentFilter.setPropertyDefinition(ContactSchema.PostalAddressIndex);
    componentFilter.setValue(value);
    return componentFilter;
  }

  /**
   * Creates the search filter collection to search contacts with given eMail
   * address
   * 
   * @param value
   * @return
   */
  private static SearchFilter createEMailFilter(String value) {
    // Combines the three email slots with Or so that a single address value matches whichever slot
    // holds it.
    SearchFilterCollection emailFilter = new SearchFilterCollection();
    emailFilter.setLogicalOperator(LogicalOperator.Or);
    emailFilter.add(createComponentFilter(value, ContactSchema.EmailAddress1));
    emailFilter.add(createComponentFilter(value, ContactSchema.EmailAddress2));
    emailFilter.add(createComponentFilter(value, ContactSchema.EmailAddress3));
    return emailFilter;
  }

  /**
   * Creates the filter collection to get partially matching values with given
   * value
   * 
   * @param propertyDefinition
   * @param value
   * @return
   */
  private static SearchFilter createComponentFilter(String value, PropertyDefinitionBase propertyDefinition) {
    // Builds the default text criterion: a case-insensitive substring match on the given property.
    // For example, "smi" matches "Smith".
    ContainsSubstring componentFilter = new ContainsSubstring();
    componentFilter.setPropertyDefinition(propertyDefinition);
    componentFilter.setValue(value);
    componentFilter.setComparisonMode(ComparisonMode.IgnoreCase);
    componentFilter.setContainmentMode(ContainmentMode.Substring);
    return componentFilter;
  }

  /**
   * Writes only the CF fields that are non-null, so on an existing server contact a null leaves
   * the server value unchanged, while an empty string is written and replaces it. The order
   * matters only for the body, where later sources overwrite earlier ones.
   */
  public static void setNonNullValues(Contact serverContact, ExchangeContact cfContact) throws Exception {
    String value = null;
    if ((value = cfContact.getFirstName()) != null) {
      serverContact.setGivenName(value);
    }
    if ((value = cfContact.getMiddleName()) != null) {
      serverContact.setMiddleName(value);
    }
    if ((value = cfContact.getLastName()) != null) {
      serverContact.setSurname(value);
    }
    // The display name is written to both FileAs and Subject. createCFContact reads FileAs back as
    // the display name.
    if ((value = cfContact.getDislpayName()) != null) {
      serverContact.setFileAs(value);
      serverContact.setSubject(value);
    }
    if ((value = cfContact.getJobTitle()) != null) {
      serverContact.setJobTitle(value);
    }
    if ((value = cfContact.getCompany()) != null) {
      serverContact.setCompanyName(value);
    }
    if ((value = cfContact.getBusinessHomePage()) != null) {
      serverContact.setBusinessHomePage(value);
    }
    if ((value = cfContact.getEMail1()) != null) {
      // Each EMail slot is replaced in the contact's address dictionary by an EWS EmailAddress
      // built from the CF string.
      serverContact.getEmailAddresses().setEmailAddress(EmailAddressKey.EmailAddress1, new microsoft.exchange.webservices.data.EmailAddress(value));
    }
    if ((value = cfContact.getEMail2()) != null) {
      serverContact.getEmailAddresses().setEmailAddress(EmailAddressKey.EmailAddress2, new microsoft.exchange.webservices.data.EmailAddress(value));
    }
    if ((value = cfContact.getEMail3()) != null) {
      serverContact.getEmailAddresses().setEmailAddress(EmailAddressKey.EmailAddress3, new microsoft.exchange.webservices.data.EmailAddress(value));
    }
    if ((value = cfContact.getBusinessFax()) != null) {
      serverContact.getPhoneNumbers().setPhoneNumber(PhoneNumberKey.BusinessFax, value);
    }
    // Maps the CF codes 1, 2 and 3 to Home, Business and Other, the inverse of createCFContact.
    // Any other code leaves the server postal address index unchanged.
    if (cfContact.getMailingAdressType() != null) {
      Integer mailingAdressType = cfContact.getMailingAdressType();
      switch (mailingAdressType) {
        case 1:
          serverContact.setPostalAddressIndex(PhysicalAddressIndex.Home);
          break;
        case 2:
          serverContact.setPostalAddressIndex(PhysicalAddressIndex.Business);
          break;
        case 3:
          serverContact.setPostalAddressIndex(PhysicalAddressIndex.Other);
          break;
      }
    }
    if (cfContact.getBusinessAddress() != null) {
      // An existing server entry is reused so that address parts missing from the CF address keep
      // their server values, and a fresh entry is created only when none exists. The entry is then
      // put back into the dictionary under the same key.
      PhysicalAddressEntry businessAddress = serverContact.getPhysicalAddresses().getPhysicalAddress(PhysicalAddressKey.Business);
      if (null == businessAddress) {
        businessAddress = new PhysicalAddressEntry();
      }
      setNonNullValues(businessAddress, cfContact.getBusinessAddress());
      serverContact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Business, businessAddress);
    }
    if (cfContact.getHomeAddress() != null) {
      PhysicalAddressEntry homeAddress = serverContact.getPhysicalAddresses().getPhysicalAddress(PhysicalAddressKey.Home);
      if (null == homeAddress) {
        homeAddress = new PhysicalAddressEntry();
      }
      setNonNullValues(homeAddress, cfContact.getHomeAddress());
      serverContact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Home, homeAddress);
    }
    if (cfContact.getOtherAddress() != null) {
      PhysicalAddressEntry otherAddress = serverContact.getPhysicalAddresses().getPhysicalAddress(PhysicalAddressKey.Other);
      if (null == otherAddress) {
        otherAddress = new PhysicalAddressEntry();
      }
      setNonNullValues(otherAddress, cfContact.getOtherAddress());
      serverContact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Other, otherAddress);
    }
    if ((value = cfContact.getBusinessPhone()) != null) {
      serverContact.getPhoneNumbers().setPhoneNumber(PhoneNumberKey.BusinessPhone, value);
    }
    if ((value = cfContact.getHomePhone()) != null) {
      serverContact.getPhoneNumbers().setPhoneNumber(PhoneNumberKey.HomePhone, value);
    }
    if ((value = cfContact.getMobilePhone()) != null) {
      serverContact.getPhoneNumbers().setPhoneNumber(PhoneNumberKey.MobilePhone, value);
    }
    if ((value = cfContact.getPager()) != null) {
      serverContact.getPhoneNumbers().setPhoneNumber(PhoneNumberKey.Pager, value);
    }
    if ((value = cfContact.getOtherPhone()) != null) {
      serverContact.getPhoneNumbers().setPhoneNumber(PhoneNumberKey.OtherTelephone, value);
    }
    if ((value = cfContact.getCategories()) != null) {
      setCategories(serverContact, value);
    }

    // Description, message and HTML message each replace the body in that order, so when several
    // are set the last non-null one wins: HTML message over message over description. All three
    // are wrapped with getMessageBodyFromText.
    if ((value = cfContact.getDescription()) != null) {
      serverContact.setBody(MessageBody.getMessageBodyFromText(value));
    }
    if ((value = cfContact.getMessage()) != null) {
      serverContact.setBody(MessageBody.getMessageBodyFromText(value));
    }
    if ((value = cfContact.getHtmlMessage()) != null) {
      serverContact.setBody(MessageBody.getMessageBodyFromText(value));
    }

    // Each detail field is written only when non-null. The mapping is the inverse of
    // createDetails, including partner to SpouseName.
    if (cfContact.getDetails() != null) {
      ContactOtherDetails details = cfContact.getDetails();
      if ((value = details.getDepartment()) != null) {
        serverContact.setDepartment(value);
      }
      if ((value = details.getAssistant()) != null) {
        serverContact.setAssistantName(value);
      }
      if ((value = details.getManager()) != null) {
        serverContact.setManager(value);
      }
      if ((value = details.getNickname()) != null) {
        serverContact.setNickName(value);
      }
      if ((value = details.getOffice()) != null) {
        serverContact.setOfficeLocation(value);
      }
      if ((value = details.getPartner()) != null) {
        serverContact.setSpouseName(value);
      }
      if ((value = details.getProfession()) != null) {
        serverContact.setProfession(value);
      }
    }
  }

  /**
   * Set the categories to the item
   * 
   * @param item Item
   * @param value String
   * @throws Exception Exception
   */
  private static void setCategories(Item item, String value) throws Exception {
    // The string is split with Utils.splitString, null or blank pieces are dropped and the others
    // are added as the splitter returned them. If nothing is left, the item's existing categories
    // are not touched. For example, "a,,b" yields the two entries a and b.
    StringList list = new StringList();
    String[] splits = Utils.splitString(value);
    for (String split : splits) {
      if (null == split || split.trim().length() == 0) {
        // ignore the null or empty string
      } else {
        list.add(split);
      }
    }
    if (list.getSize() > 0) {
      item.setCategories(list);
    }
  }

  /**
   * Copies only the non-null parts of the CF address into the server entry, so parts left null
   * keep whatever the entry already had.
   */
  private static void setNonNullValues(PhysicalAddressEntry physicalAddress, ContactAddress contactAddress) throws Exception {
    String value = null;
    if ((value = contactAddress.getCity()) != null) {
      physicalAddress.setCity(value);
    }
    if ((value = contactAddress.getCountry()) != null) {
      physicalAddress.setCountryOrRegion(value);
    }
    if ((value = contactAddress.getPostalCode()) != null) {
      physicalAddress.setPostalCode(value);
    }
    if ((value = contactAddress.getState()) != null) {
      physicalAddress.setState(value);
    }
    if ((value = contactAddress.getStreet()) != null) {
      physicalAddress.setStreet(value);
    }
  }

  /**
   * Builds an unsaved Task and fills it through setNonNullValues. The connection is needed for the
   * server's decimal separator.
   */
  public static Task createServerTask(ExchangeConnection connection, ExchangeService service, ExchangeTask task) throws Exception {
    Task newTask = new Task(service);
    setNonNullValues(connection, newTask, task);
    return newTask;
  }

  /**
   * First normalizes the CF task in place through setTaskCompleteStatus, which changes its status,
   * percent, completion date and reminder flag. The reads below therefore see the normalized
   * values. The returned list names server properties that must be cleared after everything else
   * has been written.
   */
  public static void setNonNullValues(ExchangeConnection connection, Task newTask, ExchangeTask task) throws Exception {
    List<String> propertiesToRemove = setTaskCompleteStatus(task);

    Date tmpDate;
    if ((tmpDate = task.getDateCompleted()) != null) {
      newTask.setCompleteDate(tmpDate);
    }
    String value;
    // Status strings are compared without regard to case. A null status becomes NotStarted, and an
    // unrecognized string leaves the server status as it was.
    if ((value = task.getStatus()) != null) {
      if (value.equalsIgnoreCase("Not_Started")) {
        newTask.setStatus(TaskStatus.NotStarted);
      } else if (value.equalsIgnoreCase("In_Progress")) {
        newTask.setStatus(TaskStatus.InProgress);
      } else if (value.equalsIgnoreCase("Completed")) {
        newTask.setStatus(TaskStatus.Completed);
      } else if (value.equalsIgnoreCase("Waiting")) {
        newTask.setStatus(TaskStatus.WaitingOnOthers);
      } else if (value.equalsIgnoreCase("Deferred")) {
        newTask.setStatus(TaskStatus.Deferred);
      }
    } else {
      newTask.setStatus(TaskStatus.NotStarted);
    }
    // A null percent is sent as 0, while -1 skips writing the percent. The value is formatted as a
    // float string and its dot is replaced by the server's decimal separator. For example, 50
    // becomes "50.0", and then "50,0" when the separator is a comma.
    float percentComplete;
    if (task.getPercentComplete() != null) {
      percentComplete = task.getPercentComplete();
    } else {
      percentComplete = 0.00f;
    }
    if (percentComplete != -1) {
      String percentStr = String.valueOf(percentComplete);
      char decimalSeperator = connection.getExchangeServerDecimalSeperator();
      if (decimalSeperator != '.') {
        percentStr = percentStr.replace('.', decimalSeperator);
      }
      newTask.setPercentComplete(percentStr);
    }
    // Null actual work and null total work are sent as 0 instead of being left unset, so an update
    // with these fields null resets them on the server.
    if (task.getActualWork() != null) {
      newTask.setActualWork(task.getActualWork());
    } else {
      newTask.setActualWork(0);
    }

    if ((value = task.getSubject()) != null) {
      newTask.setSubject(value);
    }

    if ((value = task.getMessage()) != null) {
      newTask.setBody(MessageBody.getMessageBodyFromText(value));
    }
    if ((value = task.getBillingInfo()) != null) {
      newTask.setBillingInformation(value);
    }
    // Companies are split and filtered the same way as categories. Blank pieces are dropped, and
    // if nothing is left the server value is kept.
    if ((value = task.getCompanies()) != null) {
      StringList list = new StringList();
      String[] splits = Utils.splitString(value);
      for (String split : splits) {
        if (null == split || split.trim().length() == 0) {
          // ignore the null or empty string
        } else {
          list.add(split);
        }
      }
      if (list.getSize() > 0) {
        newTask.setCompanies(list);
      }
    }
    if ((value = task.getMileage()) != null) {
      newTask.setMileage(value);
    }
    if ((value = task.getTeamTask()) != null) {
      // Task is READ ONLY property for EWS
    }
    if ((value = task.getCategories()) != null) {
      setCategories(newTask, value);
    }
    if (task.getTotalWork() != null) {
      newTask.setTotalWork(task.getTotalWork());
    } else {
      newTask.setTotalWork(0);
    }
    if ((tmpDate = task.getDueDate()) != null) {
      newTask.setDueDate(tmpDate);
    }
    // Setting a reminder date also turns the reminder on. An explicit IsReminderSet value written
    // further down overrides this.
    if ((tmpDate = task.getReminderDate()) != null) {
      newTask.setReminderDueBy(tmpDate);
      newTask.setIsReminderSet(true);
    }
    if ((tmpDate = task.getStartDate()) != null) {
      newTask.setStartDate(tmpDate);
    }
    Boolean tmpBool;
    if ((tmpBool = task.getIsRecurring()) != null) {
      // this is READ ONLY property so won't set here
    }
    // A true task-complete value forces Completed, overriding the status mapped above.
    if ((tmpBool = task.getTaskComplete()) != null && tmpBool) {
      newTask.setStatus(TaskStatus.Completed);
    }
    // Priority 0, 1 and 2 map to Low, Normal and High. Any other number becomes Normal, and a null
    // priority leaves the importance unchanged.
    if (null != task.getPriority()) {
      switch (task.getPriority()) {
        case 0:
          newTask.setImportance(Importance.Low);
          break;
        case 1:
          newTask.setImportance(Importance.Normal);
          break;
        case 2:
          newTask.setImportance(Importance.High);
          break;
        default:
          newTask.setImportance(Importance.Normal);
      }
    }
    // Written after the reminder date, so an explicit false wins over the true set when a reminder
    // date is present.
    if ((tmpBool = task.getIsReminderSet()) != null) {
      newTask.setIsReminderSet(tmpBool);
    }
    // Runs last so that clearing the completion date overrides the value set from the CF task
    // above whenever normalization listed datecompleted for removal.
    for (String property : propertiesToRemove) {
      if ("datecompleted".equals(property)) {
        newTask.setCompleteDate(null);
      }
    }
  }

  /**
   * Set task complete status and percent value as per task flag settings.
   * 
   * @param task ExchangeTask
   * @return the names of the properties to clear on the server task
   */
  private static List<String> setTaskCompleteStatus(ExchangeTask task) {
    // Reconciles status, percent and completion date on the CF task before it is written.
    // percentComplete starts at -1, meaning no value, and is written back only if a branch sets
    // it. Examples: status 0 with percent 40 becomes status 1 with the date removed; percent 120
    // becomes status 2 with 100; status 0 with no percent but a completion date becomes status 2
    // with 100 and keeps the date.
    int status = ExchangeTask.statusStringToInt(task.getStatus());
    float percentComplete = -1;
    Date dateCompleted = task.getDateCompleted();

    List<String> propertiesToRemove = new ArrayList<String>();

    // status values: 0 not started, 1 in progress, 2 completed
    if (status == 2) {
      // task flag is complete, set status to complete and percent to 100.
      percentComplete = 100.0f;
      // The completed branch forces 100 percent and adds datecompleted to the removal list when a
      // completion date is present.
      task.setPercentComplete(percentComplete);
      if (dateCompleted != null) {
        propertiesToRemove.add("datecompleted");
      }
    } else if (status == 0 || status == 2) {
      // task flag is not started - derive the status from the percent complete
      if (task.getPercentComplete() != null) {
        percentComplete = task.getPercentComplete();
        // Once a percent is supplied, the completion date is dropped and listed for removal, and
        // the status is derived from the percent alone.
        propertiesToRemove.add("datecompleted");
        dateCompleted = null;

        if (percentComplete >= 100) {
          status = 2;
          percentComplete = 100.0f;
        } else if (percentComplete == 0) {
          status = 0;
        } else if (status == 0 || status == 2) {
          status = 1;
        }
      } else if (dateCompleted != null) {
        status = 2;
        percentComplete = 100.0f;
      }
    } else {
      // any other status has no completion date
      if (percentComplete == 100.0f) {
        percentComplete = 0.00f;
      }
      dateCompleted = null;
      propertiesToRemove.add("datecompleted");
    }
    if (percentComplete != -1) {
      task.setPercentComplete(percentComplete);
    }
    // The possibly changed integer status is turned back into the CF status string, which
    // setNonNullValues then maps to the EWS enum.
    if (status != -1) {
      task.setStatus(ExchangeTask.statusIntToString(String.valueOf(status)));
    }
    task.setDateCompleted(dateCompleted);
    // A task that keeps a completion date has its reminder turned off on the CF object, which
    // setNonNullValues then sends to the server.
    if (dateCompleted != null) {
      if (task.getIsReminderSet() != null && task.getIsReminderSet()) {
        task.setIsReminderSet(Boolean.valueOf(false));
      }
    }
    return propertiesToRemove;
  }

  /**
   * Reads each task property under its own guard, skipping any that raise ServiceLocalException.
   * The connection supplies the server decimal separator needed to parse the percent.
   */
  public static ExchangeTask createCFTask(ExchangeConnection connection, Task task) {
    ExchangeTask cfTask = new ExchangeTask();
    try {
      // Maps the EWS status to the same strings setNonNullValues accepts, so statuses round-trip.
      // Any other enum value becomes "Invalid".
      TaskStatus status = task.getStatus();
      switch (status) {
        case NotStarted:
          cfTask.setStatus("Not_Started");
          break;
        case Completed:
          cfTask.setStatus("Completed");
          break;
        case Deferred:
          cfTask.setStatus("Deferred");
          break;
        case InProgress:
          cfTask.setStatus("In_Progress");
          break;
        case WaitingOnOthers:
          cfTask.setStatus("Waiting");
          break;
        default:
          cfTask.setStatus("Invalid");
          break;
      }
    }
    catch (ServiceLocalException e) {
    }

    try {
      cfTask.setStartDate(task.getStartDate());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfTask.setDueDate(task.getDueDate());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfTask.setReminderDate(task.getReminderDueBy());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfTask.setDateCompleted(task.getCompleteDate());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfTask.setMileage(task.getMileage());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfTask.setTimeReceived(task.getDateTimeReceived());
    }
    catch (ServiceLocalException e) {
    }
    // Companies are joined with commas. Unlike categories on contacts, a null list here gives an
    // empty string rather than leaving the field null.
    try {
      StringList companies = task.getCompanies();
      StringBuilder builder = new StringBuilder();
      if (null != companies) {
        int size = companies.getSize();
        for (int i = 0; i < size; i++) {
          if (i != 0)
            builder.append(",");
          builder.append(companies.getString(i));
        }
      }
      cfTask.setCompanies(builder.toString());
    }
    catch (ServiceLocalException e) {
    }

    try {
      cfTask.setBillingInfo(task.getBillingInformation());
    }
    catch (ServiceLocalException e) {
    }
    // The server percent is read as text, its decimal separator is swapped back to a dot and the
    // result is parsed. Values from 0 to 1 are treated as fractions and scaled. For example, "0,5"
    // becomes 0.5 and then 50, while 1 becomes 100 and 0 stays 0.
    try {
      String percent = String.valueOf(task.getPercentComplete());
      char decimalSeperator = connection.getExchangeServerDecimalSeperator();
      if (decimalSeperator != '.') {
        percent = percent.replace(decimalSeperator, '.');
      }
      float percentComplete = Float.parseFloat(percent);
      if (percentComplete >= 0 && percentComplete <= 1) {
        percentComplete *= 100;
      }
      cfTask.setPercentComplete(percentComplete);
    }
    catch (ServiceLocalException e) {
    }
    try {
      StringList categories = task.getCategories();
      StringBuilder builder = new StringBuilder();
      if (null != categories) {
        int size = categories.getSize();
        for (int i = 0; i < size; i++) {
          if (i != 0)
            builder.append(",");
          builder.append(categories.getString(i));
        }
      }
      cfTask.setCategories(builder.toString());
    }
    catch (ServiceLocalException e) {
    }
    try {
      Boolean isTeamTask = task.getIsTeamTask();
      if (null != isTeamTask) {
        cfTask.setTeamTask(Boolean.toString(isTeamTask));
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfTask.setActualWork(task.getActualWork());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfTask.setTotalWork(task.getTotalWork());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfTask.setTaskComplete(task.getIsComplete());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfTask.setIsRecurring(task.getIsRecurring());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfTask.setIsReminderSet(task.getIsReminderSet());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfTask.setId(task.getId().getUniqueId());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfTask.setSubject(task.getSubject());
    }
    catch (ServiceLocalException e) {
    }
    // A text body fills only the message. An HTML body fills both the HTML message and the message
    // with the same string. The broad catch also covers a null body.
    try {
      MessageBody body = task.getBody();
      switch (body.getBodyType()) {
        case Text:
          cfTask.setMessage(MessageBody.getStringFromMessageBody(body));
          break;
        case HTML:
          cfTask.setHtmlMessage(MessageBody.getStringFromMessageBody(body));
          cfTask.setMessage(MessageBody.getStringFromMessageBody(body));
          break;
      }
    }
    catch (Exception e) {
    }
    // The inverse of the write side: High, Normal and Low become 2, 1 and 0. Any other enum value
    // becomes -1, and a null importance leaves the priority unset.
    try {
      Importance importance = task.getImportance();
      if (null != importance) {
        switch (importance) {
          case High:
            cfTask.setPriority(2);
            break;
          case Low:
            cfTask.setPriority(0);
            break;
          case Normal:
            cfTask.setPriority(1);
            break;
          default:
            cfTask.setPriority(-1);
        }
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfTask.setHasAttachment(task.getHasAttachments());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfTask.setLastModified(task.getLastModifiedTime());
    }
    catch (ServiceLocalException e) {
    }
    return cfTask;
  }

  /**
   * Create the search filter what can be passed to exchange server to get
   * matching Task
   * 
   * @param filter TaskFilterInfo
   * @return
   */
  public static SearchFilter createSearchFilter(TaskFilterInfo filter) {
    // Each non-null task criterion adds one sub-filter. Dates become inclusive bounds, and numbers
    // and status become equality filters. An all-null filter returns an empty collection.
    SearchFilterCollection filterCollection = new SearchFilterCollection();

    Date fromDateCompleted = filter.getFromDateCompleted();
    if (null != fromDateCompleted) {
      filterCollection.add(createGreaterThanEqFilter(fromDateCompleted, TaskSchema.CompleteDate));
    }
    Date toDateCompleted = filter.getToDateCompleted();
    if (null != toDateCompleted) {
      filterCollection.add(createLessThanEqFilter(toDateCompleted, TaskSchema.CompleteDate));
    }
    Date fromDueDate = filter.getFromDueDate();
    if (null != fromDueDate) {
      filterCollection.add(createGreaterThanEqFilter(fromDueDate, TaskSchema.DueDate));
    }
    Date toDueDate = filter.getToDueDate();
    if (null != toDueDate) {
      filterCollection.add(createLessThanEqFilter(toDueDate, TaskSchema.DueDate));
    }
    // The reminder range uses an extended SystemTime property built from the given GUID and id.
    // When either bound is present, an extra IsReminderSet equals true criterion is added once, so
    // tasks without a reminder do not match.
    boolean isRemainderSet = false;
    Date fromRemainderDate = filter.getFromReminderDate();
    if (null != fromRemainderDate) {
      PropertyDefinitionBase reminderDateProperty = new ExtendedPropertyDefinition(UUID.fromString("00062008-0000-0000-C000-000000000046"), 34050, MapiPropertyType.SystemTime);
      filterCollection.add(createGreaterThanEqFilter(fromRemainderDate, reminderDateProperty));
      isRemainderSet = true;
    }
    Date toReminderDate = filter.getToReminderDate();
    if (null != toReminderDate) {
      PropertyDefinitionBase reminderDateProperty = new ExtendedPropertyDefinition(UUID.fromString("00062008-0000-0000-C000-000000000046"), 34050, MapiPropertyType.SystemTime);
      filterCollection.add(createLessThanEqFilter(toReminderDate, reminderDateProperty));
      isRemainderSet = true;
    }
    if (isRemainderSet) {
      filterCollection.add(createComponentFilter(isRemainderSet, TaskSchema.IsReminderSet));
    }
    Date fromStartDate = filter.getFromStartDate();
    if (null != fromStartDate) {
      filterCollection.add(createGreaterThanEqFilter(fromStartDate, TaskSchema.StartDate));
    }
    Date toStartDate = filter.getToStartDate();
    if (null != toStartDate) {
      filterCollection.add(createLessThanEqFilter(toStartDate, TaskSchema.StartDate));
    }
    // Actual work and total work are matched by exact integer equality, not by range.
    Integer actualWork = filter.getActualWork();
    if (null != actualWork) {
      filterCollection.add(createComponentFilter(actualWork, TaskSchema.ActualWork));
    }
    String value = filter.getBillingInfo();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, TaskSchema.BillingInformation));
    }
    value = filter.getCompanies();
    if (null != value) {
      filterCollection.add(createCompaniesFilter(value));
    }
    value = filter.getMileage();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, TaskSchema.Mileage));
    }
    // The percent is matched as a case-insensitive substring of its decimal string form, not as a
    // number.
    Integer percentComplete = filter.getPercentComplete();
    if (null != percentComplete) {
      filterCollection.add(createComponentFilter(String.valueOf(percentComplete), TaskSchema.PercentComplete));
    }
    // Uses the same case-insensitive status strings as setNonNullValues. An unrecognized string
    // adds no criterion.
    value = filter.getStatus();
    if (null != value) {
      if (value.equalsIgnoreCase("Not_Started")) {
        filterCollection.add(createComponentFilter(TaskStatus.NotStarted));
      } else if (value.equalsIgnoreCase("In_Progress")) {
        filterCollection.add(createComponentFilter(TaskStatus.InProgress));
      } else if (value.equalsIgnoreCase("Completed")) {
        filterCollection.add(createComponentFilter(TaskStatus.Completed));
      } else if (value.equalsIgnoreCase("Waiting")) {
        filterCollection.add(createComponentFilter(TaskStatus.WaitingOnOthers));
      } else if (value.equalsIgnoreCase("Deferred")) {
        filterCollection.add(createComponentFilter(TaskStatus.Deferred));
      }
    }
    Integer totalWork = filter.getTotalWork();
    if (null != totalWork) {
      filterCollection.add(createComponentFilter(totalWork, TaskSchema.TotalWork));
    }
    value = filter.getSubject();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, TaskSchema.Subject));
    }
    value = filter.getMessage();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, TaskSchema.Body));
    }
    // Priority 0, 1 and 2 select Low, Normal and High. Unlike the write side, any other number
    // adds no criterion instead of defaulting to Normal.
    Integer priority = filter.getPriority();
    if (null != priority) {
      switch (priority) {
        case 0:
          filterCollection.add(createComponentFilter(Importance.Low));
          break;
        case 1:
          filterCollection.add(createComponentFilter(Importance.Normal));
          break;
        case 2:
          filterCollection.add(createComponentFilter(Importance.High));
          break;
      }
    }
    Date fromLastModifiedDate = filter.getFromLastModifiedDate();
    if (null != fromLastModifiedDate) {
      filterCollection.add(createGreaterThanEqFilter(fromLastModifiedDate, TaskSchema.LastModifiedTime));
    }
    Date toLastModifiedDate = filter.getToLastModifiedDate();
    if (null != toLastModifiedDate) {
      filterCollection.add(createLessThanEqFilter(toLastModifiedDate, TaskSchema.LastModifiedTime));
    }
    String categories = filter.getCategories();
    if (null != categories) {
      filterCollection.add(createCategoryFilter(categories));
    }
    return filterCollection;
  }

  /**
   * Builds one exact-equality filter per non-blank trimmed company name. The filters are combined
   * with the collection's default operator, since no operator is set.
   */
  private static SearchFilter createCompaniesFilter(String companies) {
    SearchFilterCollection collection = new SearchFilterCollection();
    String[] splits = Utils.splitString(companies);
    for (String category : splits) {
      if (category.trim().length() > 0) {
        IsEqualTo filter = new IsEqualTo();
        filter.setPropertyDefinition(TaskSchema.Companies);
        filter.setValue(category.trim());
        collection.add(filter);
      }
    }
    return collection;
  }

  /**
   * Same shape as the companies filter, but on the item Categories property. Shared by the
   * contact, task and appointment searches.
   */
  private static SearchFilter createCategoryFilter(String categories) {
    SearchFilterCollection collection = new SearchFilterCollection();
    String[] splits = Utils.splitString(categories);
    for (String category : splits) {
      if (category.trim().length() > 0) {
        IsEqualTo filter = new IsEqualTo();
        filter.setPropertyDefinition(ItemSchema.Categories);
        filter.setValue(category.trim());
        collection.add(filter);
      }
    }
    return collection;
  }

  /**
   * Builds one case-insensitive substring filter per non-blank trimmed entry of the comma list on
   * the given property. Used for the to, cc and bcc recipient criteria.
   */
  private static SearchFilter createListFilter(PropertyDefinitionBase propDef, String commaSeparatedValues) {
    SearchFilterCollection collection = new SearchFilterCollection();
    String[] splits = Utils.splitString(commaSeparatedValues);
    for (String split : splits) {
      if (split.trim().length() > 0) {
        ContainsSubstring filter = new ContainsSubstring();
        filter.setPropertyDefinition(propDef);
        filter.setValue(split.trim());
        filter.setComparisonMode(ComparisonMode.IgnoreCase);
        filter.setContainmentMode(ContainmentMode.Substring);
        collection.add(filter);
      }
    }
    return collection;
  }

  /**
   * Matches the task status enum exactly.
   */
  private static SearchFilter createComponentFilter(TaskStatus value) {
    IsEqualTo componentFilter = new IsEqualTo();
    componentFilter.setPropertyDefinition(TaskSchema.Status);
    componentFilter.setValue(value);
    return componentFilter;
  }

  /**
   * Exact equality on an integer property. Used for actual work, total work and the appointment
   * duration.
   */
  private static SearchFilter createComponentFilter(Integer value, PropertyDefinitionBase propertyDef) {
    IsEqualTo componentFilter = new IsEqualTo();
    componentFilter.setPropertyDefinition(propertyDef);
    componentFilter.setValue(value);
    return componentFilter;
  }

  /**
   * Exact equality on a Boolean property, such as reminder set, attachments, read or all-day.
   */
  private static SearchFilter createComponentFilter(boolean value, PropertyDefinitionBase propDefinition) {
    IsEqualTo componentFilter = new IsEqualTo();
    componentFilter.setPropertyDefinition(propDefinition);
    componentFilter.setValue(value);
    return componentFilter;
  }

  /**
   * Inclusive upper bound for a date property. Its pair below gives the inclusive lower bound.
   */
  private static SearchFilter createLessThanEqFilter(Date date, PropertyDefinitionBase propDefinition) {
    IsLessThanOrEqualTo lessThanEqFilter = new IsLessThanOrEqualTo();
    lessThanEqFilter.setPropertyDefinition(propDefinition);
    lessThanEqFilter.setValue(date);
    return lessThanEqFilter;
  }

  private static SearchFilter createGreaterThanEqFilter(Date date, PropertyDefinitionBase propDefinition) {
    IsGreaterThanOrEqualTo greaterThanEqFilter = new IsGreaterThanOrEqualTo();
    greaterThanEqFilter.setPropertyDefinition(propDefinition);
    greaterThanEqFilter.setValue(date);
    return greaterThanEqFilter;
  }

  /**
   * Integer versions of the bounds, used by the folder count criteria.
   */
  private static SearchFilter createLessThanEqFilter(int intValue, PropertyDefinition propDefinition) {
    IsLessThanOrEqualTo lessThanEqFilter = new IsLessThanOrEqualTo();
    lessThanEqFilter.setPropertyDefinition(propDefinition);
    lessThanEqFilter.setValue(intValue);
    return lessThanEqFilter;
  }

  private static SearchFilter createGreaterThanEqFilter(int intValue, PropertyDefinition propDefinition) {
    IsGreaterThanOrEqualTo greaterThanEqFilter = new IsGreaterThanOrEqualTo();
    greaterThanEqFilter.setPropertyDefinition(propDefinition);
    greaterThanEqFilter.setValue(intValue);
    return greaterThanEqFilter;
  }

  /**
   * Builds an unsaved EmailMessage and copies the CF fields that are non-null. Sending or saving
   * is left to the code that receives it.
   */
  public static EmailMessage createServerMessage(ExchangeService service, ExchangeMessage msg) throws Exception {
    EmailMessage message = new EmailMessage(service);
    setNonNullValues(message, msg);
    return message;
  }

  /**
   * From, subject, body, sensitivity, read state and importance are written only when non-null.
   * Recipient strings are split on commas, and each piece is added to the existing recipient
   * collection, so on an existing message the addresses are appended rather than replaced.
   */
  public static void setNonNullValues(EmailMessage serverMessage, ExchangeMessage cfMessage) throws Exception {
    String value;
    if (null != (value = cfMessage.getFromId())) {
      serverMessage.setFrom(new microsoft.exchange.webservices.data.EmailAddress(value));
    }
    if (null != (value = cfMessage.getCc())) {
      EmailAddressCollection ccRecipients = serverMessage.getCcRecipients();
      String[] splits = value.split(",");
      for (String split : splits) {
        ccRecipients.add(new microsoft.exchange.webservices.data.EmailAddress(split));
      }
    }
    if (null != (value = cfMessage.getBcc())) {
      EmailAddressCollection bccRecipients = serverMessage.getBccRecipients();
      String[] splits = value.split(",");
      for (String split : splits) {
        bccRecipients.add(new microsoft.exchange.webservices.data.EmailAddress(split));
      }
    }
    if (null != (value = cfMessage.getToId())) {
      EmailAddressCollection toRecipients = serverMessage.getToRecipients();
      String[] splits = value.split(",");
      for (String split : splits) {
        toRecipients.add(new microsoft.exchange.webservices.data.EmailAddress(split));
      }
    }
    if (null != (value = cfMessage.getMessage())) {
      serverMessage.setBody(MessageBody.getMessageBodyFromText(value));
    }
    if (null != (value = cfMessage.getSubject())) {
      serverMessage.setSubject(value);
    }
    // Sensitivity and importance strings go through the shared helpers. An unknown sensitivity
    // leaves the value unchanged, and an unknown importance becomes Normal.
    if (null != (value = cfMessage.getSensitivity())) {
      setSensitivity(serverMessage, value);
    }
    if (null != cfMessage.isRead()) {
      serverMessage.setIsRead(cfMessage.isRead());
    }
    if (null != (value = cfMessage.getImportance())) {
      setImportance(serverMessage, value);
    }
  }

  /**
   * Case-insensitive mapping of High, Normal and Low. Any other string, such as "urgent", sets
   * Normal.
   */
  private static void setImportance(Item item, String value) throws Exception {
    if (value.equalsIgnoreCase("High")) {
      item.setImportance(Importance.High);
    } else if (value.equalsIgnoreCase("Normal")) {
      item.setImportance(Importance.Normal);
    } else if (value.equalsIgnoreCase("Low")) {
      item.setImportance(Importance.Low);
    } else {
      item.setImportance(Importance.Normal);
    }
  }

  /**
   * Accepts "company-Confidential" as well as "Confidential", so the string produced by
   * getSensitivityString can be written back. Unmatched strings leave the item's sensitivity as it
   * is.
   */
  private static void setSensitivity(Item item, String value) throws Exception {
    if (value.equalsIgnoreCase("Confidential") || value.equalsIgnoreCase("company-Confidential")) {
      item.setSensitivity(Sensitivity.Confidential);
    } else if (value.equalsIgnoreCase("Normal")) {
      item.setSensitivity(Sensitivity.Normal);
    } else if (value.equalsIgnoreCase("Personal")) {
      item.setSensitivity(Sensitivity.Personal);
    } else if (value.equalsIgnoreCase("Private")) {
      item.setSensitivity(Sensitivity.Private);
    }
  }

  /**
   * Reads each message property under its own guard. The message type is decided at the end from
   * the runtime class of the EWS object, so meeting subclasses also get their meeting data.
   */
  public static ExchangeMessage createCFMessage(EmailMessage message) {
    ExchangeMessage cfMessage = new ExchangeMessage();
    try {
      ItemId id = message.getId();
      if (null != id) {
        cfMessage.setId(id.getUniqueId());
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      microsoft.exchange.webservices.data.EmailAddress from = message.getFrom();
      if (null != from) {
        // The sender is formatted by getMailAddress as a quoted name followed by the address in
        // angle brackets, the same format used for the recipient lists.
        cfMessage.setFromId(getMailAddress(from));
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      Date timeReceived = message.getDateTimeReceived();
      if (null != timeReceived) {
        cfMessage.setTimeReceived(timeReceived);
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      Date timeSent = message.getDateTimeSent();
      if (null != timeSent) {
        cfMessage.setTimeSent(timeSent);
      }
    }
    catch (ServiceLocalException e) {
    }
    // Each recipient list becomes a comma-joined string of formatted addresses. A null collection
    // gives an empty string, not null.
    try {
      EmailAddressCollection toRecipients = message.getToRecipients();
      String addressStr = getEmailAddressCollectionString(toRecipients);
      cfMessage.setToId(addressStr);
    }
    catch (ServiceLocalException e) {
    }
    try {
      EmailAddressCollection ccRecipients = message.getCcRecipients();
      String addressStr = getEmailAddressCollectionString(ccRecipients);
      cfMessage.setCc(addressStr);
    }
    catch (ServiceLocalException e) {
    }
    try {
      EmailAddressCollection bccRecipients = message.getBccRecipients();
      String addressStr = getEmailAddressCollectionString(bccRecipients);
      cfMessage.setBcc(addressStr);
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfMessage.setSubject(message.getSubject());
    }
    catch (ServiceLocalException e) {
    }
    try {
      MessageBody body = message.getBody();
      if (null != body) {
        cfMessage.setMessage(MessageBody.getStringFromMessageBody(body));
      }
    }
    catch (Exception e) {
    }
    // The unique body's string form is stored as the HTML message, separately from the full body
    // read above.
    try {
      UniqueBody body = message.getUniqueBody();
      if (null != body) {
        cfMessage.setHtmlMessage(message.getUniqueBody().toString());
      }
    }
    catch (Exception e) {
    }
    try {
      Importance importance = message.getImportance();
      if (null != importance) {
        cfMessage.setImportance(String.valueOf(importance));
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      Sensitivity sensitivity = message.getSensitivity();
      if (null != sensitivity) {
        cfMessage.setSensitivity(getSensitivityString(sensitivity));
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      Boolean isRead = message.getIsRead();
      if (null != isRead) {
        cfMessage.setRead(isRead);
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      Boolean hasAttachments = message.getHasAttachments();
      if (null != hasAttachments) {
        cfMessage.setHasAttachment(hasAttachments);
      }
    }
    catch (ServiceLocalException e) {
    }
    // The first extended property is treated as the raw internet header block and parsed with the
    // JavaMail InternetHeaders parser. The values of each header name are added to the CF header
    // object. If parsing fails, the headers are reset to null. Any ServiceLocalException skips
    // headers entirely.
    try {
      ExtendedPropertyCollection extendedProperties = message.getExtendedProperties();
      if (extendedProperties.getCount() > 0) {
        ExtendedProperty internetHeaders = extendedProperties.getPropertyAtIndex(0);
        if (null != internetHeaders) {
          InternetHeaders messageHeader = new InternetHeaders();
          cfMessage.setHeaders(messageHeader);
          String internetHeaderString = internetHeaders.getValue().toString();
          try {
            javax.mail.internet.InternetHeaders headers = new javax.mail.internet.InternetHeaders(IOUtils.toInputStream(internetHeaderString));
            Enumeration allHeaders = headers.getAllHeaders();
            while (allHeaders.hasMoreElements()) {
              String header = ((Header) allHeaders.nextElement()).getName();
              String[] headerValue = headers.getHeader(header);
              messageHeader.addHeader(header, headerValue);
            }
          }
          catch (MessagingException e) {
            cfMessage.setHeaders(null);
          }
        }
      }
    }
    catch (ServiceLocalException e) {
    }
    // Only meeting messages carry an associated appointment id. Its string form becomes the
    // meeting UID, and a missing property leaves it unset.
    try {
      if (message instanceof MeetingMessage) {
        OutParam<Object> outParam = new OutParam<Object>();
        boolean gotValue = message.tryGetProperty(MeetingMessageSchema.AssociatedAppointmentId, outParam);
        if (gotValue && null != outParam.getParam()) {
          cfMessage.setMeetingUID(String.valueOf(outParam.getParam()));
        }
      }
    }
    catch (Exception e) {
    }
    // message types: 0 regular, 3 meeting request, 4 meeting response, 5 meeting cancellation
    if (message instanceof MeetingRequest) {
      cfMessage.setMessageType(3);
    } else if (message instanceof MeetingResponse) {
      cfMessage.setMessageType(4);
      // For responses, the response type is read with tryGetProperty. Accept, Decline and
      // Tentative are stored as those words, and any other value leaves the response type unset.
      OutParam<Object> outParam = new OutParam<Object>();
      try {
        boolean gotValue = message.tryGetProperty(MeetingMessageSchema.ResponseType, outParam);
        if (gotValue) {
          MeetingResponseType responseType = (MeetingResponseType) outParam.getParam();
          switch (responseType) {
            case Accept:
              cfMessage.setMeetingResponseType("Accept");
              break;
            case Decline:
              cfMessage.setMeetingResponseType("Decline");
              break;
            case Tentative:
              cfMessage.setMeetingResponseType("Tentative");
              break;
          }
        }
      }
      catch (Exception e) {
      }
    } else if (message instanceof MeetingCancellation) {
      cfMessage.setMessageType(5);
      cfMessage.setMeetingResponseType("Cancel");
    } else {
      cfMessage.setMessageType(0);
    }
    return cfMessage;
  }

  private static String getMailAddress(microsoft.exchange.webservices.data.EmailAddress address) {
    return "\"" + address.getName() + "\" <" + address.getAddress() + ">";
  }

  /**
   * Confidential is reported as "company-Confidential", which setSensitivity and the search
   * filters accept back. Any value not listed falls through to "Normal".
   */
  private static String getSensitivityString(Sensitivity sensitivity) {
    switch (sensitivity) {
      case Confidential:
        return "company-Confidential";
      case Normal:
        return "Normal";
      case Personal:
        return "Personal";
      case Private:
        return "Private";
    }
    return "Normal";
  }

  /**
   * Joins the formatted addresses with commas, skipping null entries and empty strings. Only the
   * first added entry has no leading comma, so skipped entries do not leave empty slots. The
   * result is never null.
   */
  private static String getEmailAddressCollectionString(EmailAddressCollection collection) {
    StringBuilder builder = new StringBuilder();
    boolean firstElementAdded = false;
    if (null != collection) {
      for (microsoft.exchange.webservices.data.EmailAddress emailAddress : collection) {
        if (null != emailAddress) {
          String address = getMailAddress(emailAddress);
          if (null == address || address.length() == 0) {
            continue;
          } else if (firstElementAdded) {
            builder.append(",");
          } else {
            firstElementAdded = true;
          }
          builder.append(address);
        }
      }
    }
    return builder.toString();
  }

  /**
   * Creates the message filter to get the result from server
   * 
   * @param filter MessageFilterInfo
   * @return SearchFilterCollection
   */
  public static SearchFilterCollection createSearchFilter(MessageFilterInfo filter) {
    // The message type picks item classes by substring match: 1 excludes the five meeting classes
    // through Not over an Or, 2 is any of them, 3 requests, 4 the three response kinds and 5
    // cancellations. Any other type, such as 0, adds no class criterion.
    SearchFilterCollection filterCollection = new SearchFilterCollection();

    int messageType = filter.getMessageType();
    switch (messageType) {
      case 1: {
        // everything except meeting messages
        SearchFilterCollection collection = new SearchFilterCollection();
        collection.setLogicalOperator(LogicalOperator.Or);
        collection.add(createComponentFilter("IPM.Schedule.Meeting.Canceled", EmailMessageSchema.ItemClass));
        collection.add(createComponentFilter("IPM.Schedule.Meeting.Request", EmailMessageSchema.ItemClass));
        collection.add(createComponentFilter("IPM.Schedule.Meeting.Resp.Neg", EmailMessageSchema.ItemClass));
        collection.add(createComponentFilter("IPM.Schedule.Meeting.Resp.Pos", EmailMessageSchema.ItemClass));
        collection.add(createComponentFilter("IPM.Schedule.Meeting.Resp.Tent", EmailMessageSchema.ItemClass));
        Not notFilter = new Not(collection);
        filterCollection.add(notFilter);
        break;
      }
      case 2: {
        SearchFilterCollection collection = new SearchFilterCollection();
        collection.setLogicalOperator(LogicalOperator.Or);
        collection.add(createComponentFilter("IPM.Schedule.Meeting.Canceled", EmailMessageSchema.ItemClass));
        collection.add(createComponentFilter("IPM.Schedule.Meeting.Request", EmailMessageSchema.ItemClass));
        collection.add(createComponentFilter("IPM.Schedule.Meeting.Resp.Neg", EmailMessageSchema.ItemClass));
        collection.add(createComponentFilter("IPM.Schedule.Meeting.Resp.Pos", EmailMessageSchema.ItemClass));
        collection.add(createComponentFilter("IPM.Schedule.Meeting.Resp.Tent", EmailMessageSchema.ItemClass));
        filterCollection.add(collection);
        break;
      }
      case 3: {
        filterCollection.add(createComponentFilter("IPM.Schedule.Meeting.Request", EmailMessageSchema.ItemClass));
        break;
      }
      case 4: {
        SearchFilterCollection collection = new SearchFilterCollection();
        collection.setLogicalOperator(LogicalOperator.Or);
        collection.add(createComponentFilter("IPM.Schedule.Meeting.Resp.Neg", EmailMessageSchema.ItemClass));
        collection.add(createComponentFilter("IPM.Schedule.Meeting.Resp.Pos", EmailMessageSchema.ItemClass));
        collection.add(createComponentFilter("IPM.Schedule.Meeting.Resp.Tent", EmailMessageSchema.ItemClass));
        filterCollection.add(collection);
        break;
      }
      case 5: {
        filterCollection.add(createComponentFilter("IPM.Schedule.Meeting.Canceled", EmailMessageSchema.ItemClass));
        break;
      }
    }

    Date tmpDate = filter.getFromTimeReceived();
    if (null != tmpDate) {
      filterCollection.add(createGreaterThanEqFilter(tmpDate, EmailMessageSchema.DateTimeReceived));
    }
    tmpDate = filter.getToTimeReceived();
    if (null != tmpDate) {
      filterCollection.add(createLessThanEqFilter(tmpDate, EmailMessageSchema.DateTimeReceived));
    }
    tmpDate = filter.getFromTimeSent();
    if (null != tmpDate) {
      filterCollection.add(createGreaterThanEqFilter(tmpDate, EmailMessageSchema.DateTimeSent));
    }
    tmpDate = filter.getToTimeSent();
    if (null != tmpDate) {
      filterCollection.add(createLessThanEqFilter(tmpDate, EmailMessageSchema.DateTimeSent));
    }
    String value;
    // Cc, bcc and to each become one substring filter per listed address through createListFilter.
    // The sender is a single substring match on From.
    if (null != (value = filter.getCc())) {
      filterCollection.add(createListFilter(EmailMessageSchema.CcRecipients, value));
    }
    if (null != (value = filter.getBcc())) {
      filterCollection.add(createListFilter(EmailMessageSchema.BccRecipients, value));
    }
    if (null != (value = filter.getFromId())) {
      filterCollection.add(createComponentFilter(value, EmailMessageSchema.From));
    }

    tmpDate = filter.getFromLastModifiedDate();
    if (null != tmpDate) {
      filterCollection.add(createGreaterThanEqFilter(tmpDate, EmailMessageSchema.LastModifiedTime));
    }
    tmpDate = filter.getToLastModifiedDate();
    if (null != tmpDate) {
      filterCollection.add(createLessThanEqFilter(tmpDate, EmailMessageSchema.LastModifiedTime));
    }

    // Importance is matched exactly. Any string other than high, normal or low, in any case, still
    // adds a Normal criterion rather than being ignored.
    value = filter.getImportance();
    if (null != value) {
      if (value.equalsIgnoreCase("high")) {
        filterCollection.add(createComponentFilter(Importance.High));
      } else if (value.equalsIgnoreCase("Normal")) {
        filterCollection.add(createComponentFilter(Importance.Normal));
      } else if (value.equalsIgnoreCase("Low")) {
        filterCollection.add(createComponentFilter(Importance.Low));
      } else {
        filterCollection.add(createComponentFilter(Importance.Normal));
      }
    }

    // Sensitivity uses the same aliases as setSensitivity. An unrecognized string adds no
    // criterion.
    value = filter.getSensitivity();
    if (null != value) {
      if (value.equalsIgnoreCase("Confidential") || value.equalsIgnoreCase("company-Confidential")) {
        filterCollection.add(createComponentFilter(Sensitivity.Confidential));
      } else if (value.equalsIgnoreCase("Normal")) {
        filterCollection.add(createComponentFilter(Sensitivity.Normal));
      } else if (value.equalsIgnoreCase("Personal")) {
        filterCollection.add(createComponentFilter(Sensitivity.Personal));
      } else if (value.equalsIgnoreCase("Private")) {
        filterCollection.add(createComponentFilter(Sensitivity.Private));
      }
    }

    value = filter.getMessage();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, EmailMessageSchema.Body));
    }

    value = filter.getSubject();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, EmailMessageSchema.Subject));
    }

    value = filter.getToId();
    if (null != value) {
      filterCollection.add(createListFilter(EmailMessageSchema.ToRecipients, value));
    }

    // Attachment and read state are added only when the filter holds a non-null Boolean, matched
    // by exact equality.
    if (null != filter.getHasAttachment()) {
      filterCollection.add(createComponentFilter(filter.getHasAttachment(), EmailMessageSchema.HasAttachments));
    }
    if (null != filter.isRead()) {
      filterCollection.add(createComponentFilter(filter.isRead(), EmailMessageSchema.IsRead));
    }
    return filterCollection;
  }

  /**
   * Exact equality on the item sensitivity enum, shared by the message and appointment searches.
   */
  private static SearchFilter createComponentFilter(Sensitivity sensitivity) {
    IsEqualTo componentFilter = new IsEqualTo();
    componentFilter.setPropertyDefinition(ItemSchema.Sensitivity);
    componentFilter.setValue(sensitivity);
    return componentFilter;
  }

  /**
   * Exact equality on the item importance enum, shared by the task, message and appointment
   * searches.
   */
  private static SearchFilter createComponentFilter(Importance importance) {
    IsEqualTo componentFilter = new IsEqualTo();
    componentFilter.setPropertyDefinition(ItemSchema.Importance);
    componentFilter.setValue(importance);
    return componentFilter;
  }

  /**
   * Builds an unsaved Appointment and copies the CF fields through setNonNullValues. That call can
   * throw when the start comes after the end.
   */
  public static Appointment createServerAppointment(ExchangeService service, ExchangeAppointment apt) throws Exception {
    Appointment serverAppointment = new Appointment(service);
    setNonNullValues(serverAppointment, apt);
    return serverAppointment;
  }

  /**
   * Create the server appointment using CF Appointment
   * 
   * @param serverAppointment Appointment
   * @param apt ExchangeAppointment
   * @throws Exception Exception
   */
  public static void setNonNullValues(Appointment serverAppointment, ExchangeAppointment apt) throws Exception {
    // The order is fixed: all-day rounding, then recurrence, which may move the start, then the
    // UTC conversion, then the start-before-end check. Recurrence must see local times, and the
    // check must compare the final values.
    Date startTime = apt.getStartTime();
    Date endTime = apt.getEndTime();
    Boolean allDay = apt.isAllDay();
    // For an all-day event the start is truncated to local midnight and the end is moved to
    // midnight after its own day. For example, 14:30 on day D to 09:00 on day E becomes 00:00 on D
    // to 00:00 on E+1.
    if (null != allDay && true == allDay && startTime != null) {
      Calendar startCal = Calendar.getInstance();
      startCal.setTime(startTime);
      startCal.set(Calendar.HOUR_OF_DAY, 0);
      startCal.set(Calendar.MINUTE, 0);
      startCal.set(Calendar.SECOND, 0);
      startCal.set(Calendar.MILLISECOND, 0);
      startTime = startCal.getTime();
      if (endTime != null) {
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endTime);
        // Setting HOUR_OF_DAY to 24 relies on the default lenient Calendar to roll over to 00:00
        // of the next day.
        endCal.set(Calendar.HOUR_OF_DAY, 24);
        endCal.set(Calendar.MINUTE, 0);
        endCal.set(Calendar.SECOND, 0);
        endCal.set(Calendar.MILLISECOND, 0);
        endTime = endCal.getTime();
      } else {
        // With no end time the event spans exactly the start day. startCal already holds that
        // midnight, so this yields midnight of the following day.
        startCal.set(Calendar.HOUR_OF_DAY, 24);
        endTime = startCal.getTime();
      }
      serverAppointment.setIsAllDayEvent(true);
    }
    RecurrenceInfo recurrenceInfo = apt.getRecurrenceInfo();
    if (null != recurrenceInfo) {
      // getRecurrence returns the pattern and, for relative monthly or yearly patterns, possibly a
      // corrected first start. When the start moves, the end keeps the original duration. For
      // example, a one-hour meeting moved two days later still ends one hour after its new start.
      Object[] results = getRecurrence(startTime, recurrenceInfo);
      Recurrence pattern = (Recurrence) results[0];
      serverAppointment.setRecurrence(pattern);
      if (results[1] != null) {
        Date tmpDate = (Date) results[1];
        if (tmpDate.equals(startTime) == false) {
          long timeDiff = endTime.getTime() - startTime.getTime();
          startTime = tmpDate;
          endTime.setTime(startTime.getTime() + timeDiff);
        }
      }
    }
    String value = apt.getLocation();
    if (null != value) {
      serverAppointment.setLocation(value);
    }

    // The UTC conversion happens after the recurrence pattern has been built, so the pattern uses
    // the local start time.
    if (null != startTime) {
      // convert the local time to UTC
      startTime = normalizeDate("local2utc", startTime);
      serverAppointment.setStart(startTime);
    }
    if (null != endTime) {
      // convert the local time to UTC
      endTime = normalizeDate("local2utc", endTime);
      serverAppointment.setEnd(endTime);
    }

    // Compares the converted times. An equal start and end is allowed, while a start later than
    // the end throws an EWSException carrying a resource message.
    if (startTime != null && endTime != null) {
      if (startTime.compareTo(endTime) > 0) {
        throw new EWSException(RB.getString(EWSUtils.class, "EWSUtils.invalidStartDate"));
      }
    }
    // The busy status is compared without regard to case against the enum names Busy, Free,
    // NoData, OOF and Tentative. Any other string leaves the server value unchanged.
    value = apt.getBusyStatus();
    if (null != value) {
      if (value.equalsIgnoreCase(LegacyFreeBusyStatus.Busy.toString())) {
        serverAppointment.setLegacyFreeBusyStatus(LegacyFreeBusyStatus.Busy);
      } else if (value.equalsIgnoreCase(LegacyFreeBusyStatus.Free.toString())) {
        serverAppointment.setLegacyFreeBusyStatus(LegacyFreeBusyStatus.Free);
      } else if (value.equalsIgnoreCase(LegacyFreeBusyStatus.NoData.toString())) {
        serverAppointment.setLegacyFreeBusyStatus(LegacyFreeBusyStatus.NoData);
      } else if (value.equalsIgnoreCase(LegacyFreeBusyStatus.OOF.toString())) {
        serverAppointment.setLegacyFreeBusyStatus(LegacyFreeBusyStatus.OOF);
      } else if (value.equalsIgnoreCase(LegacyFreeBusyStatus.Tentative.toString())) {
        serverAppointment.setLegacyFreeBusyStatus(LegacyFreeBusyStatus.Tentative);
      }
    }
    value = apt.getOrganizer();
    // A response is requested from attendees on every write, whatever the CF organizer holds.
    serverAppointment.setIsResponseRequested(true);

    // Attendee and resource strings are split with Utils.splitString, and each piece is added to
    // the existing collection as it is. On an existing appointment the entries are added to those
    // already present.
    value = apt.getRequiredAttendees();
    if (null != value) {
      AttendeeCollection requiredAttendees = serverAppointment.getRequiredAttendees();
      String[] splits = Utils.splitString(value);
      for (String split : splits) {
        requiredAttendees.add(split);
      }
    }
    value = apt.getResources();
    if (null != value) {
      AttendeeCollection resources = serverAppointment.getResources();
      String[] splits = Utils.splitString(value);
      for (String split : splits) {
        resources.add(split);
      }
    }
    value = apt.getOptionalAttendees();
    if (null != value) {
      AttendeeCollection optionalAttendees = serverAppointment.getOptionalAttendees();
      String[] splits = Utils.splitString(value);
      for (String split : splits) {
        optionalAttendees.add(split);
      }
    }
    value = apt.getFromId();
    value = apt.getSensitivity();
    if (null != value) {
      setSensitivity(serverAppointment, value);
    }
    value = apt.getImportance();
    if (null != value) {
      setImportance(serverAppointment, value);
    }
    // The reminder period is sent as minutes before the start. Null leaves the server reminder
    // unchanged.
    Integer intValue = apt.getReminderPeriod();
    if (null != intValue) {
      serverAppointment.setReminderMinutesBeforeStart(intValue);
    }
    value = apt.getSubject();
    if (null != value) {
      serverAppointment.setSubject(value);
    }
    value = apt.getMessage();
    if (null != value) {

      serverAppointment.setBody(MessageBody.getMessageBodyFromText(value));
    }
    value = apt.getCategories();
    if (null != value) {
      setCategories(serverAppointment, value);

    }
  }

  /**
   * Create recurrence from given data
   * 
   * @param startTime Date
   * @param recurrenceInfo RecurrenceInfo
   * @return
   * @throws ArgumentOutOfRangeException ArgumentOutOfRangeException
   * @throws ArgumentException ArgumentException
   */
  private static Object[] getRecurrence(Date startTime, RecurrenceInfo recurrenceInfo) throws ArgumentOutOfRangeException, ArgumentException {
    // Builds the EWS pattern from the CF recurrence codes: 1 daily, 2 weekly, 3 monthly and 4
    // yearly. The range type then adds an end: 2 a count and 3 an end date, while any other range
    // sets neither. It returns a two-element array holding the pattern and either null or an
    // adjusted start date.
    Date aNewStartDate = null;
    Calendar cal = Calendar.getInstance();
    cal.setTime(startTime);
    int recurrencePattern = recurrenceInfo.getRecurrencePatternType();
    Recurrence recurrence = null;

    switch (recurrencePattern) {
      case 1:
        // The every-weekday option becomes a weekly pattern with interval 1 on Monday to Friday,
        // instead of a daily pattern.
        if (recurrenceInfo.isEveryWeekday()) {
          recurrence = new Recurrence.WeeklyPattern(startTime, 1, new DayOfTheWeek[] { DayOfTheWeek.Monday, DayOfTheWeek.Tuesday, DayOfTheWeek.Wednesday, DayOfTheWeek.Thursday, DayOfTheWeek.Friday });
        } else {
          recurrence = new Recurrence.DailyPattern(startTime, recurrenceInfo.getEveryNumDays());
        }
        break;
      case 2:
        // Day codes must be exactly MO to SU in upper case, and other codes are ignored. When no
        // code matches, the weekly pattern gets an empty day array.
        int everyNumWeeks = recurrenceInfo.getEveryNumWeeks();
        String recurrenceWeekDays = recurrenceInfo.getRecurrenceWeekDays();
        List<DayOfTheWeek> daysOfTheWeek = new ArrayList<DayOfTheWeek>();

        if (null != recurrenceWeekDays) {
          String[] splits = Utils.splitString(recurrenceWeekDays);
          for (String split : splits) {
            if ("MO".equals(split)) {
              daysOfTheWeek.add(DayOfTheWeek.Monday);
            } else if ("TU".equals(split)) {
              daysOfTheWeek.add(DayOfTheWeek.Tuesday);
            } else if ("WE".equals(split)) {
              daysOfTheWeek.add(DayOfTheWeek.Wednesday);
            } else if ("TH".equals(split)) {
              daysOfTheWeek.add(DayOfTheWeek.Thursday);
            } else if ("FR".equals(split)) {
              daysOfTheWeek.add(DayOfTheWeek.Friday);
            } else if ("SA".equals(split)) {
              daysOfTheWeek.add(DayOfTheWeek.Saturday);
            } else if ("SU".equals(split)) {
              daysOfTheWeek.add(DayOfTheWeek.Sunday);
            }
          }
        }
        if (daysOfTheWeek.size() > 0) {
          DayOfTheWeek[] daysOfTheWeekArray = new DayOfTheWeek[daysOfTheWeek.size()];
          int count = 0;
          for (DayOfTheWeek dayOfTheWeek : daysOfTheWeek) {
            daysOfTheWeekArray[count] = dayOfTheWeek;
            count++;
          }
          recurrence = new Recurrence.WeeklyPattern(startTime, everyNumWeeks, daysOfTheWeekArray);
        } else {
          recurrence = new Recurrence.WeeklyPattern(startTime, everyNumWeeks, new DayOfTheWeek[0]);
        }
        break;
      case 3:
        // 1-31
        String recurrenceWeek = recurrenceInfo.getRecurrenceWeek();
        if (null == recurrenceWeek) {
          // With no week given, the monthly pattern repeats on the start date's day of the month,
          // read in the default Calendar time zone.
          recurrence = new Recurrence.MonthlyPattern(startTime, recurrenceInfo.getEveryNumMonths(), cal.get(Calendar.DAY_OF_MONTH));
        } else {

          // 1. First, 2. Second, 3. Third, 4. Fourth or 5. Last
          String strWeekNum = recurrenceInfo.getRecurrenceWeek();

          // MO, TU, WE, TH, FR, SA and SU, and XX.
          String weekDay = recurrenceInfo.getRecurrenceWeekDays();

          // The relative monthly case combines a weekday, from the code or else the start's
          // weekday, with an ordinal week. RecurrenceInfo may return a start moved onto the first
          // matching occurrence.
          DayOfTheWeek dayOfTheWeek = getDayOfTheWeek(cal, weekDay);
          DayOfTheWeekIndex dayOfTheWeekIndex = getDayOfTheWeekIndex(strWeekNum);
          recurrence = new Recurrence.RelativeMonthlyPattern(startTime, recurrenceInfo.getEveryNumMonths(), dayOfTheWeek, dayOfTheWeekIndex);
          aNewStartDate = RecurrenceInfo.validateRecurrenceStartDate(startTime, strWeekNum, weekDay);
        }
        break;
      case 4:
        recurrenceWeek = recurrenceInfo.getRecurrenceWeek();
        if (null == recurrenceWeek) {
          // With no week given, the yearly pattern uses the start's own month and day of the
          // month.
          int calendarMonth = cal.get(Calendar.MONTH);
          Month month = getMonth(calendarMonth);
          recurrence = new Recurrence.YearlyPattern(startTime, month, cal.get(Calendar.DAY_OF_MONTH));
        } else {
          int recurrMonth;
          recurrenceWeek = recurrenceInfo.getRecurrenceWeek();
          recurrMonth = recurrenceInfo.getRecurranceMonth();
          // MO, TU, WE, TH, FR, SA and SU and XX
          String weekDay = recurrenceInfo.getRecurrenceWeekDays();

          // The CF month is 1-based while getMonth expects Calendar's 0-based constants, so 1 is
          // subtracted. For example, 3 becomes Calendar.MARCH and then Month.March.
          Month month = getMonth(recurrMonth - 1);
          DayOfTheWeek dayOfTheWeek = getDayOfTheWeek(cal, weekDay);
          DayOfTheWeekIndex dayOfTheWeekIndex = getDayOfTheWeekIndex(recurrenceWeek);
          recurrence = new Recurrence.RelativeYearlyPattern(startTime, month, dayOfTheWeek, dayOfTheWeekIndex);
          aNewStartDate = RecurrenceInfo.validateRecurrenceStartDate(startTime, recurrenceWeek, weekDay, recurrMonth);
        }
        break;
    }
    int recurrenceRangeType = recurrenceInfo.getRecurrenceRangeType();

    switch (recurrenceRangeType) {
      case 2:
        recurrence.setNumberOfOccurrences(recurrenceInfo.getEndRecurrenceAfterCount());
        break;
      case 3:
        Date recurEndDate = recurrenceInfo.getEndRecurrenceByDate();

        // An end date whose hour is not 23 is pushed to 23:59:59 so the whole last day is
        // included. For example, 00:00 becomes 23:59:59, while 23:15 is left as it is. The Date
        // held by the recurrence info is modified directly.
        if (recurEndDate.getHours() != 23) {
          recurEndDate.setHours(23);
          recurEndDate.setMinutes(59);
          recurEndDate.setSeconds(59);
        }
        recurrence.setEndDate(recurEndDate);
        break;
    }

    return (new Object[] { recurrence, aNewStartDate });
  }

  /**
   * Translates a 0-based Calendar month constant to the EWS Month enum. A value outside 0 to 11
   * falls back to January.
   */
  private static Month getMonth(int calendarMonth) {
    Month month = Month.January;
    switch (calendarMonth) {
      case Calendar.JANUARY:
        month = Month.January;
        break;
      case Calendar.FEBRUARY:
        month = Month.February;
        break;
      case Calendar.MARCH:
        month = Month.March;
        break;
      case Calendar.APRIL:
        month = Month.April;
        break;
      case Calendar.MAY:
        month = Month.May;
        break;
      case Calendar.JUNE:
        month = Month.June;
        break;
      case Calendar.JULY:
        month = Month.July;
        break;
      case Calendar.AUGUST:
        month = Month.August;
        break;
      case Calendar.SEPTEMBER:
        month = Month.September;
        break;
      case Calendar.OCTOBER:
        month = Month.October;
        break;
      case Calendar.NOVEMBER:
        month = Month.November;
        break;
      case Calendar.DECEMBER:
        month = Month.December;
        break;
    }
    return month;
  }

  /**
   * A null code uses the weekday of the start date. A code that matches none of MO to SU, such as
   * XX, falls back to Monday.
   */
  private static DayOfTheWeek getDayOfTheWeek(Calendar cal, String weekDay) {
    DayOfTheWeek dayOfTheWeek = DayOfTheWeek.Monday;
    if (weekDay == null) {
      int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
      switch (dayOfWeek) {
        case Calendar.SUNDAY:
          dayOfTheWeek = DayOfTheWeek.Sunday;
          break;
        case Calendar.MONDAY:
          dayOfTheWeek = DayOfTheWeek.Monday;
          break;
        case Calendar.TUESDAY:
          dayOfTheWeek = DayOfTheWeek.Tuesday;
          break;
        case Calendar.WEDNESDAY:
          dayOfTheWeek = DayOfTheWeek.Wednesday;
          break;
        case Calendar.THURSDAY:
          dayOfTheWeek = DayOfTheWeek.Thursday;
          break;
        case Calendar.FRIDAY:
          dayOfTheWeek = DayOfTheWeek.Friday;
          break;
        case Calendar.SATURDAY:
          dayOfTheWeek = DayOfTheWeek.Saturday;
          break;
      }
    } else {
      if ("MO".equals(weekDay)) {
        dayOfTheWeek = DayOfTheWeek.Monday;
      } else if ("TU".equals(weekDay)) {
        dayOfTheWeek = DayOfTheWeek.Tuesday;
      } else if ("WE".equals(weekDay)) {
        dayOfTheWeek = DayOfTheWeek.Wednesday;
      } else if ("TH".equals(weekDay)) {
        dayOfTheWeek = DayOfTheWeek.Thursday;
      } else if ("FR".equals(weekDay)) {
        dayOfTheWeek = DayOfTheWeek.Friday;
      } else if ("SA".equals(weekDay)) {
        dayOfTheWeek = DayOfTheWeek.Saturday;
      } else if ("SU".equals(weekDay)) {
        dayOfTheWeek = DayOfTheWeek.Sunday;
      }
    }
    return dayOfTheWeek;
  }

  /**
   * Case-insensitive names second, third, fourth and last select those indexes. Anything else,
   * including "first", gives First.
   */
  private static DayOfTheWeekIndex getDayOfTheWeekIndex(String strWeekNum) {
    DayOfTheWeekIndex dayOfTheWeekIndex = DayOfTheWeekIndex.First;
    if (strWeekNum.equalsIgnoreCase("second"))
      dayOfTheWeekIndex = DayOfTheWeekIndex.Second;
    else if (strWeekNum.equalsIgnoreCase("third"))
      dayOfTheWeekIndex = DayOfTheWeekIndex.Third;
    else if (strWeekNum.equalsIgnoreCase("fourth"))
      dayOfTheWeekIndex = DayOfTheWeekIndex.Fourth;
    else if (strWeekNum.equalsIgnoreCase("last"))
      dayOfTheWeekIndex = DayOfTheWeekIndex.Last;
    else
      dayOfTheWeekIndex = DayOfTheWeekIndex.First;
    return dayOfTheWeekIndex;
  }

  /**
   * Creates CF appointment using exchange server appointment
   * 
   * @param appointment Appointment
   * @return ExchangeAppointment
   */
  public static ExchangeAppointment createCFAppointment(Appointment appointment) {
    // Fills a new CF appointment through the shared field mapper, which
    // createCFExchangeMailMeeting also uses.
    ExchangeAppointment apt = new ExchangeAppointment();
    return setAppointmentFields(appointment, apt);
  }

  /**
   * Create exchange appointment using given appointment and ExchangeAppointment
   * 
   * @param appointment Appointment
   * @param apt ExchangeAppointment
   * @return
   */
  private static ExchangeAppointment setAppointmentFields(Appointment appointment, ExchangeAppointment apt) {
    // Reads each appointment property under its own guard. The organizer's address becomes fromId
    // and the organizer's name becomes organizer.
    try {
      microsoft.exchange.webservices.data.EmailAddress organizer = appointment.getOrganizer();
      if (null != organizer) {
        apt.setFromId(organizer.getAddress());
        apt.setOrganizer(organizer.getName());
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      OutParam<Object> propertyValue = new OutParam<Object>();
      // The body is read through tryGetProperty, and the same string is stored as both the HTML
      // message and the message whatever the body type.
      if (appointment.tryGetProperty(ContactSchema.Body, propertyValue)) {
        MessageBody body = (MessageBody) propertyValue.getParam();
        apt.setHtmlMessage(MessageBody.getStringFromMessageBody(body));
        apt.setMessage(MessageBody.getStringFromMessageBody(body));
      }
    }
    catch (Exception e) {
    }

    try {
      // Required attendees, optional attendees and resources are joined with commas using
      // addresses only. The required list is also stored as toId. Empty collections leave the CF
      // fields unset.
      AttendeeCollection requiredAttendees = appointment.getRequiredAttendees();
      StringBuilder buffer = new StringBuilder();
      boolean first = true;
      if (null != requiredAttendees && requiredAttendees.getCount() > 0) {
        for (Attendee attendee : requiredAttendees) {
          if (first == true) {
            first = false;
          } else {
            buffer.append(",");
          }
          buffer.append(attendee.getAddress());
        }
        apt.setRequiredAttendees(buffer.toString());
        apt.setToId(buffer.toString());
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      AttendeeCollection optionalAttendees = appointment.getOptionalAttendees();
      StringBuilder buffer = new StringBuilder();
      boolean first = true;
      if (null != optionalAttendees && optionalAttendees.getCount() > 0) {
        for (Attendee attendee : optionalAttendees) {
          if (first == true) {
            first = false;
          } else {
            buffer.append(",");
          }
          buffer.append(attendee.getAddress());
        }
        apt.setOptionalAttendees(buffer.toString());
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      apt.setSubject(appointment.getSubject());
    }
    catch (ServiceLocalException e) {
    }
    try {
      apt.setLocation(appointment.getLocation());
    }
    catch (ServiceLocalException e) {
    }
    try {
      apt.setId(appointment.getId().getUniqueId());
    }
    catch (ServiceLocalException e) {
    }
    try {
      AttendeeCollection resources = appointment.getResources();
      StringBuilder buffer = new StringBuilder();
      boolean first = true;
      if (null != resources && resources.getCount() > 0) {
        for (Attendee attendee : resources) {
          if (first == true) {
            first = false;
          } else {
            buffer.append(",");
          }
          buffer.append(attendee.getAddress());
        }
        apt.setResources(buffer.toString());
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      Date start = appointment.getStart();
      if (null != start) {
        // Start and end are converted from UTC back to local time, the inverse of the local2utc
        // step used when writing.
        start = normalizeDate("utc2local", start);
        apt.setStartTime(start);
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      Date end = appointment.getEnd();
      if (null != end) {
        end = normalizeDate("utc2local", end);
        apt.setEndTime(end);
      }
    }
    catch (ServiceLocalException e) {
    }

    try {
      apt.setTimeReceived(appointment.getDateTimeReceived());
    }
    catch (ServiceLocalException e) {
    }
    // The minutes total is hours times 60 plus minutes. For example, a span of 1 hour 30 minutes
    // gives 90.
    try {
      TimeSpan duration = appointment.getDuration();
      if (null != duration) {
        long minutes = duration.getMinutes();
        long hours = duration.getHours();
        long totalTime = 0;
        if (0 != hours) {
          totalTime += (hours * 60);
        }
        totalTime += minutes;
        apt.setDuration(totalTime);
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      apt.setImportance(String.valueOf(appointment.getImportance()));
    }
    catch (ServiceLocalException e) {
    }
    try {
      apt.setSensitivity(getSensitivityString(appointment.getSensitivity()));
    }
    catch (ServiceLocalException e) {
    }
    try {
      apt.setHasAttachment(appointment.getHasAttachments());
    }
    catch (ServiceLocalException e) {
    }

    // The first loaded extended property is read as the recurring flag and stored as both
    // recurring and recurring series. With no extended properties, both are false.
    try {
      int count = appointment.getExtendedProperties().getCount();
      if (0 != count) {
        ExtendedProperty property = appointment.getExtendedProperties().getPropertyAtIndex(0);
        Boolean isRecurring = (Boolean) property.getValue();
        apt.setRecurring(isRecurring);
        apt.setRecurringSeries(isRecurring);
      } else {
        apt.setRecurring(false);
        apt.setRecurringSeries(false);
      }
    }
    catch (ServiceLocalException e) {
    }

    try {
      // The iCal recurrence id is converted to local time and stored using Date's default toString
      // format.
      Date iCalRecurrenceId = appointment.getICalRecurrenceId();
      if (null != iCalRecurrenceId) {
        iCalRecurrenceId = normalizeDate("utc2local", iCalRecurrenceId);
        apt.setRecurrenceId(iCalRecurrenceId.toString());
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      AppointmentType appointmentType = appointment.getAppointmentType();
      if (null != appointmentType) {
        apt.setAppointmentType(String.valueOf(appointmentType));
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      Boolean isAllDayEvent = appointment.getIsAllDayEvent();
      if (null != isAllDayEvent) {
        apt.setAllDay(isAllDayEvent);
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      apt.setLastModified(appointment.getLastModifiedTime());
    }
    catch (ServiceLocalException e) {
    }
    try {
      apt.setLastModified(appointment.getLastModifiedTime());
    }
    catch (ServiceLocalException e) {
    }
    try {
      apt.setIsOrganizer(appointment.getIsFromMe());
    }
    catch (ServiceLocalException e) {
    }
    try {
      apt.setReminderPeriod(appointment.getReminderMinutesBeforeStart());
    }
    catch (ServiceLocalException e) {
    }
    try {
      // Categories are joined with bare commas. A null or empty list leaves the CF categories
      // unset.
      StringList categories = appointment.getCategories();
      if (null != categories && categories.getSize() > 0) {
        Iterator<String> iterator = categories.iterator();
        StringBuilder builder = new StringBuilder();
        while (iterator.hasNext()) {
          String category = iterator.next();
          builder.append(category);
          if (iterator.hasNext()) {
            builder.append(",");
          }
        }
        apt.setCategories(builder.toString());
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      apt.setTimeReceived(appointment.getDateTimeReceived());
    }
    catch (ServiceLocalException e) {
    }
    return apt;
  }

  /**
   * From the given filter information creates the server filter
   * 
   * @param filter AppointmentFilterInfo
   * @return SearchFilterCollection
   */
  public static SearchFilterCollection createSearchFilter(AppointmentFilterInfo filter) {
    // Start and end bounds are converted local2utc before being compared with the stored times.
    // All bounds are inclusive. Each non-null criterion adds one sub-filter.
    SearchFilterCollection filterCollection = new SearchFilterCollection();
    Date date = filter.getFromStartTime();
    if (null != date) {
      date = normalizeDate("local2utc", date);
      filterCollection.add(createGreaterThanEqFilter(date, AppointmentSchema.Start));
    }
    date = filter.getToStartTime();
    if (null != date) {
      date = normalizeDate("local2utc", date);
      filterCollection.add(createLessThanEqFilter(date, AppointmentSchema.Start));
    }
    date = filter.getFromEndTime();
    if (null != date) {
      date = normalizeDate("local2utc", date);
      filterCollection.add(createGreaterThanEqFilter(date, AppointmentSchema.End));
    }
    date = filter.getToEndTime();
    if (null != date) {
      date = normalizeDate("local2utc", date);
      filterCollection.add(createLessThanEqFilter(date, AppointmentSchema.End));
    }
    Boolean booleanValue = filter.getHasAttachment();
    if (null != booleanValue) {
      filterCollection.add(createComponentFilter(booleanValue, AppointmentSchema.HasAttachments));
    }
    booleanValue = filter.getIsAllDay();
    if (null != booleanValue) {
      filterCollection.add(createComponentFilter(booleanValue, AppointmentSchema.IsAllDayEvent));
    }
    String value = filter.getLocation();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, AppointmentSchema.Location));
    }
    value = filter.getMessage();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, AppointmentSchema.Body));
    }
    value = filter.getSubject();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, AppointmentSchema.Subject));
    }
    value = filter.getImportance();
    if (null != value) {
      if (value.equalsIgnoreCase("high")) {
        filterCollection.add(createComponentFilter(Importance.High));
      } else if (value.equalsIgnoreCase("Normal")) {
        filterCollection.add(createComponentFilter(Importance.Normal));
      } else if (value.equalsIgnoreCase("Low")) {
        filterCollection.add(createComponentFilter(Importance.Low));
      } else {
        filterCollection.add(createComponentFilter(Importance.Normal));
      }
    }
    // Each attendee or resource list becomes one case-insensitive substring filter per non-blank
    // trimmed entry. A list with only blanks adds no collection at all.
    value = filter.getRequiredAttendees();
    if (null != value) {
      SearchFilterCollection collection = new SearchFilterCollection();

      String[] splits = Utils.splitString(value);
      for (String requiredAttendee : splits) {
        if (requiredAttendee.trim().length() > 0) {
          ContainsSubstring compfilter = new ContainsSubstring();
          compfilter.setPropertyDefinition(AppointmentSchema.RequiredAttendees);
          compfilter.setValue(requiredAttendee.trim());
          compfilter.setComparisonMode(ComparisonMode.IgnoreCase);
          compfilter.setContainmentMode(ContainmentMode.Substring);
          collection.add(compfilter);
        }
      }
      if (collection.getCount() > 0) {
        filterCollection.add(collection);
      }
    }
    value = filter.getOptionalAttendees();
    if (null != value) {
      SearchFilterCollection collection = new SearchFilterCollection();
      String[] splits = Utils.splitString(value);
      for (String optionalAttendee : splits) {
        if (optionalAttendee.trim().length() > 0) {
          ContainsSubstring compfilter = new ContainsSubstring();
          compfilter.setPropertyDefinition(AppointmentSchema.OptionalAttendees);
          compfilter.setValue(optionalAttendee.trim());
          compfilter.setComparisonMode(ComparisonMode.IgnoreCase);
          compfilter.setContainmentMode(ContainmentMode.Substring);
          collection.add(compfilter);
        }
      }
      if (collection.getCount() > 0) {
        filterCollection.add(collection);
      }
    }
    value = filter.getResources();
    if (null != value) {
      SearchFilterCollection collection = new SearchFilterCollection();
      String[] splits = Utils.splitString(value);
      for (String resource : splits) {
        if (resource.trim().length() > 0) {
          ContainsSubstring compfilter = new ContainsSubstring();
          compfilter.setPropertyDefinition(AppointmentSchema.Resources);
          compfilter.setValue(resource.trim());
          compfilter.setComparisonMode(ComparisonMode.IgnoreCase);
          compfilter.setContainmentMode(ContainmentMode.Substring);
          collection.add(compfilter);
        }
      }
      if (collection.getCount() > 0) {
        filterCollection.add(collection);
      }
    }
    // Both the organizer criterion and the fromId criterion are substring matches against the
    // Organizer property.
    value = filter.getOrganizer();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, AppointmentSchema.Organizer));
    }
    value = filter.getSensitivity();
    if (null != value) {
      // A sensitivity of "normal", in any case, is expressed as not Private, not Personal and not
      // Confidential. The confidential aliases, personal and private become exact matches.
      if (value.equalsIgnoreCase("normal")) {
        SearchFilterCollection collection = new SearchFilterCollection();
        collection.add(new IsNotEqualTo(ItemSchema.Sensitivity, Sensitivity.Private));
        collection.add(new IsNotEqualTo(ItemSchema.Sensitivity, Sensitivity.Personal));
        collection.add(new IsNotEqualTo(ItemSchema.Sensitivity, Sensitivity.Confidential));
        filterCollection.add(collection);
      } else if (value.equalsIgnoreCase("Confidential") || value.equalsIgnoreCase("company-Confidential")) {
        filterCollection.add(createComponentFilter(Sensitivity.Confidential));
      } else if (value.equalsIgnoreCase("Normal")) {
        filterCollection.add(createComponentFilter(Sensitivity.Normal));
      } else if (value.equalsIgnoreCase("Personal")) {
        filterCollection.add(createComponentFilter(Sensitivity.Personal));
      } else if (value.equalsIgnoreCase("Private")) {
        filterCollection.add(createComponentFilter(Sensitivity.Private));
      }
    }
    value = filter.getFromId();
    if (null != value) {
      filterCollection.add(createComponentFilter(value, AppointmentSchema.Organizer));
    }
    // The duration is matched exactly against the integer extended property in durationProperty.
    Integer intValue = filter.getDuration();
    if (null != intValue) {
      filterCollection.add(createComponentFilter(intValue, durationProperty));
    }
    // A recurring-series value of 1 requires the recurring flag to be true. Any other non-null
    // number requires it to be false.
    intValue = filter.getRecurringSeries();
    if (null != intValue) {
      if (intValue.intValue() == 1) {
        filterCollection.add(createComponentFilter(true, isRecurringProperty));
      } else {
        filterCollection.add(createComponentFilter(false, isRecurringProperty));
      }
    }
    value = filter.getCategories();
    if (null != value) {
      filterCollection.add(createCategoryFilter(value));
    }
    date = filter.getFromLastModifiedDate();
    if (null != date) {
      filterCollection.add(createGreaterThanEqFilter(date, AppointmentSchema.LastModifiedTime));
    }
    date = filter.getToLastModifiedDate();
    if (null != date) {
      filterCollection.add(createLessThanEqFilter(date, AppointmentSchema.LastModifiedTime));
    }
    return filterCollection;
  }

  /**
   * Returns complete information about given server folder
   * 
   * @param folder Folder
   * @return ExchangeFolder
   */
  public static ExchangeFolder createCFFolderInfo(ExchangeService service, Folder folder) {
    // Fills a basic CF folder, including its path computed against the message folder root.
    ExchangeFolder cfFolderInfo = new ExchangeFolder();
    setBasicFolderFields(service, folder, cfFolderInfo);
    return cfFolderInfo;
  }

  /**
   * Copies counts, names and ids, each under its own guard, then builds the path. The path step
   * binds MsgFolderRoot and then binds parent after parent, prepending each display name, which
   * costs one server call per level. For example, Inbox then Projects gives "Inbox/Projects/",
   * trimmed to "Inbox/Projects". Any failure along the way leaves the path unset.
   */
  private static void setBasicFolderFields(ExchangeService service, Folder folder, ExchangeFolder cfFolderInfo) {
    try {
      cfFolderInfo.setChildFolderCount(folder.getChildFolderCount());
    }
    catch (Exception e) {
    }
    try {
      cfFolderInfo.setDisplayName(folder.getDisplayName());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfFolderInfo.setFolderClass(folder.getFolderClass());
    }
    catch (ServiceLocalException e) {
    }
    try {
      FolderId id = folder.getId();
      if (null != id) {
        cfFolderInfo.setId(id.getUniqueId());
      }
    }
    catch (Exception e) {
    }
    try {
      FolderId parentFolderId = folder.getParentFolderId();
      if (null != parentFolderId) {
        cfFolderInfo.setParentFolderId(parentFolderId.getUniqueId());
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfFolderInfo.setTotalCount(folder.getTotalCount());
    }
    catch (Exception e) {
    }
    try {
      cfFolderInfo.setUnreadCount(folder.getUnreadCount());
    }
    catch (Exception e) {
    }

    // build the folder path by walking up to the message folder root
    try {
      Folder msgRootFolder = Folder.bind(service, WellKnownFolderName.MsgFolderRoot);
      FolderId rootFolderId = msgRootFolder.getId();
      Folder tempFolder = folder;
      String folderName;
      String folderPath = "";
      FolderId parentFolderId = null;
      while (false == tempFolder.getId().equals(rootFolderId)) {
        folderName = tempFolder.getDisplayName();
        folderPath = folderName + "/" + folderPath;
        parentFolderId = tempFolder.getParentFolderId();
        tempFolder = Folder.bind(service, parentFolderId);
      }
      // Removes the single trailing slash left by the prepend loop. For the root folder itself the
      // path stays an empty string.
      if (folderPath.length() > 0) {
        folderPath = folderPath.substring(0, folderPath.length() - 1);
      }
      cfFolderInfo.setFolderPath(folderPath);
    }
    catch (Exception e) {
    }
  }

  /**
   * Gets all the information about the current server folder
   * 
   * @param folder Folder
   * @return ExchangeFolderInfo
   */
  public static ExchangeFolderExtendedInfo createCFExtendedFolderInfo(ExchangeService service, Folder folder) {
    // Starts from the basic folder fields, then adds managed-folder information and the permission
    // list when the server returns them.
    ExchangeFolderExtendedInfo cfFolder = new ExchangeFolderExtendedInfo();
    setBasicFolderFields(service, folder, cfFolder);
    try {
      ManagedFolderInformation managedFolderInformation = folder.getManagedFolderInformation();
      if (null != managedFolderInformation) {
        ManagedFolderInfo info = createCFManagedFolderinfo(managedFolderInformation);
        cfFolder.setManagedFolderInformation(info);
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      FolderPermissionCollection permissions = folder.getPermissions();
      if (null != permissions) {
        List<FolderPermissionInfo> folderPermissions = createFolderPermissions(permissions);
        cfFolder.setPermissions(folderPermissions);
      }
    }
    catch (ServiceLocalException e) {
    }

    return cfFolder;
  }

  /**
   * Converts each permission entry in iteration order. The Boolean flags are copied directly, and
   * each EWS enum is mapped to the CF enum of the same name. An enum value with no case leaves
   * that CF field unset.
   */
  private static List<FolderPermissionInfo> createFolderPermissions(FolderPermissionCollection permissions) {
    List<FolderPermissionInfo> permissionList = new ArrayList<FolderPermissionInfo>();
    Iterator<FolderPermission> iterator = permissions.iterator();
    while (iterator.hasNext()) {
      FolderPermission folderPermission = iterator.next();
      FolderPermissionInfo info = new FolderPermissionInfo();
      info.setCanCreateItems(folderPermission.getCanCreateItems());
      info.setCanCreateSubFolders(folderPermission.getCanCreateSubFolders());
      info.setIsFolderContact(folderPermission.getIsFolderContact());
      info.setIsFolderOwner(folderPermission.getIsFolderOwner());
      info.setIsFolderVisible(folderPermission.getIsFolderVisible());
      PermissionScope deleteItems = folderPermission.getDeleteItems();
      if (null != deleteItems) {
        switch (deleteItems) {
          case All:
            info.setDeleteItems(coldfusion.exchange.PermissionScope.All);
            break;
          case None:
            info.setDeleteItems(coldfusion.exchange.PermissionScope.None);
            break;
          case Owned:
            info.setDeleteItems(coldfusion.exchange.PermissionScope.Owned);
            break;
        }
      }
      FolderPermissionLevel displayPermissionLevel = folderPermission.getDisplayPermissionLevel();
      if (null != displayPermissionLevel) {
        switch (displayPermissionLevel) {
          case Author:
            info.setDisplayPermissionLevel(coldfusion.exchange.FolderPermissionLevel.Author);
            break;
          case Contributor:
            info.setDisplayPermissionLevel(coldfusion.exchange.FolderPermissionLevel.Contributor);
            break;
          case Custom:
            info.setDisplayPermissionLevel(coldfusion.exchange.FolderPermissionLevel.Custom);
            break;
          case Editor:
            info.setDisplayPermissionLevel(coldfusion.exchange.FolderPermissionLevel.Editor);
            break;
          case FreeBusyTimeAndSubjectAndLocation:
            info.setDisplayPermissionLevel(coldfusion.exchange.FolderPermissionLevel.FreeBusyTimeAndSubjectAndLocation);
            break;
          case FreeBusyTimeOnly:
            info.setDisplayPermissionLevel(coldfusion.exchange.FolderPermissionLevel.FreeBusyTimeOnly);
            break;
          case None:
            info.setDisplayPermissionLevel(coldfusion.exchange.FolderPermissionLevel.None);
            break;
          case NoneditingAuthor:
            info.setDisplayPermissionLevel(coldfusion.exchange.FolderPermissionLevel.NoneditingAuthor);
            break;
          case Owner:
            info.setDisplayPermissionLevel(coldfusion.exchange.FolderPermissionLevel.Owner);
            break;
          case PublishingAuthor:
            info.setDisplayPermissionLevel(coldfusion.exchange.FolderPermissionLevel.PublishingAuthor);
            break;
          case PublishingEditor:
            info.setDisplayPermissionLevel(coldfusion.exchange.FolderPermissionLevel.PublishingEditor);
            break;
          case Reviewer:
            info.setDisplayPermissionLevel(coldfusion.exchange.FolderPermissionLevel.Reviewer);
            break;
        }
      }
      PermissionScope editItems = folderPermission.getEditItems();
      if (null != editItems) {
        switch (editItems) {
          case All:
            info.setEditItems(coldfusion.exchange.PermissionScope.All);
            break;
          case None:
            info.setEditItems(coldfusion.exchange.PermissionScope.None);
            break;
          case Owned:
            info.setEditItems(coldfusion.exchange.PermissionScope.Owned);
            break;
        }
      }
      FolderPermissionLevel permissionLevel = folderPermission.getPermissionLevel();
      if (null != permissionLevel) {
        switch (permissionLevel) {
          case Author:
            info.setPermissionLevel(coldfusion.exchange.FolderPermissionLevel.Author);
            break;
          case Contributor:
            info.setPermissionLevel(coldfusion.exchange.FolderPermissionLevel.Contributor);
            break;
          case Custom:
            info.setPermissionLevel(coldfusion.exchange.FolderPermissionLevel.Custom);
            break;
          case Editor:
            info.setPermissionLevel(coldfusion.exchange.FolderPermissionLevel.Editor);
            break;
          case FreeBusyTimeAndSubjectAndLocation:
            info.setPermissionLevel(coldfusion.exchange.FolderPermissionLevel.FreeBusyTimeAndSubjectAndLocation);
            break;
          case FreeBusyTimeOnly:
            info.setPermissionLevel(coldfusion.exchange.FolderPermissionLevel.FreeBusyTimeOnly);
            break;
          case None:
            info.setPermissionLevel(coldfusion.exchange.FolderPermissionLevel.None);
            break;
          case NoneditingAuthor:
            info.setPermissionLevel(coldfusion.exchange.FolderPermissionLevel.NoneditingAuthor);
            break;
          case Owner:
            info.setPermissionLevel(coldfusion.exchange.FolderPermissionLevel.Owner);
            break;
          case PublishingAuthor:
            info.setPermissionLevel(coldfusion.exchange.FolderPermissionLevel.PublishingAuthor);
            break;
          case PublishingEditor:
            info.setPermissionLevel(coldfusion.exchange.FolderPermissionLevel.PublishingEditor);
            break;
          case Reviewer:
            info.setPermissionLevel(coldfusion.exchange.FolderPermissionLevel.Reviewer);
            break;
        }
      }
      FolderPermissionReadAccess readItems = folderPermission.getReadItems();
      if (null != readItems) {
        switch (readItems) {
          case FullDetails:
            info.setReadItems(coldfusion.exchange.FolderPermissionReadAccess.FullDetails);
            break;
          case None:
            info.setReadItems(coldfusion.exchange.FolderPermissionReadAccess.None);
            break;
          case TimeAndSubjectAndLocation:
            info.setReadItems(coldfusion.exchange.FolderPermissionReadAccess.TimeAndSubjectAndLocation);
            break;
          case TimeOnly:
            info.setReadItems(coldfusion.exchange.FolderPermissionReadAccess.TimeOnly);
            break;
        }
      }
      // The user id keeps the display name, SMTP address and SID. Only the standard users
      // Anonymous and Default are mapped.
      UserId userId = folderPermission.getUserId();
      if (null != userId) {
        UserIdInfo userIdInfo = new UserIdInfo();
        userIdInfo.setDisplayName(userId.getDisplayName());
        userIdInfo.setPrimarySmtpAddress(userId.getPrimarySmtpAddress());
        userIdInfo.setSID(userId.getSID());
        StandardUser standardUser = userId.getstandardUser();
        if (null != standardUser) {
          switch (standardUser) {
            case Anonymous:
              userIdInfo.setStandardUser(coldfusion.exchange.StandardUser.Anonymous);
              break;
            case Default:
              userIdInfo.setStandardUser(coldfusion.exchange.StandardUser.Default);
              break;
          }
        }
        info.setUserId(userIdInfo);
      }
      permissionList.add(info);
    }
    return permissionList;
  }

  /**
   * Copies every managed-folder field directly. Unlike the other readers, nothing here catches
   * exceptions, so any failure passes to the caller, where it is caught.
   */
  private static ManagedFolderInfo createCFManagedFolderinfo(ManagedFolderInformation managedFolderInformation) {
    ManagedFolderInfo info = new ManagedFolderInfo();
    info.setCanDelete(managedFolderInformation.getCanDelete());
    info.setCanRenameOrMove(managedFolderInformation.getCanRenameOrMove());
    info.setHasQuota(managedFolderInformation.getHasQuota());
    info.setIsManagedFoldersRoot(managedFolderInformation.getIsManagedFoldersRoot());
    info.setMustDisplayComment(managedFolderInformation.getMustDisplayComment());
    info.setComment(managedFolderInformation.getComment());
    info.setFolderSize(managedFolderInformation.getFolderSize());
    info.setManagedFolderId(managedFolderInformation.getManagedFolderId());
    info.setHomePage(managedFolderInformation.getHomePage());
    info.setStorageQuota(managedFolderInformation.getStorageQuota());
    return info;
  }

  /**
   * Sets the not null CF Folder values in Server Folder
   * 
   * @param serverFolder Folder
   * @param folder ExchangeFolderInfo
   * @throws Exception Exception
   */
  public static void setNonNullValues(Folder serverFolder, ExchangeFolderExtendedInfo folder) throws Exception {
    // Only the display name and folder class are written back to the server folder, each only when
    // non-null.
    String value = folder.getDisplayName();
    if (null != value) {
      serverFolder.setDisplayName(value);
    }
    value = folder.getFolderClass();
    if (null != value) {
      serverFolder.setFolderClass(value);
    }
  }

  /**
   * Creates search filter collection based on filter information
   * 
   * @param filter FolderFilterInfo
   * @return SearchFilterCollection
   */
  public static SearchFilterCollection createSearchFilter(FolderFilterInfo filter) {
    // For the count fields, -1 means no bound and the other values are inclusive. For example, a
    // from-unread of 1 with a to-unread of -1 matches folders with at least one unread item.
    SearchFilterCollection collection = new SearchFilterCollection();
    int fromChildFolderCount = filter.getFromChildFolderCount();
    if (-1 != fromChildFolderCount) {
      collection.add(createGreaterThanEqFilter(fromChildFolderCount, FolderSchema.ChildFolderCount));
    }
    int toChildFolderCount = filter.getToChildFolderCount();
    if (-1 != toChildFolderCount) {
      collection.add(createLessThanEqFilter(toChildFolderCount, FolderSchema.ChildFolderCount));
    }
    String value = filter.getDisplayName();
    if (null != value) {
      collection.add(createComponentFilter(value, FolderSchema.DisplayName));
    }
    value = filter.getFolderClass();
    if (null != value) {
      collection.add(createComponentFilter(value, FolderSchema.FolderClass));
    }
    EffectiveRights effectiveRights = filter.getEffectiveRights();
    if (null != effectiveRights) {
      collection.add(createEffectiveRightsFilter(effectiveRights));
    }
    int fromTotalCount = filter.getFromTotalCount();
    if (-1 != fromTotalCount) {
      collection.add(createGreaterThanEqFilter(fromTotalCount, FolderSchema.TotalCount));
    }
    int toTotalCount = filter.getToTotalCount();
    if (-1 != toTotalCount) {
      collection.add(createLessThanEqFilter(toTotalCount, FolderSchema.TotalCount));
    }
    int fromUnreadCount = filter.getFromUnreadCount();
    if (-1 != fromUnreadCount) {
      collection.add(createGreaterThanEqFilter(fromUnreadCount, FolderSchema.UnreadCount));
    }
    int toUnreadCount = filter.getToUnreadCount();
    if (-1 != toUnreadCount) {
      collection.add(createLessThanEqFilter(toUnreadCount, FolderSchema.UnreadCount));
    }
    return collection;
  }

  /**
   * Matches the folder's effective rights against one EWS value with the same name as the CF
   * value.
   */
  private static SearchFilter createEffectiveRightsFilter(EffectiveRights effectiveRights) {
    IsEqualTo filter = new IsEqualTo();
    filter.setPropertyDefinition(FolderSchema.EffectiveRights);
    switch (effectiveRights) {
      case CreateAssociated:
        filter.setValue(microsoft.exchange.webservices.data.EffectiveRights.CreateAssociated);
        break;
      case CreateContents:
        filter.setValue(microsoft.exchange.webservices.data.EffectiveRights.CreateContents);
        break;
      case CreateHierarchy:
        filter.setValue(microsoft.exchange.webservices.data.EffectiveRights.CreateHierarchy);
        break;
      case Delete:
        filter.setValue(microsoft.exchange.webservices.data.EffectiveRights.Delete);
        break;
      case Modify:
        filter.setValue(microsoft.exchange.webservices.data.EffectiveRights.Modify);
        break;
      case None:
        filter.setValue(microsoft.exchange.webservices.data.EffectiveRights.None);
        break;
      case Read:
        filter.setValue(microsoft.exchange.webservices.data.EffectiveRights.Read);
        break;
      case ViewPrivateItems:
        filter.setValue(microsoft.exchange.webservices.data.EffectiveRights.ViewPrivateItems);
        break;
    }
    return filter;
  }

  /**
   * Creates the server folder from server folder info
   * 
   * @param service ExchangeService
   * @param folder ExchangeFolderInfo
   * @return Folder
   * @throws Exception Exception
   */
  public static Folder createServerFolder(ExchangeService service, ExchangeFolderExtendedInfo folder) throws Exception {
    // Builds an unsaved Folder carrying the display name and class. Binding it under a parent and
    // saving it are left to the caller.
    Folder serverFolder = new Folder(service);
    setNonNullValues(serverFolder, folder);
    return serverFolder;
  }

  /**
   * Creates the CFEmail Address from server email address
   * 
   * @param emailAddress EmailAddress
   * @return EmailAddress
   */
  public static EmailAddress createCFEmailAddress(microsoft.exchange.webservices.data.EmailAddress emailAddress) {
    // EmailAddress without a qualifier here is the CF type resolved in this package, not the EWS
    // class. Null fields are skipped, and the mailbox type is mapped to the CF enum of the same
    // name.
    EmailAddress cfAddress = new EmailAddress();

    String address = emailAddress.getAddress();
    if (null != address) {
      cfAddress.setAddress(address);
    }
    ItemId id = emailAddress.getId();
    if (null != id) {
      cfAddress.setId(id.getUniqueId());
    }
    MailboxType mailboxType = emailAddress.getMailboxType();
    if (null != mailboxType) {
      switch (mailboxType) {
        case Contact:
          cfAddress.setMailboxType(MailBoxType.Contact);
          break;
        case ContactGroup:
          cfAddress.setMailboxType(MailBoxType.ContactGroup);
          break;
        case Mailbox:
          cfAddress.setMailboxType(MailBoxType.Mailbox);
          break;
        case OneOff:
          cfAddress.setMailboxType(MailBoxType.OneOff);
          break;
        case PublicFolder:
          cfAddress.setMailboxType(MailBoxType.PublicFolder);
          break;
        case PublicGroup:
          cfAddress.setMailboxType(MailBoxType.PublicGroup);
          break;
        case Unknown:
          cfAddress.setMailboxType(MailBoxType.Unknown);
          break;
      }
    }
    String name = emailAddress.getName();
    if (null != name) {
      cfAddress.setName(name);
    }
    String routingType = emailAddress.getRoutingType();
    if (null != routingType) {
      cfAddress.setRoutingType(routingType);
    }
    return cfAddress;
  }

  /**
   * Creates the server email address from CF address
   * 
   * @param emailAddress EmailAddress
   * @return microsoft.exchange.webservices.EmailAddress
   * @throws Exception Exception
   */
  public static microsoft.exchange.webservices.data.EmailAddress createServerEmailAddress(EmailAddress emailAddress) throws Exception {
    // The reverse of createCFEmailAddress. A CF id string is wrapped in an ItemId, and a null
    // field leaves the server default in place.
    microsoft.exchange.webservices.data.EmailAddress serverAddress = new microsoft.exchange.webservices.data.EmailAddress();
    String address = emailAddress.getAddress();
    if (null != address) {
      serverAddress.setAddress(address);
    }
    String id = emailAddress.getId();
    if (null != id) {
      serverAddress.setId(new ItemId(id));
    }
    MailBoxType mailboxType = emailAddress.getMailboxType();
    if (null != mailboxType) {
      switch (mailboxType) {
        case Contact:
          serverAddress.setMailboxType(MailboxType.Contact);
          break;
        case ContactGroup:
          serverAddress.setMailboxType(MailboxType.ContactGroup);
          break;
        case Mailbox:
          serverAddress.setMailboxType(MailboxType.Mailbox);
          break;
        case OneOff:
          serverAddress.setMailboxType(MailboxType.OneOff);
          break;
        case PublicFolder:
          serverAddress.setMailboxType(MailboxType.PublicFolder);
          break;
        case PublicGroup:
          serverAddress.setMailboxType(MailboxType.PublicGroup);
          break;
        case Unknown:
          serverAddress.setMailboxType(MailboxType.Unknown);
          break;
      }
    }
    String name = emailAddress.getName();
    if (null != name) {
      serverAddress.setName(name);
    }
    String routingType = emailAddress.getRoutingType();
    if (null != routingType) {
      serverAddress.setRoutingType(routingType);
    }
    return serverAddress;
  }

  /**
   * Creates the CFUserAvailability which contains info about AttendeeAvailable
   * using the service UserAvailability
   * 
   * @param userAvailability UserAvailability
   * @return CFUserAvailability
   */
  public static CFUserAvailability createCFUserAvailability(GetUserAvailabilityResults userAvailability) {
    // Converts every attendee availability result, then the suggestions. A
    // ServiceResponseException while fetching suggestions is swallowed, leaving the result with
    // attendee data only.
    CFUserAvailability cfAvailability = new CFUserAvailability();

    ServiceResponseCollection<microsoft.exchange.webservices.data.AttendeeAvailability> attendeesAvailability = userAvailability.getAttendeesAvailability();
    if (null != attendeesAvailability && attendeesAvailability.getCount() > 0) {
      for (microsoft.exchange.webservices.data.AttendeeAvailability attendeeAvailability : attendeesAvailability) {
        AttendeeAvailability availability = createCFAttendeeAvailability(attendeeAvailability);
        cfAvailability.addAttendeeAvailability(availability);
      }
    }

    try {
      Collection<microsoft.exchange.webservices.data.Suggestion> suggestions = userAvailability.getSuggestions();
      if (null != suggestions && suggestions.size() > 0) {
        for (microsoft.exchange.webservices.data.Suggestion suggestion : suggestions) {
          Suggestion cfSuggestion = createCFSuggestion(suggestion);
          cfAvailability.addSuggestion(cfSuggestion);
        }
      }
    }
    catch (ServiceResponseException e) {
    }
    return cfAvailability;
  }

  /**
   * Converts one day's suggestion, including each nested time suggestion and its conflicts. Enum
   * values become their String.valueOf names.
   */
  private static Suggestion createCFSuggestion(microsoft.exchange.webservices.data.Suggestion suggestion) {
    Suggestion cfSuggestion = new Suggestion();
    Date date = suggestion.getDate();
    if (null != date) {
      cfSuggestion.setDate(date);
    }
    SuggestionQuality quality = suggestion.getQuality();
    if (null != quality) {
      cfSuggestion.setQuality(String.valueOf(quality));
    }
    Collection<microsoft.exchange.webservices.data.TimeSuggestion> timeSuggestions = suggestion.getTimeSuggestions();
    if (null != timeSuggestions && timeSuggestions.size() > 0) {
      for (microsoft.exchange.webservices.data.TimeSuggestion timeSuggestion : timeSuggestions) {
        cfSuggestion.addTimeSuggestion(createCFTimeSuggestion(timeSuggestion));
      }
    }
    return cfSuggestion;
  }

  private static TimeSuggestion createCFTimeSuggestion(microsoft.exchange.webservices.data.TimeSuggestion timeSuggestion) {
    TimeSuggestion cfTimeSuggestion = new TimeSuggestion();
    Date meetingTime = timeSuggestion.getMeetingTime();
    if (null != meetingTime) {
      cfTimeSuggestion.setMeetingTime(meetingTime);
    }
    SuggestionQuality quality = timeSuggestion.getQuality();
    if (null != quality) {
      cfTimeSuggestion.setQuality(String.valueOf(quality));
    }
    Collection<microsoft.exchange.webservices.data.Conflict> conflicts = timeSuggestion.getConflicts();
    if (null != conflicts && conflicts.size() > 0) {
      for (microsoft.exchange.webservices.data.Conflict conflict : conflicts) {
        cfTimeSuggestion.addConflict(createCFConflict(conflict));
      }
    }
    cfTimeSuggestion.setWorkTime(timeSuggestion.isWorkTime());
    return cfTimeSuggestion;
  }

  /**
   * The member counts are copied directly. The conflict type and the free/busy status are stored
   * as enum name strings when present.
   */
  private static Conflict createCFConflict(microsoft.exchange.webservices.data.Conflict conflict) {
    Conflict cfConflict = new Conflict();
    ConflictType conflictType = conflict.getConflictType();
    if (null != conflictType) {
      cfConflict.setConflictType(String.valueOf(conflictType));
    }
    LegacyFreeBusyStatus freeBusyStatus = conflict.getFreeBusyStatus();
    if (null != freeBusyStatus) {
      cfConflict.setFreeBusyStatus(String.valueOf(freeBusyStatus));
    }
    cfConflict.setNumberOfMembers(conflict.getNumberOfMembers());
    cfConflict.setNumberOfMembersAvailable(conflict.getNumberOfMembersAvailable());
    cfConflict.setNumberOfMembersWithConflict(conflict.getNumberOfMembersWithConflict());
    cfConflict.setNumberOfMembersWithNoData(conflict.getNumberOfMembersWithNoData());
    return cfConflict;
  }

  /**
   * Creates the CF attendee availability using server attendee available
   * 
   * @param attendeeAvailability microsoft.exchange.webservices.AttendeeAvailable
   * @return
   */
  private static AttendeeAvailability createCFAttendeeAvailability(microsoft.exchange.webservices.data.AttendeeAvailability attendeeAvailability) {

    // Collects the calendar events, the merged free/busy statuses as strings, the view type and
    // the working hours. Null or empty collections are skipped.
    AttendeeAvailability availability = new AttendeeAvailability();
    Collection<microsoft.exchange.webservices.data.CalendarEvent> calendarEvents = attendeeAvailability.getCalendarEvents();
    if (null != calendarEvents && calendarEvents.size() > 0) {
      for (microsoft.exchange.webservices.data.CalendarEvent calendarEvent : calendarEvents) {
        CalendarEvent event = createCFCalendarEvent(calendarEvent);
        availability.addCalendarEvent(event);
      }
    }
    Collection<LegacyFreeBusyStatus> mergedFreeBusyStatus = attendeeAvailability.getMergedFreeBusyStatus();
    if (null != mergedFreeBusyStatus && mergedFreeBusyStatus.size() > 0) {
      for (LegacyFreeBusyStatus legacyFreeBusyStatus : mergedFreeBusyStatus) {
        availability.addFreeBusyStatus(String.valueOf(legacyFreeBusyStatus));
      }
    }
    FreeBusyViewType viewType = attendeeAvailability.getViewType();
    if (null != viewType) {
      availability.setViewType(String.valueOf(viewType));
    }
    microsoft.exchange.webservices.data.WorkingHours workingHours = attendeeAvailability.getWorkingHours();
    if (null != workingHours) {
      availability.setWorkingHours(createCFWorkingHours(workingHours));
    }
    return availability;
  }

  /**
   * The days become enum name strings, and the start and end are copied as returned.
   * createCFTimeZone turns a missing time zone into null.
   */
  private static WorkingHours createCFWorkingHours(microsoft.exchange.webservices.data.WorkingHours workingHours) {
    WorkingHours cfWorkingHours = new WorkingHours();
    Collection<DayOfTheWeek> daysOfTheWeek = workingHours.getDaysOfTheWeek();
    if (null != daysOfTheWeek && daysOfTheWeek.size() > 0) {
      for (DayOfTheWeek dayOfTheWeek : daysOfTheWeek) {
        cfWorkingHours.addDayOfTheWeek(String.valueOf(dayOfTheWeek));
      }
    }
    cfWorkingHours.setStartTime(workingHours.getStartTime());
    cfWorkingHours.setEndTime(workingHours.getEndTime());
    TimeZoneDefinition timeZone = workingHours.getTimeZone();
    cfWorkingHours.setTimeZone(createCFTimeZone(timeZone));
    return cfWorkingHours;
  }

  private static CFTimeZone createCFTimeZone(TimeZoneDefinition timeZone) {
    CFTimeZone zone = null;
    if (null != timeZone) {
      zone = new CFTimeZone();
      zone.setId(timeZone.getId());
      zone.setName(timeZone.getName());
    }
    return zone;
  }

  /**
   * Copies the event times and status, and its details only when the server returned them.
   */
  private static CalendarEvent createCFCalendarEvent(microsoft.exchange.webservices.data.CalendarEvent calendarEvent) {
    CalendarEvent event = new CalendarEvent();
    Date startTime = calendarEvent.getStartTime();
    if (null != startTime) {
      event.setStartTime(startTime);
    }
    Date endTime = calendarEvent.getEndTime();
    if (null != endTime) {
      event.setEndTime(endTime);
    }
    LegacyFreeBusyStatus freeBusyStatus = calendarEvent.getFreeBusyStatus();
    if (null != freeBusyStatus) {
      event.setFreeBusyStatus(String.valueOf(freeBusyStatus));
    }
    microsoft.exchange.webservices.data.CalendarEventDetails details = calendarEvent.getDetails();
    if (null != details) {
      event.setDetails(createCFCalanderEventDetails(details));
    }
    return event;
  }

  private static CalendarEventDetails createCFCalanderEventDetails(microsoft.exchange.webservices.data.CalendarEventDetails details) {
    CalendarEventDetails cfDetails = new CalendarEventDetails();
    String location = details.getLocation();
    if (null != location) {
      cfDetails.setLocation(location);
    }
    String storeId = details.getStoreId();
    if (null != storeId) {
      cfDetails.setStoreId(storeId);
    }
    String subject = details.getSubject();
    if (null != subject) {
      cfDetails.setSubject(subject);
    }
    cfDetails.setException(details.isException());
    cfDetails.setMeeting(details.isMeeting());
    cfDetails.setPrivate(details.isPrivate());
    cfDetails.setRecurring(details.isRecurring());
    cfDetails.setReminderSet(details.isReminderSet());
    return cfDetails;
  }

  /**
   * Creates the CF conversation using given server conversation
   * 
   * @param conversation
   * @return CFConversation
   */
  public static CFConversation createCFConversation(Conversation conversation) {
    // Copies each conversation property under its own guard. String entries are trimmed before
    // being added, and id collections keep only the unique ids. The server Conversation object is
    // also attached so later operations can act on it.
    CFConversation cfConversation = new CFConversation();
    try {
      StringList categories = conversation.getCategories();
      if (null != categories && categories.getSize() > 0) {
        for (String category : categories) {
          cfConversation.addCategory(category.trim());
        }
      }
    }
    catch (ArgumentException e) {
    }
    try {
      ConversationFlagStatus flagStatus = conversation.getFlagStatus();
      if (null != flagStatus) {
        cfConversation.setFlagStatus(String.valueOf(flagStatus));
      }
    }
    catch (ArgumentException e) {
    }

    try {
      StringList globalCategories = conversation.getGlobalCategories();
      if (null != globalCategories && globalCategories.getSize() > 0) {
        for (String category : globalCategories) {
          cfConversation.addGlobalCategory(category.trim());
        }
      }
    }
    catch (ArgumentException e) {
    }

    try {
      ConversationFlagStatus globalFlagStatus = conversation.getGlobalFlagStatus();
      if (null != globalFlagStatus) {
        cfConversation.setGlobalFlagStatus(String.valueOf(globalFlagStatus));
      }
    }
    catch (ArgumentException e) {
    }
    try {
      cfConversation.setGlobalHasAttachments(conversation.getGlobalHasAttachments());
    }
    catch (ServiceLocalException e) {
    }
    try {
      Importance globalImportance = conversation.getGlobalImportance();
      if (null != globalImportance) {
        cfConversation.setGlobalImportance(String.valueOf(globalImportance));
      }
    }
    catch (Exception e) {
    }
    try {
      StringList globalItemClasses = conversation.getGlobalItemClasses();
      if (null != globalItemClasses && globalItemClasses.getSize() > 0) {
        for (String globalItemClass : globalItemClasses) {
          cfConversation.addGlobalItemClass(globalItemClass.trim());
        }
      }
    }
    catch (Exception e) {
    }
    try {
      ItemIdCollection globalItemIds = conversation.getGlobalItemIds();
      if (null != globalItemIds && globalItemIds.getCount() > 0) {
        for (ItemId globalItemId : globalItemIds) {
          cfConversation.addGlobalItemId(globalItemId.getUniqueId());
        }
      }
    }
    catch (Exception e) {
    }
    try {
      cfConversation.setGlobalLastDeliveryTime(conversation.getGlobalLastDeliveryTime());
    }
    catch (Exception e) {
    }
    try {
      cfConversation.setGlobalMessageCount(conversation.getGlobalMessageCount());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfConversation.setGlobalSize(conversation.getGlobalSize());
    }
    catch (ServiceLocalException e) {
    }
    try {
      StringList globalUniqueRecipients = conversation.getGlobalUniqueRecipients();
      if (null != globalUniqueRecipients && globalUniqueRecipients.getSize() > 0) {
        for (String globalUniqueRecipient : globalUniqueRecipients) {
          cfConversation.addGlobalUniqueRecipient(globalUniqueRecipient.trim());
        }
      }
    }
    catch (Exception e) {
    }
    try {
      StringList globalUniqueSenders = conversation.getGlobalUniqueSenders();
      if (null != globalUniqueSenders && globalUniqueSenders.getSize() > 0) {
        for (String globalUniqueSender : globalUniqueSenders) {
          cfConversation.addGlobalUniqueSender(globalUniqueSender.trim());
        }
      }
    }
    catch (Exception e) {
    }
    try {
      StringList globalUniqueUnreadSenders = conversation.getGlobalUniqueUnreadSenders();
      if (null != globalUniqueUnreadSenders && globalUniqueUnreadSenders.getSize() > 0) {
        for (String globalUniqueUnreadSender : globalUniqueUnreadSenders) {
          cfConversation.addGlobalUniqueUnreadSender(globalUniqueUnreadSender.trim());
        }
      }
    }
    catch (ArgumentException e) {
    }
    try {
      cfConversation.setGlobalUnreadCount(conversation.getGlobalUnreadCount());
    }
    catch (ArgumentException e) {
    }
    try {
      cfConversation.setHasAttachments(conversation.getHasAttachments());
    }
    catch (ServiceLocalException e) {
    }
    try {
      ConversationId id = conversation.getId();
      if (null != id) {
        cfConversation.setId(id.getUniqueId());
      }
    }
    catch (ServiceLocalException e) {
    }
    try {
      Importance importance = conversation.getImportance();
      if (null != importance) {
        cfConversation.setImportance(String.valueOf(importance));
      }
    }
    catch (Exception e) {
    }
    try {
      StringList itemClasses = conversation.getItemClasses();
      if (null != itemClasses && itemClasses.getSize() > 0) {
        for (String itemClass : itemClasses) {
          cfConversation.addItemClass(itemClass.trim());
        }
      }
    }
    catch (Exception e) {
    }
    try {
      ItemIdCollection itemIds = conversation.getItemIds();
      if (null != itemIds && itemIds.getCount() > 0) {
        for (ItemId itemId : itemIds) {
          cfConversation.addItemId(itemId.getUniqueId());
        }
      }
    }
    catch (Exception e) {
    }
    try {
      cfConversation.setLastDeliveryTime(conversation.getLastDeliveryTime());
    }
    catch (Exception e) {
    }
    try {
      cfConversation.setMessageCount(conversation.getMessageCount());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfConversation.setSize(conversation.getSize());
    }
    catch (ServiceLocalException e) {
    }
    try {
      cfConversation.setTopic(conversation.getTopic());
    }
    catch (ArgumentException e) {
    }
    try {
      StringList uniqueRecipients = conversation.getUniqueRecipients();
      if (null != uniqueRecipients && uniqueRecipients.getSize() > 0) {
        for (String uniqueRecipient : uniqueRecipients) {
          cfConversation.addUniqueRecipient(uniqueRecipient.trim());
        }
      }
    }
    catch (Exception e) {
    }
    try {
      StringList uniqueSenders = conversation.getUniqueSenders();
      if (null != uniqueSenders && uniqueSenders.getSize() > 0) {
        for (String uniqueSender : uniqueSenders) {
          cfConversation.addUniqueSender(uniqueSender.trim());
        }
      }
    }
    catch (Exception e) {
    }
    try {
      StringList uniqueUnreadSenders = conversation.getUniqueUnreadSenders();
      if (null != uniqueUnreadSenders && uniqueUnreadSenders.getSize() > 0) {
        for (String uniqueUnreadSender : uniqueUnreadSenders) {
          cfConversation.addUniqueUnreadSender(uniqueUnreadSender.trim());
        }
      }
    }
    catch (ArgumentException e) {
    }
    try {
      cfConversation.setUnreadCount(conversation.getUnreadCount());
    }
    catch (ArgumentException e) {
    }

    // keep the server conversation on the CF conversation
    cfConversation.setConversation(conversation);
    return cfConversation;
  }

  /**
   * Filter the conversation locally
   * 
   * @param cfConversations List<CFConversation>
   * @param filter CFConversationFilter
   * @return
   */
  public static ArrayList<CFConversation> filterConversations(List<CFConversation> cfConversations, CFConversationFilter filter) {
    // Keeps the matching conversations in input order. With a positive maxRows, the loop stops as
    // soon as that many have matched, and -1 means no limit. For example, a maxRows of 2 returns
    // the first two matches.
    ArrayList<CFConversation> filteredConversations = new ArrayList<CFConversation>();

    for (CFConversation cfConversation : cfConversations) {
      if (cfConversation.matchFilter(filter)) {
        filteredConversations.add(cfConversation);
      }
      if (filter.getMaxRows() != -1 && filteredConversations.size() == filter.getMaxRows()) {
        break;
      }
    }

    return filteredConversations;
  }

  /**
   * Reuses the appointment field mapping on the mail-meeting object, then uses the appointment's
   * unique item id as the meeting UID.
   */
  public static ExchangeMailMeeting createCFExchangeMailMeeting(Appointment associatedAppointment) {
    ExchangeMailMeeting mailMeeting = new ExchangeMailMeeting();
    setAppointmentFields(associatedAppointment, mailMeeting);
    try {
      mailMeeting.setMeetingUID(associatedAppointment.getId().getUniqueId());
    }
    catch (ServiceLocalException e) {
    }

    return mailMeeting;
  }

  /**
   * Converts the date to local timezone if the conversionType is utc2local and
   * local to UTC if it is local2utc
   * 
   * @param conversionType String
   * @param date Date
   * @return Date
   */
  public static Date normalizeDate(String conversionType, Date date) {
    // Shifts the instant by the hour and minute offsets that DateUtils reports for that particular
    // date, adding them for local2utc and subtracting them for any other conversion type. For
    // example, offsets of 5 and 30 move a local2utc time forward by 5 hours 30 minutes. A missing
    // offset entry skips that part of the shift.
    Map timeZoneInfo = DateUtils.getTimeZoneInfo(date);
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    Integer utcHourOffset = (Integer) timeZoneInfo.get("utcHourOffset");
    Integer utcMinOffset = (Integer) timeZoneInfo.get("utcMinuteOffset");
    if (null != utcHourOffset) {
      if (conversionType.equals("local2utc")) {
        cal.add(Calendar.HOUR_OF_DAY, utcHourOffset);
      } else {
        cal.add(Calendar.HOUR_OF_DAY, utcHourOffset * -1);
      }
    }
    if (null != utcMinOffset) {
      if (conversionType.equals("local2utc")) {
        cal.add(Calendar.MINUTE, utcMinOffset);
      } else {
        cal.add(Calendar.MINUTE, utcMinOffset * -1);
      }
    }
    return cal.getTime();
  }

}
