/*
 * Defines the error types that the Exchange tag code raises, each as an inner class of this
 * holder, and pairs each type with a static helper that builds it and throws it. Errors about tag
 * attribute values extend InvalidExchangeAttributeValueException. Connection, HTTP and mailbox
 * resource errors extend ExchangeException. The exception classes are non-static inner classes, so
 * every instance needs an enclosing ExchangeExceptions object; the static helpers all supply the
 * one shared instance held in attribExceptions. Catchers tell failures apart by subtype and read
 * the public fields for the attribute, tag, host, path or code involved.
 */
package coldfusion.tagext.net.exchange;

public class ExchangeExceptions {
    /**
     * The enclosing instance for every attribExceptions.new expression below. It is created during
     * class initialization, which finishes before any static helper body runs, so it is not null
     * when a helper uses it. The holder declares no instance state, so callers on different
     * threads share only the outer reference that each exception keeps.
     */
    private static ExchangeExceptions attribExceptions = new ExchangeExceptions();

    /**
     * Stores its argument in recurrenceType rather than in an attribName field as most siblings
     * do, so catch blocks must read that field by this name.
     */
    public class InvalidRecurrenceTypeException extends InvalidExchangeAttributeValueException {
        public String recurrenceType;

        public InvalidRecurrenceTypeException(String  attribName){
            recurrenceType = attribName;
        }
    }

    /**
     * Always throws and never returns normally. The compiler still treats the call as one that can
     * complete, so a caller inside a value-returning method needs a return or throw after it.
     */
    public static void throwInvalidRecurrenceTypeException(String attribName) throws InvalidRecurrenceTypeException {
        throw attribExceptions.new InvalidRecurrenceTypeException(attribName);
    }

    /**
     * Records a tag name instead of an attribute name, so the catcher learns which tag was
     * involved rather than which attribute.
     */
    public class MultipleUIDsInModifyActionException extends InvalidExchangeAttributeValueException {
        public String   tagName;

        public MultipleUIDsInModifyActionException(String tagName){
            this.tagName = tagName;
        }
    }

    /**
     * Like the other helpers, it creates the exception against the shared outer instance and
     * throws it immediately, with no other work.
     */
    public static void throwMultipleUIDsInModifyActionException(String tagName) throws MultipleUIDsInModifyActionException  {
        throw attribExceptions.new MultipleUIDsInModifyActionException(tagName);
    }

    /**
     * Has the same single field as NonPositiveValueException but is a separate type, not a parent
     * or child of it, so a catcher must name each type to handle both.
     */
    public class NegativeValueException extends InvalidExchangeAttributeValueException {
        public String attribName;

        public NegativeValueException(String attribName){
            this.attribName = attribName;
        }
    }

    /**
     * Passes the attribute name through unchanged; a null name stays null in attribName.
     */
    public static void throwNegativeValueException(String attribName) throws NegativeValueException  {
        throw attribExceptions.new NegativeValueException(attribName);
    }

    /**
     * Holds only the attribute name; the rejected value itself is not kept by this type.
     */
    public class NonPositiveValueException extends InvalidExchangeAttributeValueException {
        public String attribName;

        public NonPositiveValueException(String attribName){
            this.attribName = attribName;
        }
    }

    public static void throwNonPositiveValueException(String attribName) throws NonPositiveValueException  {
        throw attribExceptions.new NonPositiveValueException(attribName);
    }

    /**
     * Its helper, throwInvalidAttributeValueException, is declared after the two key exception
     * classes that follow.
     */
    public class InvalidAttributeValueException extends InvalidExchangeAttributeValueException {
        public String attribName;

        public InvalidAttributeValueException(String attribName){
            this.attribName = attribName;
        }
    }

    /**
     * Records both the attribute name and the tag name. Its helper,
     * throwInvalidAttributeKeyException, sits further down beside the helper for the filter
     * variant.
     */
    public class InvalidAttributeKeyException extends InvalidExchangeAttributeValueException {
        public String attribName;
        public String tagName;

        public InvalidAttributeKeyException(String attribName, String tagName){
            this.attribName = attribName;
            this.tagName   = tagName;
        }
    }

    /**
     * Has the same two fields as InvalidAttributeKeyException but does not derive from it, so
     * catching InvalidAttributeKeyException does not catch this type.
     */
    public class InvalidFilterAttributeKeyException extends InvalidExchangeAttributeValueException {
        public String attribName;
        public String tagName;

        public InvalidFilterAttributeKeyException(String attribName, String tagName){
            this.attribName = attribName;
            this.tagName   = tagName;
        }
    }

    /**
     * Throws the plain value variant, which carries only the attribute name and no tag name.
     */
    public static void throwInvalidAttributeValueException(String attribName) throws InvalidAttributeValueException {
        throw attribExceptions.new InvalidAttributeValueException(attribName);
    }

    /**
     * The field name is spelled connectionAttirbute; code that reads it must use that exact
     * spelling.
     */
    public class InvalidConnectionActionException extends InvalidExchangeAttributeValueException {
        public String connectionAttirbute;

        public InvalidConnectionActionException(String  attribName){
            connectionAttirbute = attribName;
        }
    }

    /**
     * Stores the argument in connectionAttirbute, not in an attribName field.
     */
    public static void throwInvalidConnectionActionException(String attribName) throws InvalidConnectionActionException {
        throw attribExceptions.new InvalidConnectionActionException(attribName);
    }


    /**
     * Keeps the offending attribute name in emailAttribute, so a generic handler that reads
     * attribName does not apply to this type.
     */
    public class InvalidEmailException extends InvalidExchangeAttributeValueException {
        public String emailAttribute;

        public InvalidEmailException(String  attribName){
            emailAttribute = attribName;
        }
    }

    public static void throwInvalidEmailException(String attribName) throws InvalidEmailException {
        throw attribExceptions.new InvalidEmailException(attribName);
    }

    /**
     * The field initializers set all three fields to null, and then the constructor body
     * overwrites them, because initializers run first. The fields end up null only when null is
     * passed in.
     */
    public class InvalidRecurrenceFrequency extends InvalidExchangeAttributeValueException {
        public String  attrib1 = null,
                       attrib2 = null,
                       attrib3 = null;

        public InvalidRecurrenceFrequency(String  value1,
                                          String  value2,
                                          String  value3){
            attrib1 = value1;
            attrib2 = value2;
            attrib3 = value3;
        }
    }

    /**
     * Passes the values through in order: value1 goes to attrib1, value2 to attrib2 and value3 to
     * attrib3. Swapping arguments at a call site changes which field a catcher sees.
     */
    public static void throwInvalidRecurrenceFrequency(String  value1,
                                                       String  value2,
                                                       String  value3) throws InvalidRecurrenceFrequency {
        throw attribExceptions.new InvalidRecurrenceFrequency(value1, value2, value3);
      }

    /**
     * The month, day, days and week value errors are four unrelated sibling types with the same
     * attribName field, so no one of them catches another.
     */
    public class InvalidExchangeMonthValue extends InvalidExchangeAttributeValueException {
        public String attribName;
        public InvalidExchangeMonthValue(String name){
            attribName = name;
        }
    }

    public static void throwInvalidExchangeMonthValue(String  attribName) throws InvalidExchangeMonthValue {
        throw attribExceptions.new InvalidExchangeMonthValue(attribName);
    }

    /**
     * Separate from InvalidExchangeDaysValue below, despite the similar name; a catch for one
     * misses the other.
     */
    public class InvalidExchangeDayValue extends InvalidExchangeAttributeValueException {
        public String attribName;
        public InvalidExchangeDayValue(String name){
            attribName = name;
        }
    }

    /**
     * Throws the single-day variant; the plural form has its own helper,
     * throwInvalidExchangeDaysValue.
     */
    public static void throwInvalidExchangeDayValue(String  attribName) throws InvalidExchangeDayValue {
        throw attribExceptions.new InvalidExchangeDayValue(attribName);
    }

    public class InvalidExchangeDaysValue extends InvalidExchangeAttributeValueException {
        public String attribName;
        public InvalidExchangeDaysValue(String name){
            attribName = name;
        }
    }

    public static void throwInvalidExchangeDaysValue(String  attribName) throws InvalidExchangeDaysValue {
        throw attribExceptions.new InvalidExchangeDaysValue(attribName);
    }

    /**
     * Carries the attribute name only, and is thrown through throwInvalidExchangeWeekValue.
     */
    public class InvalidExchangeWeekValue extends InvalidExchangeAttributeValueException {
        public String   attribName;
        public InvalidExchangeWeekValue(String name){
            attribName = name;
        }
    }

    public static void throwInvalidExchangeWeekValue(String  attribName) throws InvalidExchangeWeekValue {
        throw attribExceptions.new InvalidExchangeWeekValue(attribName);
    }

    /**
     * Despite the name, this is an exception type. Like its siblings it extends the attribute
     * value base and records the attribute name.
     */
    public class InvalidCalendarResponseType extends InvalidExchangeAttributeValueException {
        public String attribName;
        public InvalidCalendarResponseType(String name){
            attribName = name;
        }
    }

    public static void throwInvalidCalendarResponseType(String  attribName) throws InvalidCalendarResponseType {
        throw attribExceptions.new InvalidCalendarResponseType(attribName);
    }

    /**
     * The numeric, boolean, string and date value errors are parallel types. Each stores the
     * attribute name in attribName and none derives from another.
     */
    public class InvalidNumericValueException extends InvalidExchangeAttributeValueException {
        public String attribName;
        public InvalidNumericValueException(String  name){
            attribName = name;
        }
    }

    public static void throwInvalidNumericValueException(String  attribName) throws InvalidNumericValueException {
        throw attribExceptions.new InvalidNumericValueException(attribName);
    }

    /**
     * Records only which attribute failed, not the value that was rejected.
     */
    public class InvalidBooleanValueException extends InvalidExchangeAttributeValueException {
        public String attribName;
        public InvalidBooleanValueException(String  name){
            attribName = name;
        }
    }

    public static void throwInvalidBooleanValueException(String  attribName) throws InvalidBooleanValueException {
        throw attribExceptions.new InvalidBooleanValueException(attribName);
    }

    /**
     * Has the same shape as the numeric and boolean variants; only the type tells them apart at a
     * catch site.
     */
    public class InvalidStringValueException extends InvalidExchangeAttributeValueException {
        public String attribName;
        public InvalidStringValueException(String  name){
            attribName = name;
        }
    }

    public static void throwInvalidStringValueException(String  attribName) throws InvalidStringValueException {
        throw attribExceptions.new InvalidStringValueException(attribName);
    }

    /**
     * Has its own helper, throwInvalidDateValueException, which throws it with the given attribute
     * name.
     */
    public class InvalidDateValueException extends InvalidExchangeAttributeValueException {
        public String attribName;
        public InvalidDateValueException(String  name){
            attribName = name;
        }
    }

    public static void throwInvalidDateValueException(String  attribName) throws InvalidDateValueException {
        throw attribExceptions.new InvalidDateValueException(attribName);
    }

    /**
     * Base of InvalidPriorityException and InvalidLabelException. Catching this type also catches
     * those two, and all three expose the name through the single attribName field declared here.
     */
    public class InvalidImportanceException extends InvalidExchangeAttributeValueException {
        public String attribName;

        public InvalidImportanceException(String  name){
            attribName = name;
        }
    }

    public static void throwInvalidImportanceException(String  attribName) throws InvalidImportanceException {
        throw attribExceptions.new InvalidImportanceException(attribName);
    }

    /**
     * Adds no fields of its own; the constructor hands the name to InvalidImportanceException,
     * which stores it in attribName.
     */
    public class InvalidPriorityException extends InvalidImportanceException {

        public InvalidPriorityException(String  name){
            super(name);
        }
    }

    /**
     * Shares attribName with its parent. A handler placed before a catch for
     * InvalidImportanceException can single this case out.
     */
    public class InvalidLabelException extends InvalidImportanceException {
        public InvalidLabelException(String  name){
            super(name);
        }
    }

    /**
     * The label helper comes before the priority helper; declaration order has no effect on
     * behaviour.
     */
    public static void throwInvalidLabelException(String  attribName) throws InvalidLabelException {
        throw attribExceptions.new InvalidLabelException(attribName);
    }

    public static void throwInvalidPriorityException(String  attribName) throws InvalidPriorityException {
        throw attribExceptions.new InvalidPriorityException(attribName);
    }

    /**
     * Records the attribute name and the connection name together. The constructor parameter order
     * is attribute first, then connection.
     */
    public class InvalidConnectionException extends InvalidExchangeAttributeValueException {
        public String attribName;
        public String connectionName;
        public InvalidConnectionException(String attributeName, String  conName){
            this.attribName = attributeName;
            this.connectionName = conName;
        }
    }

    /**
     * The arguments keep the same order as the constructor, so attributeName goes to attribName
     * and conName goes to connectionName.
     */
    public static void throwInvalidConnectionException(String attributeName, String  conName) throws InvalidConnectionException {
        throw attribExceptions.new InvalidConnectionException(attributeName, conName);
    }

    /**
     * Has the same two fields as InvalidConnectionException but is an unrelated sibling type, so
     * each needs its own catch.
     */
    public class ConnectionClosedException extends InvalidExchangeAttributeValueException {
        public String attribName;
        public String connectionName;
        public ConnectionClosedException(String attributeName, String  conName){
            this.attribName = attributeName;
            this.connectionName = conName;
        }
    }

    public static void throwConnectionClosedException(String attributeName, String  conName) throws ConnectionClosedException {
        throw attribExceptions.new ConnectionClosedException(attributeName, conName);
    }

    /**
     * Keeps the attribute name and the rejected path. The parameter pathValue shadows the field of
     * the same name, which is why the constructor assigns through this.
     */
    public class InvalidAttachmentDirectoryException extends InvalidExchangeAttributeValueException {
        public          String attribName, pathValue;

        public InvalidAttachmentDirectoryException(String attributeName, String pathValue){
            this.attribName = attributeName;
            this.pathValue = pathValue;
        }
    }

    public static void throwInvalidAttachmentDirectoryException(String attributeName, String pathValue) throws InvalidAttachmentDirectoryException {
        throw attribExceptions.new InvalidAttachmentDirectoryException(attributeName, pathValue);
    }

    /**
     * Records only the attribute name, under attribName.
     */
    public class InvalidSensitivityException extends InvalidExchangeAttributeValueException {
        public String  attribName;

        public InvalidSensitivityException(String attributeName){
            this.attribName = attributeName;
        }
    }

    public static void throwInvalidSensitivityException(String attributeName) throws InvalidSensitivityException {
        throw attribExceptions.new InvalidSensitivityException(attributeName);
    }

    /**
     * Another attribute value error with a single attribName field, thrown by
     * throwInvalidMailingAddressType.
     */
    public class InvalidMailingAddressType extends InvalidExchangeAttributeValueException {
        public String attribName;

        public InvalidMailingAddressType(String attribName){
            this.attribName = attribName;
        }
    }

    public static void throwInvalidMailingAddressType(String attribName) throws InvalidMailingAddressType {
        throw attribExceptions.new InvalidMailingAddressType(attribName);
    }


	/**
	 * Stores the attribute name that was given as name; the helper below passes its argument
	 * straight through.
	 */
	public class InvalidStructValueException extends InvalidExchangeAttributeValueException {
    public String attribName;
    public InvalidStructValueException(String name){
        attribName = name;
    }
}

public static void throwInvalidStructValueException(String name) throws InvalidStructValueException {
    throw attribExceptions.new InvalidStructValueException(name);
}


    /**
     * Declares no fields and no constructor, so its default constructor calls the base class's
     * no-argument constructor. The type itself is the only detail a catcher gets.
     */
    public class InvalidStartEndTimeException extends InvalidExchangeAttributeValueException {
    }

	/**
	 * Takes no arguments, because the exception has nothing to record.
	 */
	public static void throwInvalidStartEndTimeException() throws InvalidStartEndTimeException {
	    throw attribExceptions.new InvalidStartEndTimeException();
	  }


    /**
     * The first ExchangeException subtype here. It keeps the affected path, and its explicit
     * super() call has the same effect as the implicit one.
     */
    public class ExchangeAttachmentIOException extends ExchangeException {
      public String path;

      public ExchangeAttachmentIOException(String path){
        super();
        this.path = path;
      }
    }

    public static void throwExchangeAttachmentIOException(String path) throws ExchangeAttachmentIOException {
        throw attribExceptions.new ExchangeAttachmentIOException(path);
    }

    /**
     * Has no fields, so a catcher learns nothing beyond the type.
     */
    public class ExchangeConnectionException extends ExchangeException {
    }

    public static void throwExchangeConnectionException() throws ExchangeConnectionException {
        throw attribExceptions.new ExchangeConnectionException();
    }

     /**
      * Keeps whatever error code string it is given, with no change; a null code stays null.
      */
     public class GenericExchangeActionException extends ExchangeException {
        public String errorCode;

        public GenericExchangeActionException(String inCode) {
            super();
            errorCode = inCode;
        }

    }

    public static void throwGenericExchangeActionException(String errorCode) throws GenericExchangeActionException {
        throw attribExceptions.new GenericExchangeActionException(errorCode);
    }

    /**
     * A separate type from ResourceNotFoundException further down, even though the names are
     * alike; neither catches the other.
     */
    public class MailResourceNotFoundException extends ExchangeException {
    }

    public static void throwMailResourceNotFoundException() throws MailResourceNotFoundException {
        throw attribExceptions.new MailResourceNotFoundException();
    }



	/**
	 * Has no fields, and its helper takes no arguments.
	 */
	public class ExchangeLoginException extends ExchangeException {
	}

	public static void throwExchangeLoginException() throws ExchangeLoginException {
	    throw attribExceptions.new ExchangeLoginException();
	}

    /**
     * Unrelated to NewUIDNotFoundException below; each is thrown by its own helper.
     */
    public class ExchangeUIDNotFoundException extends ExchangeException {
    }

    public static void throwExchangeUIDNotFoundException() throws ExchangeUIDNotFoundException {
        throw attribExceptions.new ExchangeUIDNotFoundException();
    }

    /**
     * Passes the attribute name first and the tag name second, matching the constructor's order.
     */
    public static void throwInvalidAttributeKeyException(String attribName, String tagName) throws InvalidAttributeKeyException {
        throw attribExceptions.new InvalidAttributeKeyException(attribName, tagName);
    }

    /**
     * Same argument order as throwInvalidAttributeKeyException, but it throws the separate filter
     * type.
     */
    public static void throwInvalidFilterAttributeKeyException(String attribName, String tagName) throws InvalidFilterAttributeKeyException {
        throw attribExceptions.new InvalidFilterAttributeKeyException(attribName, tagName);
    }

    /**
     * Uses the field name attributeName rather than attribName, as InvalidPercentException does
     * too.
     */
    public class InvalidTaskStatusException extends InvalidExchangeAttributeValueException {
        public String attributeName;
        public InvalidTaskStatusException(String name){
            attributeName = name;
        }
    }

    public static void throwInvalidTaskStatusException(String  attribName) throws InvalidTaskStatusException {
        throw attribExceptions.new InvalidTaskStatusException(attribName);
    }

    /**
     * Keeps only the attribute name in attributeName; the rejected value is not kept.
     */
    public class InvalidPercentException extends InvalidExchangeAttributeValueException {
        public String attributeName;
        public InvalidPercentException(String name){
            attributeName = name;
        }
    }

    public static void throwInvalidPercentException(String  attribName) throws InvalidPercentException {
        throw attribExceptions.new InvalidPercentException(attribName);
    }

    /**
     * Records the variable name in varName, not an attribute name.
     */
    public class InvalidConnectionVariableException extends InvalidExchangeAttributeValueException {
        public String varName;
        public InvalidConnectionVariableException(String name){
            varName = name;
        }
    }

    public static void throwInvalidConnectionVariableException(String  name) throws InvalidConnectionVariableException {
        throw attribExceptions.new InvalidConnectionVariableException(name);
    }

    /**
     * Records the attribute name in attribName and nothing else.
     */
    public class InvalidProtocolException extends InvalidExchangeAttributeValueException {
        public String attribName;
        public InvalidProtocolException(String name){
            attribName = name;
        }
    }

    public static void throwInvalidProtocolException(String  attribName) throws InvalidProtocolException {
        throw attribExceptions.new InvalidProtocolException(attribName);
    }


    /**
     * Has no fields; the explicit no-argument constructor only calls super().
     */
    public class NewUIDNotFoundException extends ExchangeException {
    	public NewUIDNotFoundException() {
    		super();
    	}
    }

    public static void throwNewUIDNotFoundException() throws NewUIDNotFoundException {
    	throw attribExceptions.new NewUIDNotFoundException();
    }

    /**
     * Has no fields, like ExchangeLoginException, but it is a separate type, so a catch for one
     * does not catch the other.
     */
    public class ExchangeHttpsLoginException extends ExchangeException {
    	public ExchangeHttpsLoginException() {
    		super();
    	}
    }

    public static void throwExchangeHttpsLoginException() throws ExchangeHttpsLoginException {
    	throw attribExceptions.new ExchangeHttpsLoginException();
    }

    /**
     * The constructor takes the tag name first and the valid combination second, and the fields
     * are declared in the opposite order. Argument order at call sites is what decides which field
     * gets which value.
     */
    public class InvalidFilterAttribComboException extends InvalidExchangeAttributeValueException {
        public String    validCombination;
        public String    tagName;

        public InvalidFilterAttribComboException(String name, String validCombo){
            tagName   = name;
            validCombination = validCombo;
        }
    }

    /**
     * The values argument is stored as validCombination.
     */
    public static void throwInvalidFilterAttribComboException(String  tagName, String values) throws InvalidFilterAttribComboException {
        throw attribExceptions.new InvalidFilterAttribComboException(tagName, values);
    }

    /**
     * Uses fixed arguments. For example, it gives tagName "CFExchangeFilter" and validCombination
     * "name,from,to", the same as calling
     * throwInvalidFilterAttribComboException("CFExchangeFilter", "name,from,to"). Callers must use
     * the method name exactly as it is spelled.
     */
    public static void throwInvalidFilterAttributesForDateExcpetion() throws InvalidFilterAttribComboException {
    	throw attribExceptions.new InvalidFilterAttribComboException("CFExchangeFilter", "name,from,to");
    }
    
    /**
     * Keeps its argument in a field named type, not attribName.
     */
    public class InvalidMessageTypeException extends InvalidExchangeAttributeValueException {
        public String    type;
        public InvalidMessageTypeException(String attribName){
        	type = attribName;
        }
    }

    public static void throwInvalidMessageTypeException(String  attribName) throws InvalidMessageTypeException {
    	 throw attribExceptions.new InvalidMessageTypeException(attribName);
    }

    /**
     * Records the name of the attribute whose value was empty, in attribName.
     */
    public class EmptyAttributeValueException extends InvalidExchangeAttributeValueException {
		public String    attribName;
		public EmptyAttributeValueException(String attribName){
			this.attribName = attribName;
	    }
    }

    public static void throwEmptyAttributeValueException(String attribName) throws EmptyAttributeValueException {
    	throw attribExceptions.new EmptyAttributeValueException(attribName);
    }

    /**
     * Keeps the folder name it is given, which lets a catcher report which folder was looked for.
     */
    public class MailFolderNotFoundException extends ExchangeException {
    	public String    folderName;
    	public MailFolderNotFoundException(String folderName){
    		this.folderName = folderName;
    	}
    }

    public static void throwMailFolderNotFoundException(String folderName) throws MailFolderNotFoundException {
    	 throw attribExceptions.new MailFolderNotFoundException(folderName);
    }

    /**
     * The fieldless ExchangeException subtypes from here down to InsufficientStorageException have
     * no constructor of their own, so the type alone tells a catcher what happened.
     */
    public class AccessDeniedException extends ExchangeException {
	}

    public static void throwAccessDeniedException() throws AccessDeniedException {
    	 throw attribExceptions.new AccessDeniedException();
    }
    
    public class BadExchangeRequestException extends ExchangeException {
	}

    /**
     * The helper's name does not match the class name: throwBadRequestException throws
     * BadExchangeRequestException.
     */
    public static void throwBadRequestException() throws BadExchangeRequestException {
    	 throw attribExceptions.new BadExchangeRequestException();
    }
    
    public class ForbiddenRequestException extends ExchangeException {
	}

    public static void throwForbiddenRequestException() throws ForbiddenRequestException {
    	 throw attribExceptions.new ForbiddenRequestException();
    }   

    /**
     * Separate from MailResourceNotFoundException; a handler that needs both must name both.
     */
    public class ResourceNotFoundException extends ExchangeException {
	}

    public static void throwResourceNotFoundException() throws ResourceNotFoundException {
    	 throw attribExceptions.new ResourceNotFoundException();
    }

    public class ProxyAuthenticationRequiredException extends ExchangeException {
	}

    public static void throwProxyAuthenticationRequiredException() throws ProxyAuthenticationRequiredException {
    	 throw attribExceptions.new ProxyAuthenticationRequiredException();
    }   

    /**
     * Has no fields. It is unrelated to ConnectionTimeoutException, which records a host name.
     */
    public class RequestTimeoutException extends ExchangeException {
	}

    public static void throwRequestTimeoutException() throws RequestTimeoutException {
    	 throw attribExceptions.new RequestTimeoutException();
    }

    public class ResourceConflictException extends ExchangeException {
	}

    public static void throwResourceConflictException() throws ResourceConflictException {
    	 throw attribExceptions.new ResourceConflictException();
    }

    public class ResourceLostException extends ExchangeException {
	}

    public static void throwResourceLostException() throws ResourceLostException {
    	 throw attribExceptions.new ResourceLostException();
    } 

    public class RequestEntityLargeException extends ExchangeException {
	}

    public static void throwRequestEntityLargeException() throws RequestEntityLargeException {
    	 throw attribExceptions.new RequestEntityLargeException();
    }
    
    public class ResourceLockedException extends ExchangeException {
	}

    public static void throwResourceLockedException() throws ResourceLockedException {
    	 throw attribExceptions.new ResourceLockedException();
    }
    
    public class ExchangeRequestFailedException extends ExchangeException {
	}

    public static void throwExchangeRequestFailedException() throws ExchangeRequestFailedException {
    	 throw attribExceptions.new ExchangeRequestFailedException();
    }
    
    public class InsufficientSpaceException extends ExchangeException {
	}

    public static void throwInsufficientSpaceException() throws InsufficientSpaceException {
    	 throw attribExceptions.new InsufficientSpaceException();
    }   

    /**
     * Has no fields. ExchangeServiceUnavailableException further down is a different type that
     * also records a response code and a host.
     */
    public class ServiceUnavailableException extends ExchangeException {
	}

    public static void throwServiceUnavailableException() throws ServiceUnavailableException {
    	 throw attribExceptions.new ServiceUnavailableException();
    }
    
    /**
     * Has a separate name and type from InsufficientSpaceException, though neither carries any
     * detail.
     */
    public class InsufficientStorageException extends ExchangeException {
	}

    public static void throwInsufficientStorageException() throws InsufficientStorageException {
    	 throw attribExceptions.new InsufficientStorageException();
    }

    /**
     * Has no fields. It is not related to AccessDeniedException, so each type needs its own catch.
     */
    public class ExchangeConnectionAccessDeniedException extends ExchangeException {
    }

    public static void throwExchangeConnectionAccessDeniedException() throws ExchangeConnectionAccessDeniedException {
        throw attribExceptions.new ExchangeConnectionAccessDeniedException();
    }

    /**
     * The host exceptions from here on record the host name in hostName, so a catcher can report
     * which server was involved.
     */
    public class UnknownExchangeHostException extends ExchangeException {
        public String  hostName;
        public UnknownExchangeHostException(String host) {
            hostName = host;
        }
    }
    
    public static void throwUnknownExchangeHostException(String  host) throws UnknownExchangeHostException {
        throw attribExceptions.new UnknownExchangeHostException(host);
    }     

    public class ConnectionRefusedException extends ExchangeException {
        public String  hostName;
        public ConnectionRefusedException(String host) {
            hostName = host;
        }
    }
    
    public static void throwConnectionRefusedException(String  host) throws ConnectionRefusedException {
        throw attribExceptions.new ConnectionRefusedException(host);
    }
    
    public class ConnectionTimeoutException extends ExchangeException {
        public String hostName;
        public ConnectionTimeoutException(String host) {
            hostName = host;
        }
    }
    
    public static void throwConnectionTimeoutException(String host) throws ConnectionTimeoutException {
        throw attribExceptions.new ConnectionTimeoutException(host);
    }
    
    /**
     * Keeps both the host name and a server message, in hostName and serverMsg, in the order the
     * constructor's arguments are given.
     */
    public class ConnectionException extends ExchangeException {
        public String   hostName, serverMsg;
        public ConnectionException(String host, String msg) {
            hostName  = host;
            serverMsg = msg;
        }
    }
    
    public static void throwConnectionException(String  host, String msg) throws ConnectionException {
        throw attribExceptions.new ConnectionException(host, msg);
    }
    
    /**
     * Records the numeric response code as an int, so it is never null. The constructor always
     * sets it, and the host name follows it.
     */
    public class ExchangeServiceUnavailableException extends ExchangeException {
        public int     responseCode;
        public String  hostName;
        public ExchangeServiceUnavailableException(int code, String host) {
            responseCode = code;
            hostName     = host;
        }
    }

    public static void throwExchangeServiceUnavailableException(int code, String  host) throws ExchangeServiceUnavailableException {
        throw attribExceptions.new ExchangeServiceUnavailableException(code, host);
    }

    /**
     * Same shape as ExchangeServiceUnavailableException, a code and a host, but a separate type.
     */
    public class ExchangeWebAppNotFoundException extends ExchangeException {
        public int     responseCode;
        public String  hostName;
        public ExchangeWebAppNotFoundException(int code, String host) {
            responseCode = code;
            hostName     = host;
        }
    }

    public static void throwExchangeWebAppNotFoundException(int code, String  host) throws ExchangeWebAppNotFoundException {
        throw attribExceptions.new ExchangeWebAppNotFoundException(code, host);
    }

    /**
     * Keeps only the response code; no host name is recorded.
     */
    public class ExchangeHttpException extends ExchangeException {
        public int responseCode;
        public ExchangeHttpException(int code) {
            responseCode = code;
        }
    }
    
    public static void throwExchangeHttpException(int  code) throws ExchangeHttpException {
        throw attribExceptions.new ExchangeHttpException(code);
    }
    
    /**
     * The null initializer runs first and is then replaced by the constructor's argument, so
     * hostName is null only when null is passed in.
     */
    public class ExchangeSSLHandshakeException extends ExchangeException {
        public String hostName = null;
        public ExchangeSSLHandshakeException(String host) {
        	hostName = host;
        }
    }

    public static void throwExchangeSSLHandshakeException(String  hostName) throws ExchangeSSLHandshakeException {
        throw attribExceptions.new ExchangeSSLHandshakeException(hostName);
    }    

    /**
     * Stores whatever code the caller passes and does not check it against anything; the host name
     * is kept alongside it.
     */
    public class ExchangeHttp403Exception extends ExchangeException {
        public int responseCode;
        public String hostName = null;
        public ExchangeHttp403Exception(int code, String host) {
            responseCode = code;
            hostName = host;
         }
    }
    
    public static void throwExchangeHttp403Exception(int  code, String hostName) throws ExchangeHttp403Exception {
        throw attribExceptions.new ExchangeHttp403Exception(code, hostName);
    }

    /**
     * Records the attribute name in attribName, like the other attribute value errors.
     */
    public class InvalidFlagStatusException extends InvalidExchangeAttributeValueException {
        public String attribName;
        public InvalidFlagStatusException(String  name){
            attribName = name;
        }
    }

/**
 * Unlike the other helpers, this one declares no throws clause, so its signature does not list the
 * exception it throws.
 */
public static void throwInvalidFlagStatusException(String  attribName) {
    throw attribExceptions.new InvalidFlagStatusException(attribName);
}
    /**
     * Has no fields and no constructor; the type is the only information it carries.
     */
    public class FilterNotSupportedException extends InvalidExchangeAttributeValueException {
    }

/**
 * Declares no throws clause and takes no arguments, because the exception has nothing to record.
 */
public static void throwFilterNotSupportedException() {
    throw attribExceptions.new FilterNotSupportedException();
}


}
