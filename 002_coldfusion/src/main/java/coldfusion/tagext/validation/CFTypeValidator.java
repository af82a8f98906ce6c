/*
 * The contract that every concrete validator and every factory-built validator implements through
 * one validate call.
 */
package coldfusion.tagext.validation;

/**
 * A check of one CFML data type or rule (IsValid, cfparam type, argument types). validate returns
 * quietly when the value passes and throws CFTypeValidationException when it does not.
 */
public abstract class CFTypeValidator {

    public abstract void validate(Object value) throws CFTypeValidationException;
}
