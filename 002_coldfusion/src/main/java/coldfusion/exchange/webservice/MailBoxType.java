/*
 * Seven mailbox kinds as enum constants, with Unknown declared first.
 */
package coldfusion.exchange.webservice;

public enum MailBoxType {
    Unknown,
    OneOff,
    Mailbox,
    PublicFolder,
    PublicGroup,
    ContactGroup,
    Contact
}
