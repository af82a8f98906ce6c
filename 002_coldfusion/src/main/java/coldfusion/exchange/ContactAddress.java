package coldfusion.exchange;

import coldfusion.exchange.webservice.EmailAddress;

/**
 * A postal address of a contact: the street, city, state, postal code and country of an EmailAddress.
 */
public class ContactAddress extends EmailAddress {
}
