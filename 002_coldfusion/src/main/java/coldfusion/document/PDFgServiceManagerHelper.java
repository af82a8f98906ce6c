/*
 * Keeps a process-wide, sorted list of PDF generation service managers and picks which one serves
 * each request. It enables, disables, registers and unregisters them over HTTP through
 * HttpPDFRequestHandler. A lazily built singleton holds an RSA private key, read from a file
 * encrypted with a seed; the key decrypts the session id a manager returns on registration, and an
 * encrypted auth token is built from that id. getPDFgServiceManager picks a manager by weighted
 * rotation, or the local one when asked, and re-registers it first if it has no session. Under a
 * standard license, enabledStdCount and the enable and disable checks keep at most one manager
 * enabled.
 */
package coldfusion.document;

import coldfusion.document.webkit.HttpPDFRequestHandler;
import coldfusion.document.webkit.PDFgErrorHandler;
import coldfusion.document.webkit.PDFgServiceManager;
import coldfusion.document.webkit.PDFgServiceManagerSetupException;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.server.ConfigMap;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.RB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class PDFgServiceManagerHelper {
	public static final String COLON = ":";
	public static final int DEFAULT_WEIGHT = 2;
	public static final int DEFAULT_PORT = 8989;
	public static final String SERVLET = "/PDFgServlet/";
	
	public static final String URL_PROTOCOL = "http://";
	public static final String URL_PROTOCOL_SSL = "https://";
	
	//PDFgServiceManager member names
	public static final String NAME = "name";
	public static final String HOSTNAME = "hostname";
	public static final String PORT = "port";
	public static final String WEIGHT = "weight";
	public static final String ISLOCAL = "islocal"; //$NON-NLS-1$
	public static final String ISHTTPS = "ishttps";//$NON-NLS-1$
	public static final String ISENABLED = "isenabled";//$NON-NLS-1$
	public static final String LOCALHOST =	"localhost";//$NON-NLS-1$
	
	private static String PRIVATE_KEY_NAME = ".prikey";
	public static final String LOOPBACK_ADDRESS = "127.0.0.1";
	/**
	 * Computed once at class load from the operating system, and never changed by this class.
	 */
	public static boolean supportsLocalSM = (SystemInfo.isWindows() || SystemInfo.isLinux()) &&
											!SystemInfo.isPPC();
	/**
	 * Set by the enable, disable and add paths when a local manager changes state; getAvailableSM
	 * reads it to decide whether the local shortcut applies.
	 */
	public static boolean localSMEnabled = false;
	
	/**
	 * Volatile so that the unlocked read in getInstance sees a fully built instance.
	 */
	private static volatile PDFgServiceManagerHelper instance = null;
	/**
	 * Kept in the natural order of PDFgServiceManager by sortNAddSM; code here that changes it, or
	 * counts or disables entries, locks on the list itself.
	 */
	protected static List<PDFgServiceManager> pdfgServiceManagers = new ArrayList<PDFgServiceManager>();
	/**
	 * Counts enabled managers for the standard license checks only; other licenses never touch it.
	 */
	protected static AtomicInteger enabledStdCount = new AtomicInteger(0);
	private String seed;
	private String priKeyPath;
	private BigInteger pKeyMod;
	private BigInteger pKeyExp;
	private PrivateKey privateKey;
	
	/**
	 * Filled once, on the first getInstance call, unless something already set it.
	 */
	public static String serverId;
	
	private int defaultPort = DEFAULT_PORT; 
	private LicenseService licenseService = ServiceFactory.getLicenseService();
	
	public int getDefaultPort() {
		return defaultPort;
	}
	
	public void setDefaultPort(int aDefaultPort) {
		this.defaultPort = aDefaultPort;
	}
	
	protected PDFgServiceManagerHelper(){}
	
	/**
	 * Double-checked locking: the fast path skips the lock once the instance exists, and the
	 * second null check stops two threads from both building one.
	 */
	public static PDFgServiceManagerHelper getInstance(){
		if(instance!=null) return instance;
		synchronized(PDFgServiceManagerHelper.class){
			if(instance==null){
				instance = new PDFgServiceManagerHelper();
				if(PDFgServiceManagerHelper.serverId == null)
					PDFgServiceManagerHelper.serverId = ServiceFactory.getRuntimeService().getServerId();
			}
		}
		return instance;
	}
	
	/**
	 * Returns null when the manager is already enabled. Otherwise it verifies the connection, runs
	 * the license check, flags it enabled and registers it. A failed verification throws, and
	 * verifyServiceManager leaves the manager disabled.
	 */
	protected PDFgServiceManager enableServiceManager(PDFgServiceManager serviceManager){
		if(serviceManager.isEnabled()) return null;
	
		boolean verified = true;
		try{
			verified = verifyServiceManager(serviceManager);
		} catch(PDFgErrorHandler.ConnectionVerificationFailedException cvfe){
			throw cvfe;
		}
		
		if(!verified){
			throw new PDFgErrorHandler.ConnectionVerificationFailedException();
		}
		// Runs before setEnabled(true), so the recount in checkEnabledForStd does not include this
		// manager; if it throws, the manager stays disabled and unregistered.
		checkEnabledForStd();
		serviceManager.setEnabled(true);
		registerServiceManager(serviceManager);
		if(serviceManager.isLocal()){
			PDFgServiceManagerHelper.localSMEnabled = true;
		}
		return serviceManager;
	}

	/**
	 * Returns null when the manager is already disabled. The license check runs while it is still
	 * enabled, so the recount includes it. The manager is unregistered but stays in the list.
	 */
	protected PDFgServiceManager disableServiceManager(PDFgServiceManager serviceManager){
		if(!serviceManager.isEnabled()) return null;
		if(serviceManager.isEnabled()){
			checkDisabledForStd();
		}
		unRegisterServiceManager(serviceManager, false);
		if(serviceManager.isLocal()){
			PDFgServiceManagerHelper.localSMEnabled = false;
		}
		serviceManager.setEnabled(false);
		return serviceManager;
	}
	
	/**
	 * Standard license only. A counter of 1 drops to 0. Otherwise the enabled managers are
	 * counted: exactly one gives compareAndSet(1, 0), which changes the counter only if it reads 1
	 * at that moment. Any other count disables everything and throws.
	 */
	protected void checkDisabledForStd(){
		if(licenseService.isStandard()){
			int count = enabledStdCount.get();
			if(count == 1){
				enabledStdCount.compareAndSet(count, count - 1);
			}else{
				count = this.getEnabledSMCount();
				if(count == 1){
					enabledStdCount.compareAndSet(count, count - 1);				
				}else{
					disableNResetAllSMs();
				}
			}
		}
	}
	/**
	 * Standard license only. A counter of 0 rises to 1. Otherwise the enabled managers are
	 * recounted: 0 gives compareAndSet(0, 1); 1 means a manager is already enabled, so this one is
	 * refused; two or more means the state is inconsistent.
	 */
	protected void checkEnabledForStd(){
		if(licenseService.isStandard()){
			int count = enabledStdCount.get();
			if(count == 0){
				enabledStdCount.compareAndSet(count, count + 1);
			}else{
				count = this.getEnabledSMCount();
				if(count == 0){
					enabledStdCount.compareAndSet(count, count + 1);				
				}else if(count == 1){
					throw new UnsupportedServiceManagerexception();
				}else{
					disableNResetAllSMs();
				}
			}
		}
	}
	
	/**
	 * Always ends by throwing, after every manager is disabled and the counter is zeroed.
	 */
	private void disableNResetAllSMs(){
		disableAllSMs();
		enabledStdCount.set(0);
		throw new InconsistentServiceManagerStateException();
	}
	
	/**
	 * Managers remain in the list; they are only unregistered and flagged disabled.
	 */
	private void disableAllSMs(){
		synchronized(pdfgServiceManagers){
			for(PDFgServiceManager serviceManager:pdfgServiceManagers){
				if(serviceManager!=null && serviceManager.isEnabled()){
					unRegisterServiceManager(serviceManager, false);
					if(serviceManager.isLocal()){
						PDFgServiceManagerHelper.localSMEnabled = false;
					}
					serviceManager.setEnabled(false);
				}
			}
		}
	}
	
	private int getEnabledSMCount(){
		int newCount=0;
		synchronized(pdfgServiceManagers){
			for(PDFgServiceManager serviceManager:pdfgServiceManagers){
				if(serviceManager!=null && serviceManager.isEnabled()){
					newCount++;
				}
			}
		}
		return newCount;
	}
	
	/**
	 * Returns the HTTP check's result. When the result is false or the check throws, the finally
	 * block flags the manager disabled. A true result leaves the enabled flag as it was.
	 */
	public boolean verifyServiceManager(PDFgServiceManager serviceManager){
		boolean verified=false;
		try {
			verified =  HttpPDFRequestHandler.verifyPDFgServiceManager(serviceManager);
		} catch(PDFgErrorHandler.ConnectionVerificationFailedException cvfe){
			throw cvfe;
		}finally{
			if(!verified) serviceManager.setEnabled(verified);
		}
		
		return verified;
	}
	
	/**
	 * A null name or hostname is written as the localhost constant. The keys match those read back
	 * by loadFromConfigMapForView.
	 */
	protected ConfigMap serializeToMap(PDFgServiceManager serviceManager){
		ConfigMap smObj = new ConfigMap();
		if(serviceManager.getName()!=null)
			smObj.put(NAME, serviceManager.getName());
		else
			smObj.put(NAME, LOCALHOST);
		if(serviceManager.getHostname()!=null)
			smObj.put(HOSTNAME, serviceManager.getHostname());
		else
			smObj.put(HOSTNAME, LOCALHOST);
		smObj.put(PORT, serviceManager.getPort());
		smObj.put(WEIGHT, serviceManager.getWeight());
		smObj.put(ISLOCAL, serviceManager.isLocal());
		smObj.put(ISHTTPS, serviceManager.isHttps());
		smObj.put(ISENABLED, serviceManager.isEnabled());
		return smObj;
	}
	
	/**
	 * Keys that are missing leave the constructor defaults in place; values are coerced with Cast,
	 * so stored strings or numbers both work.
	 */
	protected PDFgServiceManager loadFromConfigMapForView(ConfigMap settings){
		PDFgServiceManager serviceManager = new PDFgServiceManager();
		if(settings.containsKey(NAME)) serviceManager.setName((String)settings.get(NAME));
		if(settings.containsKey(HOSTNAME)) serviceManager.setHostname((String)settings.get(HOSTNAME));
		if(settings.containsKey(PORT)) serviceManager.setPort(Cast._int(settings.get(PORT)));
		if(settings.containsKey(WEIGHT)) serviceManager.setWeight(Cast._int(settings.get(WEIGHT)));
		if(settings.containsKey(ISLOCAL)) serviceManager.setLocal(Cast._boolean(settings.get(ISLOCAL)));
		if(settings.containsKey(ISHTTPS)) serviceManager.setHttps(Cast._boolean(settings.get(ISHTTPS)));
		if(settings.containsKey(ISENABLED)) serviceManager.setEnabled(Cast._boolean(settings.get(ISENABLED)));
		return serviceManager;
	}
	
	protected PDFgServiceManager loadFromConfigMap(ConfigMap settings){
		return loadFromConfigMapForView(settings);
	}
	
	/**
	 * Added without verification, and starts with whatever enabled state the default constructor
	 * gives.
	 */
	protected PDFgServiceManager createLocalPDFgServiceManager(){ 
		PDFgServiceManager serviceManager = new PDFgServiceManager();
		serviceManager.setName(LOCALHOST);
		serviceManager.setLocal(true);
		addServiceManager(serviceManager,false);
		return serviceManager;
	}
	
	protected PDFgServiceManager createRegisterPDFgServiceManager(String name, String hostname, int port, int weight, boolean isHttps){
		PDFgServiceManager serviceManager = new PDFgServiceManager(name, hostname, port, weight, isHttps);
		addServiceManager(serviceManager);
		return serviceManager;
	}
	
	protected boolean addServiceManager(PDFgServiceManager serviceManager){
		return addServiceManager(serviceManager, true);
	}
	
	/**
	 * Returns true when verification changed the enabled flag, so the caller knows the stored
	 * config needs saving. A verification failure is only logged, and the manager is still added.
	 */
	protected boolean addServiceManager(PDFgServiceManager serviceManager, boolean verify){
		boolean updateConfig = false;
		if(serviceManager.isLocal() && serviceManager.isEnabled()){
			PDFgServiceManagerHelper.localSMEnabled = true;
		}
		
		if(verify){	
			boolean oldEnableStatus = serviceManager.isEnabled();
			try{
				verifyServiceManager(serviceManager); 
			} catch(PDFgErrorHandler.ConnectionVerificationFailedException cvfe){
				CFLogs.SERVER_LOG.error(cvfe);	
			}
			
			if(serviceManager.isEnabled() != oldEnableStatus){
				updateConfig = true; //update config if verification changed the enable status
			}
		}
		
		// The manager is flagged disabled during the check so the recount leaves it out. If
		// another manager is already enabled under a standard license, it is added disabled. An
		// inconsistent-state exception leaves it disabled and not added.
		boolean olde=serviceManager.isEnabled();
		if(olde){
			serviceManager.setEnabled(false);
			try {
				checkEnabledForStd();
			} catch(UnsupportedServiceManagerexception se){
				olde=false;
			}
			serviceManager.setEnabled(olde);
		}
		
		// Registration after the insert acts only if the manager ended up enabled.
		sortNAddSM(serviceManager);
		registerServiceManager(serviceManager);
		return updateConfig;
	}
	
	/**
	 * binarySearch returns the index of an equal element, or -(insertion point) - 1. For example,
	 * i = -3 gives index 2, and a hit at i = 4 inserts before the equal element at 4.
	 */
	private void sortNAddSM(PDFgServiceManager serviceManager){
		synchronized(pdfgServiceManagers){
			int i = Collections.binarySearch(pdfgServiceManagers, serviceManager);
			int indexToAdd = 0;
			if (i >= 0)
				indexToAdd = i;
			else
				indexToAdd = -(i + 1);
			pdfgServiceManagers.add(indexToAdd, serviceManager);
		}
	}
	
	/**
	 * Case-insensitive; returns the first match in list order. A null argument returns null, and
	 * every listed manager must have a non-null name.
	 */
	protected PDFgServiceManager getServiceManager(String name){ 
		if(name==null) return null;
		for(PDFgServiceManager serviceManager:pdfgServiceManagers){
			if(serviceManager.getName().equalsIgnoreCase(name))
				return serviceManager;
		}
		return null;
	}
	
	/*returns a copy of the service manager list*/
	protected List<PDFgServiceManager> getServiceManagers(){ 
		return new ArrayList<PDFgServiceManager>(pdfgServiceManagers);
	}
	
	/**
	 * The registered and in-progress test is repeated inside the manager's lock, so two racing
	 * threads do not both register. The session id the server returns becomes the auth token in
	 * createSMAuthToken.
	 */
	public void registerServiceManager(PDFgServiceManager serviceManager){
		if(!serviceManager.isEnabled()) return;
		if(serviceManager.isRegistered() || serviceManager.isRegisterInProgress()) return;
		synchronized(serviceManager){
			if(serviceManager.isRegistered() || serviceManager.isRegisterInProgress()) return;
			byte[] encryptedSessionId = HttpPDFRequestHandler.registerPDFgServiceManager(serviceManager);
			createSMAuthToken(encryptedSessionId, serviceManager);
		}
	}
	
	/**
	 * The thread that finds no registration in progress marks it in progress, clears the old
	 * session and registers again if the manager is enabled. A thread that finds one in progress
	 * waits 5 ms and retries only if the manager is still neither registered nor in progress;
	 * errors from the retry are logged, not thrown.
	 */
	private void reRegisterServiceManager(PDFgServiceManager serviceManager){
		/*we are synchronizing on serviceManager so only one thread reregisters at same time*/
		if(!serviceManager.isRegisterInProgress()){	
			synchronized(serviceManager){
				serviceManager.setRegisterInProgress(true);
				serviceManager.nullifyRegisterState();
				if(serviceManager.isEnabled()){
					byte[] encryptedSessionId = HttpPDFRequestHandler.registerPDFgServiceManager(serviceManager);
					createSMAuthToken(encryptedSessionId, serviceManager);
				}
			}
		}else{
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				//consume
				CFLogs.SERVER_LOG.error(e);
			}
			try{
				if(!serviceManager.isRegistered() && !serviceManager.isRegisterInProgress()){
					reRegisterServiceManager(serviceManager);
				}
			}catch(Exception ne){
				//consume
				CFLogs.SERVER_LOG.error(ne);
			}
		}
	}
	
	/**
	 * With removeFromList false the manager stays listed; the HTTP unregister call is made either
	 * way.
	 */
	public void unRegisterServiceManager(PDFgServiceManager serviceManager, boolean removeFromList){
		if(removeFromList){
			synchronized(pdfgServiceManagers){
				pdfgServiceManagers.remove(serviceManager);
			}
		}
		HttpPDFRequestHandler.unregisterPDFgServiceManager(serviceManager);
	}
	
	/**
	 * getAvailableSM either returns a manager or throws. Re-registration may swap in a different
	 * manager, or return the same one still without a session.
	 */
	public PDFgServiceManager getPDFgServiceManager(boolean needLocal){
		PDFgServiceManager serviceManager = getAvailableSM(needLocal);
		if(!serviceManager.isRegistered() && !serviceManager.isRegisterInProgress()){
			serviceManager = reRegisterServiceManager(needLocal,serviceManager);
		}
		if(serviceManager ==  null){
			throw new NoServiceManagerFoundException();
		}
		return serviceManager;
	}
	
	/**
	 * If re-registration leaves no session and none in progress, or it throws, a fresh pick is
	 * made. The pick can land on the same manager again.
	 */
	public PDFgServiceManager reRegisterServiceManager(boolean needLocal, PDFgServiceManager serviceManager){
		try{
			reRegisterServiceManager(serviceManager);
			if(serviceManager.isRegistered() || serviceManager.isRegisterInProgress()){
				/*re registration successful*/
			}else{
				serviceManager = getAvailableSM(needLocal);
			}
		}catch(Exception nsme){
			//consume
			serviceManager = getAvailableSM(needLocal);
		}
		return serviceManager;
	}
	
	/*weighted selection among the enabled service managers;
	weights are reset once all are used up*/
	public PDFgServiceManager getAvailableSM(boolean needLocal){
		// An empty list and a list with no enabled manager both end in the same exception.
		if(pdfgServiceManagers.isEmpty()){
			throw new NoServiceManagerFoundException();
		}
		/*short circuit the logic to get localSM*/
    	if(needLocal && PDFgServiceManagerHelper.supportsLocalSM && PDFgServiceManagerHelper.localSMEnabled){
    		return getLocalSM();
    	}
		
		// Only enabled managers take part, in the list's sorted order.
		List<PDFgServiceManager> currentSms = new ArrayList<PDFgServiceManager>();
		for(PDFgServiceManager pdFgServiceManager: pdfgServiceManagers) {
			if(pdFgServiceManager.isEnabled()) {
			currentSms.add(pdFgServiceManager);
			}
		}
		if(currentSms.isEmpty()){
			throw new NoServiceManagerFoundException();
		}
		int length = currentSms.size();
		// Each manager that is not last is picked when its current weight is at least the next
		// one's and the decrement succeeds; otherwise the scan moves on. For example, A at 2 and B
		// at 1 picks A. With A at 0, A is skipped, and B, being last and above 0, is picked.
		for(int j = 0; j < length; j++){
			PDFgServiceManager serviceManager = currentSms.get(j);
			if(serviceManager.getCurrentWeight() > 0){
				// The last enabled manager is taken whenever its weight is above zero. A failed
				// decrement is tried once more. If that also fails, the weights are reset when
				// this manager's weight has reached zero, and the selection restarts either way.
				if(j >= length - 1){
					if(serviceManager.getCurrentWeight() > 0){
					boolean updated = serviceManager.decrementCurrentWeight(serviceManager.getCurrentWeight());
					if(!updated){
						if(serviceManager.getCurrentWeight() > 0){
							updated = serviceManager.decrementCurrentWeight(serviceManager.getCurrentWeight());
							if(!updated){
								if(serviceManager.getCurrentWeight() <= 0){
									resetAllCurrentWeights();
									return getAvailableSM(needLocal);
								}else{
									return getAvailableSM(needLocal);
								}
							}else{
								return serviceManager;
							}
						}else{
							resetAllCurrentWeights();
							return getAvailableSM(needLocal);
						}
					}else{
						return serviceManager;
					}
					}else{
						resetAllCurrentWeights();
						return getAvailableSM(needLocal);
					}
				}else{
					// When this weight is below the next one, or the decrement loses a race, the
					// scan falls through to the next manager.
					PDFgServiceManager nextServiceManager = currentSms.get(j + 1);
					if(nextServiceManager != null){
						if(serviceManager.getCurrentWeight() >= nextServiceManager.getCurrentWeight()){
							boolean updated = serviceManager.decrementCurrentWeight(serviceManager.getCurrentWeight());
							if(updated){
								return serviceManager;
							}
						}
					}
				}
			}else{
				// The last manager has zero weight, so all weights are reset and the selection
				// starts again.
				if(j == length-1){
					resetAllCurrentWeights();
					return getAvailableSM(needLocal);
				}
			}
		}
		throw new NoServiceManagerFoundException();
	}
	
	/**
	 * Resets every listed manager, disabled ones included, each under its own lock.
	 */
	private void resetAllCurrentWeights(){
		for(PDFgServiceManager serviceManager:pdfgServiceManagers){
			synchronized(serviceManager){
				serviceManager.resetCurrentWeight();
			}
		}
	}
	
	/**
	 * Picks the first local manager from a snapshot of the list. It is returned when its weight is
	 * 0 or once a decrement succeeds; a failed decrement reads the weight again. Weight therefore
	 * never triggers a reset here.
	 */
	private PDFgServiceManager getLocalSM(){
		List<PDFgServiceManager> currentSms = new ArrayList<PDFgServiceManager>();
		currentSms.addAll(pdfgServiceManagers);
		for(PDFgServiceManager serviceManager:currentSms){
			if(serviceManager.isLocal()){
				while(true){
					int currentWeight = serviceManager.getCurrentWeight();
					if(currentWeight==0) return serviceManager;
					boolean updated = serviceManager.decrementCurrentWeight(currentWeight);
					if(updated) return serviceManager; 
				}
			}
		}
		throw new ServiceManagerNotFoundException(PDFgServiceManagerHelper.LOCALHOST);
	}
		
	protected void setPrivateKeyPath(String keyFilePath){
		// The file name is appended directly to the given path with no separator added, so the
		// caller's path must already end with one.
		this.priKeyPath = keyFilePath + PDFgServiceManagerHelper.PRIVATE_KEY_NAME;
	}
	
	protected void setSeed(String seed){
		this.seed = seed;
	}
	
	/**
	 * If the encrypted id is null or decryption fails, the register state stays unchanged. The
	 * decrypted bytes become a long, then a decimal string. That string is the key for encrypting
	 * a fresh random token, and both are stored on the manager. The private key must already be
	 * loaded.
	 */
	protected void createSMAuthToken(byte[] encryptedSessionId, PDFgServiceManager serviceManager){
		if(encryptedSessionId!=null){
			byte[] decryptedSessionId = PDFgCryptoUtils.rsaDecrypt(encryptedSessionId,this.privateKey);

			if(decryptedSessionId!=null){
				Long sessionId = PDFgCryptoUtils.byteToLong(decryptedSessionId);
				String sessionIdStr = String.valueOf(sessionId);

				long aToken = PDFgCryptoUtils.generateRandom();
				String authTokenStr = String.valueOf(aToken);
				// Encrypt Authentication Token
				String encryptedAuthToken = PDFgCryptoUtils.encrypt(authTokenStr,sessionIdStr);
				serviceManager.setRegisterState(encryptedAuthToken, sessionIdStr);
			}
		}
	}
	
	/**
	 * The fields are set first because encryptNWriteToFile reads them, not its arguments.
	 */
	protected void encryptSetStorePKey(BigInteger pKeyMod, BigInteger pKeyExp){		
			this.pKeyMod = pKeyMod;
			this.pKeyExp = pKeyExp;
			encryptNStorePKey();
	}

    /*keep caching private key but encrypt and store the file with seed*/
    private void encryptNStorePKey(){
		// The file write runs in a privileged block, using this code's own permissions rather than
		// its callers'.
		AccessController.doPrivileged(new PrivilegedAction(){
			public Object run(){
				encryptNWriteToFile(priKeyPath);
				return null;
			}
		});

	}

    /**
     * setPrivateKeyPath and setSeed must be called first. The BC provider is removed afterwards
     * only if this call added it. Missing modulus or exponent after the read is a setup error.
     */
    protected void loadPrivateKey(){
    	if(priKeyPath==null || seed == null){
			throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class,"KEYS_LOAD_ERROR"));
		}
		boolean bcAdded = false;
		try{
			bcAdded = PDFgCryptoUtils.addBCProvider();
			readNDecryptFromFile(priKeyPath);
			if((pKeyMod==null || pKeyExp==null)){
				throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class,"KEYS_LOAD_ERROR"));
			}
			this.privateKey = PDFgCryptoUtils.createPrivateKeyObj(pKeyMod, pKeyExp);
		} finally{
			if(bcAdded){
				PDFgCryptoUtils.removeBCProvider();
			}
		}
	}
		
		/**
		 * Failures are logged rather than thrown, so the key already read into memory stays usable
		 * even when the file cannot be rewritten.
		 */
		protected void reEncryptPKey(){
			try{
				encryptSetStorePKey(pKeyMod, pKeyExp);
			} catch (Exception e){
				CFLogs.SERVER_LOG.error(e);
			}
		}
                
        /**
         * Writes two serialized strings, modulus then exponent, each encrypted with the seed;
         * readNDecryptFromFile expects that same order. Permissions are set on priKeyPath, not on
         * fileName. I/O errors become setup exceptions.
         */
        protected void encryptNWriteToFile(String fileName){
        	ObjectOutputStream oout = null;
			try{
				oout = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
				String encryptedMod = PDFgCryptoUtils.encrypt(pKeyMod.toString(), seed);
				String encryptedExp = PDFgCryptoUtils.encrypt(pKeyExp.toString(), seed);
				oout.writeObject(encryptedMod);
				oout.writeObject(encryptedExp);
			}
			catch(FileNotFoundException e) {
				throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class,"KEYS_LOAD_ERROR"),e);
			}catch(IOException ioe) {
				throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class,"KEYS_LOAD_ERROR"),ioe);
			} finally{
				try{
					if(oout!=null) oout.close();
				}catch (IOException ioe) {
					throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class,"KEYS_LOAD_ERROR"),ioe);
				}
			}
			try {
				FileUtils.setUnixModes(priKeyPath, 600);
			} catch (IOException e) {
				throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class,"KEYS_LOAD_ERROR"),e);
			}
        }
        
        /**
         * When decryption with the seed fails, the values are decrypted with
         * DocumentServiceImpl.oldSeed instead, and the file is then rewritten with the current
         * seed. An exception from that fallback decrypt is not caught here.
         */
        private void readNDecryptFromFile(String fileName){
        	ObjectInputStream oin = null;
			try{
				oin = new ObjectInputStream(new BufferedInputStream(
				new FileInputStream(fileName)));
				String mRead = (String)oin.readObject();
				String eRead = (String)oin.readObject();
				boolean reEncrypt = false;
				String decryptedM, decryptedE;
				try {
					decryptedM = PDFgCryptoUtils.decrypt(mRead,seed);
					decryptedE = PDFgCryptoUtils.decrypt(eRead,seed);
				} catch (Exception e) {
					//fall back to the old seed and re-encrypt with the current one
					decryptedM = PDFgCryptoUtils.decrypt(mRead,DocumentServiceImpl.oldSeed);
					decryptedE = PDFgCryptoUtils.decrypt(eRead,DocumentServiceImpl.oldSeed);
					reEncrypt = true;
				}
				// The file is rewritten only after both fields hold the decrypted values, since
				// the rewrite encrypts those fields.
				pKeyMod = new BigInteger(decryptedM);
				pKeyExp = new BigInteger(decryptedE);
				if(reEncrypt){
					reEncryptPKey();
				}
			}catch(IOException e) {
				throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class,"KEYS_LOAD_ERROR"),e);
			}catch(ClassNotFoundException e) {
				throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class,"KEYS_LOAD_ERROR"),e);
			} finally{
				try{
					if(oin!=null) oin.close();
				}catch (IOException e) {
					throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class,"KEYS_LOAD_ERROR"),e);
				}
			}
        }
	
	
	/**
	 * Thrown when the list is empty, when no enabled manager exists, or when selection ends
	 * without a pick.
	 */
	public static class NoServiceManagerFoundException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public NoServiceManagerFoundException() {
			super();
		}
	}
	
	/**
	 * Carries the host that was looked for; getLocalSM passes the localhost constant.
	 */
	public static class ServiceManagerNotFoundException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String host="";
		public ServiceManagerNotFoundException(String host) {
			super();
			this.host = host;
		}
	}
	
	/**
	 * Thrown by checkEnabledForStd when a standard license already has one enabled manager.
	 */
	public static class UnsupportedServiceManagerexception extends ApplicationException
	{
		private static final long serialVersionUID = 1L;
		public UnsupportedServiceManagerexception(){
			super();
		}
	}
	
	/**
	 * Thrown only after every manager has been disabled and the counter zeroed.
	 */
	public static class InconsistentServiceManagerStateException extends ApplicationException
	{
		private static final long serialVersionUID = 1L;
		public InconsistentServiceManagerStateException(){
			super();
		}
	}
}
