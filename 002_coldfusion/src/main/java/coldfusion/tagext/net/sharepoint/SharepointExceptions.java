/*
 * Groups the cfsharepoint error types as inner classes of one holder, each paired with a static
 * method that throws it. The types are non-static inner classes, so each instance must be created
 * through an enclosing object, and every thrower uses the single instance kept in a static field.
 * Two throwers first unwrap an InvocationTargetException, so the error they raise describes the
 * reflected call's own failure rather than the wrapper.
 */
package coldfusion.tagext.net.sharepoint;

public class SharepointExceptions {

    /**
     * Shared enclosing instance that every thrower needs to construct an inner exception; the
     * holder keeps no other state, so one object serves all calls.
     */
    private static SharepointExceptions attribExceptions = new SharepointExceptions();

    public SharepointExceptions(){
        super();
    }

    /**
     * Raised by the tag when there is no login struct and username, password and domain are all
     * null.
     */
    public class InvalidCredentialsException extends SharepointException{
    }

    public class NTLMDomainNotSpecifiedException extends SharepointException{
    }
    
    /**
     * Raised by the tag when authtype is NTLM but ntlmdomain is null or empty.
     */
    public static void throwNTLMDomainNotSpecifiedException(){
        throw attribExceptions.new NTLMDomainNotSpecifiedException();
    }
    
    public class InvalidBasicAuthAttributeException extends SharepointException{
    }
    
    /**
     * Raised by the tag when authtype is BASIC and ntlmdomain or workstation is also given.
     */
    public static void throwBasicAuthAttributeException(){
        throw attribExceptions.new InvalidBasicAuthAttributeException();
    }
    
    public class InvalidAuthTypeException extends SharepointException{
    }
    
    /**
     * Raised by the tag when authtype is set to anything other than BASIC, NTLM or none, compared
     * without case.
     */
    public static void throwInvalidAuthTypeException(){
        throw attribExceptions.new InvalidAuthTypeException();
    }

    public static void throwInvalidCredentialsException(){
        throw attribExceptions.new InvalidCredentialsException();
    }

    public class InvalidLoginKeysException extends SharepointException{
    }

    /**
     * Raised by the tag when a login struct lacks a non-null username, password or domain entry.
     */
    public static void throwInvalidLoginKeysException(){
        throw attribExceptions.new InvalidLoginKeysException();
    }

    public class UnsupportedActionException extends SharepointException{
        /**
         * Holds the rejected action name for whoever handles the error.
         */
        public String action;

        // Constructor : UnsupportedActionException
        public UnsupportedActionException(String action){
            this.action = action;
        }
    }

    public static void throwUnsupportedActionException(String action){
        throw attribExceptions.new UnsupportedActionException(action);
    }

    public class InvalidObjectInStructException extends SharepointException{
    }

    public static void throwInvalidObjectInStructException(){
        throw attribExceptions.new InvalidObjectInStructException();
    }

    public class UnsupportedResponseFormatException extends SharepointException{
    }

    public static void throwUnsupportedRespFormatException(){
        throw attribExceptions.new UnsupportedResponseFormatException();
    }

    public class InvalidInputTypeException extends SharepointException{
        /**
         * Name of the offending input, with type holding the expected or given type text.
         */
        public String param;
        public String type;

        // Constructor : InvalidInputTypeException
        public InvalidInputTypeException(String p, String t){
            super();
            type = t;
            param = p;
        }

        public InvalidInputTypeException(String p, String t, Throwable ex){
            super(ex);
            type = t;
            param = p;
        }
    }

    public static void throwInvalidInputTypeException(String p, String t){
        throw attribExceptions.new InvalidInputTypeException(p, t);
    }
        
    // Unwraps reflection wrappers so the real cause is reported
    public static void throwInvalidInputTypeException(String p, String t, Throwable ex){
        if (ex instanceof java.lang.reflect.InvocationTargetException)
            ex = ((java.lang.reflect.InvocationTargetException)ex).getTargetException();        
        // The cause passed on is the unwrapped one when ex was an InvocationTargetException.
        throw attribExceptions.new InvalidInputTypeException(p, t, ex);
    }

    public class CorruptDocumentException extends SharepointException{
        public String errormessage;

        // Constructor : CorruptDocumentException
        public CorruptDocumentException(String msg){
            errormessage = msg;
        }
    }

    public static void throwCorruptDocumentException(String msg){
        throw attribExceptions.new CorruptDocumentException(msg);
    }


    public class GenericSharepointException extends SharepointException{
        public String errormessage;

        /**
         * A null message becomes empty, so classname "Foo" with a null msg gives "Foo : " rather
         * than "Foo : null".
         */
        public GenericSharepointException(String classname, String msg){
            if (msg == null)
                msg = "";
            errormessage = classname + " : " + msg;
        }
        
        /**
         * Text is the cause's class name, followed by " : " and its message only when that message
         * exists; an IOException with message "timeout" gives "java.io.IOException : timeout", one
         * without gives just "java.io.IOException".
         */
        public GenericSharepointException(Throwable ex){
            super(ex);
            errormessage = ex.getClass().getName();
            String msg = ex.getMessage();
            if (msg != null)
                errormessage += " : " +  msg;
        }
    }

    public static void throwGenericSharepointException(String classname, String msg){
        throw attribExceptions.new GenericSharepointException(classname, msg);
    }
    
    /**
     * Unwraps only one level of InvocationTargetException before the name and message are read.
     */
    public static void throwGenericSharepointException(Throwable ex){
        if(ex instanceof java.lang.reflect.InvocationTargetException)
            ex = ((java.lang.reflect.InvocationTargetException)ex).getTargetException();
        
        throw attribExceptions.new GenericSharepointException(ex);
    }
    
    public class InvalidParamsException extends SharepointException{
        public String paramNames;
        public String action;
        
        /**
         * Joins the names with commas and trims the trailing one, so {"a","b"} gives "a,b"; an
         * empty array leaves the buffer empty and substring(0, -1) throws
         * StringIndexOutOfBoundsException instead.
         */
        public InvalidParamsException(String[] params, String action){
            StringBuffer paramStr = new StringBuffer();
            for (String str : params)
                paramStr = paramStr.append(str).append(",");
            paramNames = paramStr.substring(0, paramStr.length()-1);
            this.action = action;
        }
    }
    
    public static void throwInvalidParamsException(String[] params, String action){
        throw attribExceptions.new InvalidParamsException(params, action);
    }
    
    public class ExcessParamsException extends SharepointException{
        
        public String action;       
        
        /**
         * Records only the action; which parameters were excessive is not kept.
         */
        public ExcessParamsException(String action){
            this.action = action;
        }
    }
    
    public static void throwExcessParamsException(String action){
        throw attribExceptions.new ExcessParamsException(action);
    }
    
    public class UnimplementedActionException extends SharepointException{
    }
    
    public static void throwUnimplementedActionException(){
        throw attribExceptions.new UnimplementedActionException();
    }
}
