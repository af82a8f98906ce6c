package oasis.names.tc.wsrp.v1.types;

/** Stand-in for the WSRP 1.0 types of WSRP4J (not served by Maven Central): the description of a portlet's properties (none are described). */
public class ModelDescription {
}
