package coldfusion.wddx;

import coldfusion.runtime.OleDateTime;

import java.util.Date;

/**
 * Class that handles DateTime element in the packet.
 *
 */
class DateTimeHandler extends WddxElement {

	
    private StringBuffer m_buffer = new StringBuffer();

    /**
     * Creates a new instance of DateTimeHandler
     */
    DateTimeHandler() {
        super();
    }

    /**
     * Called after end of element tag
     **/
    public void onEndElement() throws WddxDeserializationException {
        try {
            String dateString = m_buffer.toString();
            // Text can arrive in several pieces through onCharacters, so parsing waits for the end
            // tag and sees the whole buffer.
            Date dt = ISO8601.parseDate(dateString);
            
            if (dt == null)
            	throw new InvalidDateStringException(dateString);
            
            try {
            	// An OleDateTime wrapper is preferred; if building it throws, the plain Date is
            	// stored instead.
            	setValue(new OleDateTime(dt));
            } catch (Exception ex) {
            	setValue(dt);
            }
            
        } catch (StringIndexOutOfBoundsException e) {
            // Index errors from parsing malformed text are reported as bad character data.
            throw new BadCharacterDataException("dataTime");
        }
        
        // Reached only when a value was stored; every failure above throws before the type is set.
        setType(91, "DATETIME");
    }

    /**
     * Called to parse the data between tags. If a tag was already open,
     * and data is followed by an open tag, this method might be called
     * multiple times.
     **/
    public void onCharacters(char[] ch, int start, int length)
            throws WddxDeserializationException {
        	m_buffer.append(ch, start, length);                    
    }
    
    public static class InvalidDateStringException extends WddxDeserializationException {
    	public String dateString;
    	public InvalidDateStringException(String dateString) {
    		this.dateString = dateString;
    	}
    }
    
    public static class EmptyDateTimeContentException extends WddxDeserializationException {
    	// intentionally empty
    }
}
