/*
 * Holds one PDF generation service's address and weight, plus this server's registration state
 * with it, and supports a weighted round of request picks. getURL builds the endpoint from the
 * scheme flag, host, port and servlet path. setRegisterState marks registration done,
 * nullifyRegisterState drops the session, and isRegistered looks only at the token. A picker reads
 * getCurrentWeight, then calls decrementCurrentWeight with that value to take a request;
 * resetCurrentWeight starts the next round, and compareTo orders the services for that round.
 */
package coldfusion.document.webkit;

import coldfusion.document.PDFgServiceManagerHelper;

/**
 * A PDF generation service this server sends pages to: where it is, its weight among the
 * others (it takes that many requests of a round), and this server's session with it once
 * registered.
 */
public class PDFgServiceManager implements Comparable<PDFgServiceManager> {
	private String name;
	private String hostname = PDFgServiceManagerHelper.LOCALHOST;
	private int port = PDFgServiceManagerHelper.DEFAULT_PORT;
	private int weight = PDFgServiceManagerHelper.DEFAULT_WEIGHT;
	/**
	 * Starts equal to the default weight, because weight is already initialized on the line above;
	 * it is this round's remaining share of requests.
	 */
	private int currentWeight = weight;
	private boolean local;
	private boolean https;
	private boolean enabled = true;
	/**
	 * These volatile fields are read by isRegistered and getAuthToken without a lock.
	 */
	private volatile boolean registerInProgress;
	private volatile String authToken;
	private volatile String sessionId;

	public PDFgServiceManager() {
	}

	public PDFgServiceManager(String name, String hostname, int port, int weight, boolean isHttps) {
		this.name = name;
		this.hostname = hostname;
		this.port = port;
		setWeight(weight);
		this.https = isHttps;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getHostname() { return hostname; }
	public void setHostname(String hostname) { this.hostname = hostname; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public int getWeight() { return weight; }

	/**
	 * Changing the weight also restarts this service's share of the round, so a new weight of 3
	 * gives it 3 requests at once.
	 */
	public void setWeight(int weight) {
		this.weight = weight;
		this.currentWeight = weight;
	}

	public boolean isLocal() { return local; }
	public void setLocal(boolean local) { this.local = local; }
	public boolean isHttps() { return https; }
	public void setHttps(boolean https) { this.https = https; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }

	public String getURL() {
		return (https ? PDFgServiceManagerHelper.URL_PROTOCOL_SSL : PDFgServiceManagerHelper.URL_PROTOCOL) + hostname
				+ PDFgServiceManagerHelper.COLON + port + PDFgServiceManagerHelper.SERVLET;
	}

	/**
	 * Registered means a token is held; the session id and the in-progress flag play no part.
	 */
	public boolean isRegistered() { return authToken != null; }
	public boolean isRegisterInProgress() { return registerInProgress; }
	public void setRegisterInProgress(boolean registerInProgress) { this.registerInProgress = registerInProgress; }

	/** The session the service gave at registration, and this server's token encrypted with it. */
	public void setRegisterState(String authToken, String sessionId) {
		// Storing the state also ends the in-progress flag, so a later registration can start.
		this.authToken = authToken;
		this.sessionId = sessionId;
		this.registerInProgress = false;
	}

	/**
	 * Leaves registerInProgress as it is.
	 */
	public void nullifyRegisterState() {
		authToken = null;
		sessionId = null;
	}

	public String getAuthToken() { return authToken; }

	public int getCurrentWeight() { return currentWeight; }

	/** Takes one request of this round's share, if the share is still the one the caller read. */
	public synchronized boolean decrementCurrentWeight(int expected) {
		// Fails when the value moved after the caller read it, or when the share is used up. For
		// example, if two callers both read a share of 2 and pass 2, the first gets true and
		// leaves 1, and the second gets false and must read again.
		if (currentWeight != expected || currentWeight <= 0)
			return false;
		currentWeight--;
		return true;
	}

	public void resetCurrentWeight() {
		currentWeight = weight;
	}

	/** By weight, heaviest first, then by name. */
	public int compareTo(PDFgServiceManager other) {
		// A service of weight 5 sorts before one of weight 3.
		if (weight != other.weight)
			return other.weight - weight;
		// Ties are broken by name, ignoring case; a null name compares as the text "null".
		return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
	}
}
