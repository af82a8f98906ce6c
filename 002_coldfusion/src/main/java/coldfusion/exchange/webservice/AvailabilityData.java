/*
 * Three choices: free/busy data, suggestions, or both together.
 */
package coldfusion.exchange.webservice;

public enum AvailabilityData{
	FreeBusy,
	Suggestions,
	FreeBusyAndSuggestions;
}
