/*
 * Runtime exception for a failed web-service call, holding the service error code, a message and a
 * detail map. getMessage() gives a localized summary keyed on the error code, while getDetails()
 * joins the stored message with the map's contents.
 */
package coldfusion.exchange.webservice;

import coldfusion.runtime.NeoException;

import coldfusion.util.RB;

import java.util.Map;

import microsoft.exchange.webservices.data.ServiceError;

public class EWSOperationException extends NeoException {

	/**
	 * Looked up once, when the class is loaded, and used as the start of every message.
	 */
	private static final String ERROR_PERFORMING_ACTION= RB.getString(EWSOperationException.class, "EWSConnection.ErrorPerformingAction");
	private ServiceError serviceError;
	private String errorMessage;
	private Map<String,String> errorDetails;

	public EWSOperationException(final ServiceError serviceError, final String errorMessage, final Map<String,String> errorDetails) {
		this.serviceError = serviceError;
		this.errorMessage = errorMessage;
		this.errorDetails = errorDetails;
	}

	@Override
	public String getMessage() {
		StringBuilder builder = new StringBuilder(ERROR_PERFORMING_ACTION);

		// With no service error, the message is only the localized base text.
		if(null != this.serviceError)
		{
			// A malformed item id has its own wording; any other code is shown as the error-code
			// label followed by the enum constant's name.
			if(ServiceError.ErrorInvalidIdMalformed == this.serviceError )
			{
				builder.append(" ");
				builder.append(RB.getString(this,"EWSConnection.MalFormedUID"));
			}
			else
			{
				builder.append(" ");
				builder.append(RB.getString(this,"EWSConnection.errorCode") + String.valueOf(this.serviceError));
			}

		}

		return builder.toString();
	}

	public String getDetails(){
	
		StringBuilder builder = new StringBuilder(this.errorMessage);

		// The map is appended only when it has entries, so an empty or null map leaves just the
		// message.
		if(null != this.errorDetails && this.errorDetails.size() > 0 )
		{
			builder.append(" ");
			builder.append(this.errorDetails.toString());
		}

		return builder.toString();
	}
}
