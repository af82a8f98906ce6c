/*
 * Holds the string constants shared by the SOAP code: dispatcher URL paths, SOAPAction prefixes
 * and the namespace URIs bound to envelope prefixes. SOAPFormatter implements this interface, so
 * it uses these names unqualified.
 */
package com.jalvivik.jnbcore.formatters.soap;

/**
 * Namespace constants for SOAP objects used while serializing
 */
public interface SOAPNamespaceConstants {
  // Strings that always have a quote in front of them have 
  // the full string, and a separate string without the leading character.

  String JNB_SOAPURL = "/JNBDispatcher";
  String JNB_DOTNET_SOAPURL = "/JNBDotNetDispatcher";

  String SOAPACTION_PREFIX     = "\"http://schemas.microsoft.com/clr/nsassem/";
  String SOAPACTION_PREFIX1    = "http://schemas.microsoft.com/clr/nsassem/";
  String SOAPACTION_PREFIX2    = "\"http://schemas.microsoft.com/clr/ns/";
  String SOAPACTION_PREFIX3    = "http://schemas.microsoft.com/clr/ns/";
  /**
   * generateSOAPResponse joins SOAPACTION_PREFIX1 and this value to name the response element's
   * namespace, which gives the same URI as NS_I2.
   */
  String SOAPACTION_MIDDLE     = "com.jalvivik.jnbcore.IJNBDispatcher/JNBShare";
  String SOAPACTION_MIDDLE2    = "com.jalvivik.jnbcore.JNBDispatcher/JNBShare";
  String SOAPACTION_DOTNET_MIDDLE     = "com.jalvivik.jnbcore.IJNBDotNetDispatcher/JNBShare";
  char   SOAPACTION_METHODSEPARATOR = '#';

  //SOAP envelope
  String SOAP_ENV_ENVELOPE  = "SOAP-ENV:Envelope";
  
  //Namespaces
  String NS_XSI             = "http://www.w3.org/2001/XMLSchema-instance";
  String NS_XSD             = "http://www.w3.org/2001/XMLSchema";
  String NS_SOAP_ENC        = "http://schemas.xmlsoap.org/soap/encoding/";
  /**
   * Namespace of the Envelope, Body and Fault elements that SOAPFormatter creates.
   */
  String NS_SOAP_ENV        = "http://schemas.xmlsoap.org/soap/envelope/";
  String NS_CLR             = "http://schemas.microsoft.com/soap/encoding/clr/1.0";

  String NS_SOAP_ENV_ENCODINGSTYLE      = "http://schemas.xmlsoap.org/soap/encoding/"; //same as NS_SOAP_ENC

  String NS_I2              = "http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.IJNBDispatcher/JNBShare";

  String NS_I2_2              = "http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.JNBDispatcher/JNBShare";

  /**
   * newSoapEnvelope binds i2 to this URI for outgoing calls and to NS_I2 for responses and faults.
   */
  String NS_I2_DOTNET         = "http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.IJNBDotNetDispatcher/JNBShare";
  /**
   * Namespace of the a3:JNBException element that a fault carries for an exception thrown by the
   * invoked method.
   */
  String NS_A3              = "http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore/JNBShare";

  /**
   * a1 is bound to this URI only in fault documents, where the detail element's xsi:type is
   * a1:ServerFault; otherwise a1 is bound to NS_A1_JNBCORE.
   */
  String NS_A1_EXCEPTION              = "http://schemas.microsoft.com/clr/ns/System.Runtime.Serialization.Formatters";
  String NS_A1_JNBCORE              = "http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore/JNBShare";
  String NS_A2              = "http://schemas.microsoft.com/clr/ns/System";
  String XML_NS_2000       = "http://www.w3.org/2000/xmlns/";
  String NS_A2_JNBCORE      = "http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore/JNBShare%2C%20Version=1.3.0.0%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3Db18a44fb28aea122";
}
