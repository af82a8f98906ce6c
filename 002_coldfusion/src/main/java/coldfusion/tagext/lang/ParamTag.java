/*
 * Implements cfparam: doStartTag first makes sure the named variable exists, taking the default
 * when it is absent, and then validates the resulting value against the requested type. A regex
 * type with a non-blank pattern, and a range type with min or max, use dedicated validators. Any
 * other type goes to the extended validator looked up by name, and so do regex or range when their
 * settings are missing. setPageContext must run before doStartTag so that the CFPage is available.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.ExpressionException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.CFNumberValidator;
import coldfusion.tagext.validation.CFStringValidator;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * This class represents the <CODE>cfparam</CODE> tag.
 */
 
public final class ParamTag extends GenericTag
{

    private String name;
    private String type;
    private Object defaultVal;
    private String pattern = "";	
    private Double min = null;
    private Double max = null; 
    private CFPage page;
    private int maxlength=0;
    
    public void setPageContext (PageContext pc)
    {
        super.setPageContext (pc);
        // The page is kept as a CFPage because _checkParam needs it; a null context clears it.
        page = pc == null ? null : (CFPage) pc.getPage();
    }
    
    public void setMaxlength(int maxlength) {
        this.maxlength=maxlength;
    	
    }

    public void setName(String name)
    {
        this.name = name;
    }
    
    public void setType(String t)
    {
        type = t;
    }
    
    public void setDefault(Object e)
    {
        defaultVal = e ;
    }
    
    public void setPattern(String p)
    {
        pattern = p;
    }
    
    /**
     * The string is parsed into a Double at once, so a non-numeric value throws
     * NumberFormatException from this setter.
     */
    public void setMin(String s)
    {
        min =  new Double(s);
    }
    
    public void setMax(String s)
    {
        max = new Double(s);
    }

    public int doStartTag() throws JspException
    {
        // Yields the variable's current value, or the default when the variable does not exist;
        // every check below runs on this value.
        Object value = CFPage._checkParam(name,defaultVal,this.page);

        // A missing type or the type "any" skips all validation.
        if ( !((this.type != null) && (!this.type.equalsIgnoreCase("any"))) )
            return SKIP_BODY;

        // validate against the regex pattern
        if ( (this.type.equalsIgnoreCase("regex")) && (pattern.trim().length() > 0) )
        {
            try
            {
                CFTypeValidator cv = CFTypeValidatorFactory.getRegExValidator(pattern);
                cv.validate(value);
            }
            catch (CFTypeValidationException cfve)
            {
        
                throw new InvalidParamTypeException(cfve.getMessage()+ cfve.getDetail());
            }
        }
        // validate against the numeric range
        else if ( (this.type.equalsIgnoreCase("range")) && ((min != null) || (max != null)) )
        {
            try
            {
                CFNumberValidator cv = new CFNumberValidator();

                if (min != null)
                    cv.setLowerBound(false, min);

                if (max != null)
                    cv.setUpperBound(false, max);

                cv.validate(value);
            }
            catch (CFTypeValidationException cfve)
            {
                throw new InvalidParamTypeException(cfve.getMessage()+ cfve.getDetail());
            }
        }
        // validate using the extended type validators
        else
        {
            // A maxlength of 0 means no length check. For string, email and url types, any other
            // value adds a string-length check before the type validator runs.
            if (maxlength !=0 &&  ( type.equalsIgnoreCase("string") ||
            		type.equalsIgnoreCase("email") ||
            		type.equalsIgnoreCase("url")))
            {
            
            	CFStringValidator csval = new CFStringValidator();
            	csval.setUpperBound(maxlength);
            	csval.validate(value);
            	
          
            }
            // look up the validator for the type
            CFTypeValidator cv =
                CFTypeValidatorFactory.getExtendedValidator( (this.type).trim() );
            // An unknown type name yields no validator and throws IllegalParamTypeException.
            if (cv == null)
                throw new IllegalParamTypeException();
            try
            {
                cv.validate(value);
            }
            catch (CFTypeValidationException cfve)
            {
                // A failed validation is rethrown with the validator's message and detail joined
                // into one string.
                throw new InvalidParamTypeException(cfve.getMessage()+ cfve.getDetail());
            }
        }
        return SKIP_BODY;
    }

    public class IllegalParamTypeException extends ExpressionException
    {
    }
    
    /**
     * detailMessage holds the joined message and detail from the failed validator.
     */
    public class InvalidParamTypeException extends ExpressionException
    {
       public String detailMessage;
       
        InvalidParamTypeException(String detailMsg)
        {
           this.detailMessage=detailMsg;
        }
    }

    public void release()
    {
        name = null;
        type = null;
        defaultVal = null;
        pattern = "";
        min = null;
        max = null;
    }
}
