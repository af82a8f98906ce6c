package coldfusion.print;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.Array;
import coldfusion.runtime.ArrayUtil;
import coldfusion.util.RB;
import coldfusion.vfs.VFSFileFactory;

import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Fidelity;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;
import javax.servlet.jsp.PageContext;

/**
 * A base class with the common printing funtionality
 * 
 *
 */
class PrintBase
{
	PageContext pageContext;
	String type;
	
	Object source;
	String password = null;
	
	String printer = null;
	
	PrintRequestAttributeSet attributeSet = null;
	DocFlavor docFlavor = null;
	
	Logger logger = CFLogs.PRINT_LOG;
	boolean isDebug = false;

	private boolean fidelity = false;
	private boolean isFidelityRemoved = false;
	private String defaultPrinter = null;
	
	public static final String DEFAULT_PRINT_JOB_NAME = "ColdFusion Print Job";
	
	protected PrintBase(PageContext pageContext, String type)
	{
		this.pageContext = pageContext;
		this.type = type;
		// A null type throws NullPointerException. Only "pdf" sets a flavor. Any other type leaves
		// docFlavor null, and service lookups then ignore the flavor.
		if (this.type.equals("pdf"))
		{
			docFlavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
		}
		
		//The system propery "cfprint.debug" should default to false (but we can use system property to get it turned on)
		if (Boolean.getBoolean("cfprint.debug"))
                {
                        isDebug = true;
                        // This sets the priority on the shared CFLogs.PRINT_LOG instance, so it
                        // affects every user of that log.
                        logger.setPriority("debug");
                }
	}
	
	protected PrintBase(PageContext pageContext, String type, Object source, String password)
	{
		this(pageContext, type);
		this.source = source;
		this.password = password;		
	}
	
	protected PrintBase(String type)
	{
		this(null, type);
	}
	
	/**
	 * Call after attributeSet is assigned. Other methods read the cached flag, so later changes to
	 * the set are ignored until this runs again.
	 */
	protected void setFidelity()
	{
		if (attributeSet != null)
		{
			Fidelity myFidelity = (Fidelity) attributeSet.get(Fidelity.class);
			fidelity = ((myFidelity != null) && (myFidelity == Fidelity.FIDELITY_TRUE));
		}
		else
			fidelity = false;
	}
	protected String getDefaultPrinter()
	{
		// Cached after the first non-null lookup. A null result is looked up again on the next
		// call.
		if (defaultPrinter == null)
		{
			//get the defualt printer 
		    PrintService defaultPrintService = PrintServiceLookup.lookupDefaultPrintService();
		       if(defaultPrintService != null)
		       {
			     defaultPrinter = defaultPrintService.getName();
			}
		}
		
		return defaultPrinter;
	}
	protected ArrayList getAllPrinters()
	{
		 try
		 {
			 PrintUtil.refreshPrinterList();
		 }
		 catch (Exception e)
		 {
		        // A refresh failure is only logged at debug. The list is still built from the
		        // current lookup.
		        logger.debug("Error occurred while refreshing printers.");
		 }
		 
		//get all the printers 
		 ArrayList pList = new ArrayList<String>(); 
		 PrintService service[] = PrintServiceLookup.lookupPrintServices(docFlavor, null);
		 for (int i=0; i<service.length; i++)
		 {
			 pList.add(service[i].getName());
		 }
		 return pList;
	}

        /**
         * When no printer is set, the default printer's name is stored in printer, so later calls
         * keep using it. Names must match exactly.
         */
        protected PrintService getPrintService() throws CFPrintException
        {
		//figure out the working printer name
		if (printer == null)
		{
			printer = getDefaultPrinter();
			if (printer == null)
				throw new NoDefaultPrinterException();
		}

		//get the print service		
                PrintService myPrintService = null;
		// The attribute set is empty, so services are filtered by flavor only, not by the
		// requested attributes.
		PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
		PrintService[] service = PrintServiceLookup.lookupPrintServices(docFlavor, aset);
		ArrayList printerList = new ArrayList();
		for (int i=0; i<service.length; i++)
		{
			// This only holds names up to the match. It has the full list only in the failure
			// case, where it feeds the exception message.
			printerList.add(service[i].getName());
			if (service[i].getName().equals(printer))
			{
				myPrintService = service[i];
				break;
			}
		}
		
		//check to see if we got the printer we want
		if (myPrintService == null)
		        throw new PrinterUnavailableException(printer, PrintUtil.toDisplayString(printerList));
		
		return myPrintService;
		
        }
        
        /**
         * Returns null when there is no attribute set or when the service supports every attribute
         * in it.
         */
        protected ArrayList getUnsupportedAttributes(PrintService printService)
        {
        	ArrayList attrList = null;
        	if (attributeSet != null)
        	{
        		// collect the names of the attributes the printer does not support
        		AttributeSet unsupportedAttributes = printService.getUnsupportedAttributes(docFlavor, attributeSet);
        		if (unsupportedAttributes != null)
        		{
        			Attribute[] attrArray = unsupportedAttributes.toArray();
        			attrList = new ArrayList(attrArray.length);
        			for (int i=0; i<attrArray.length; i++)
        			{
        				attrList.add(attrArray[i].getName());
        			}
        			logger.debug(RB.getString(this,"cfprint.UnsupportedAttributes", printer, type, attrList));
        		}
        	}
        	return attrList;
        }

        /**
         * if "fidelity=true" is specified and if the specified printer does not support FidelityAttribute,
         * remove FidelityAttribute so printing does not wait for the response more than expected
         * re-introspect attribute set to make sure there is not invalid attribute and throw an exception if there is 
         * 
         * @param printService
         * @throws CFPrintRequestAttributeException
         */
        
        void checkAttributesForFidelity(PrintService printService) throws CFPrintRequestAttributeException
        {
        	// Without fidelity, unsupported attributes are left in the set and nothing is thrown.
        	if (fidelity)
		{
                        if (!printService.isAttributeCategorySupported(Fidelity.FIDELITY_TRUE.getClass()))
        		//returns false if fidelity=true is not supported
			{
                                logger.debug("cfprint: removing fidelity from attributeSet");
				// Removed before the check below so that a printer lacking Fidelity support alone
				// does not raise the exception.
				isFidelityRemoved = attributeSet.remove(Fidelity.FIDELITY_TRUE.getClass());
			}
			
        		//now we will make sure we have no invalid printer attributes
        		// if there are any, it will throw an exception
        		ArrayList attrList = getUnsupportedAttributes(printService);
        		if (attrList != null)
        			throw new CFPrintRequestAttributeException(PrintUtil.toCFAttributeNames(attrList), printService.getName());
		}
        }
        
        /**
         * An existing JobName is kept. Otherwise the name comes from the source file when source
         * is a String path, or the default name. The new JobName is added only if the printer
         * accepts it, but the name is returned either way.
         */
        protected String setJobNameAttribute(PrintService printService)
        {
        	String jobNameStr;
        	if (attributeSet != null)
        	{
        		Attribute attr = attributeSet.get(JobName.class);
        		if (attr == null)
        		{
        			jobNameStr = null;
			
        			if (source instanceof String)
        			{
        				jobNameStr = VFSFileFactory.getFileObject((String) source).getName();
        			}
        			
        			if (jobNameStr == null)
        				jobNameStr = DEFAULT_PRINT_JOB_NAME;
        			
        			JobName jobName = new JobName(jobNameStr, null);
        			if (printService.isAttributeValueSupported(jobName, docFlavor, attributeSet))
        				attributeSet.add(jobName);
        			return jobNameStr;
        		}
        		else
        		{
        			jobNameStr = attr.toString();
        		}
        		return jobNameStr;
        	}
        	// With no attribute set, nothing is added and the default name is returned.
        	return DEFAULT_PRINT_JOB_NAME;
        }
 
    /**
       * Get the Paper object with correct paper size and printable area
	 *  
	 * @param printService
	 * @return Paper
	 * @throws PrinterException
     */

	 protected Paper getPaper(PrintService printService) throws PrinterException
        {
                // Starts from the printer's default page, with the imageable area widened to the
                // full sheet.
                PrinterJob printerJob = PrinterJob.getPrinterJob();
                printerJob.setPrintService(printService);

                //Java print default
                Paper paper = printerJob.defaultPage().getPaper();
                // Reset the imageable area to the full size of the Paper.
                paper.setImageableArea(0.0,0.0,paper.getWidth(), paper.getHeight());
		
				Media myMedia = 	(attributeSet != null)?(Media) attributeSet.get(Media.class):null;
                if (myMedia != null)
                {
                        Media[] media = getSupportedMedia(printerJob);
                        int mediaIndex = -1;
                        if (media != null)
                        {
                                for (int i=0; i<media.length; i++)
                                {
                                        if (myMedia.equals(media[i]))
                                        {
                                                mediaIndex = i;
                                                break;
                                        }
                                }
                        }
			
                        // Requested media not offered by the printer throws under fidelity.
                        // Otherwise it is dropped and the default paper is kept.
                        if (mediaIndex == -1)
                        {
				if (fidelity)
					throw new CFPrintRequestAttributeException(Media.class.getName(),printerJob.getPrintService().getName());
                                myMedia = null;
                        }
			
                        // Only a MediaSizeName changes the paper. MediaName and MediaTray leave
                        // the default as is.
                        if (myMedia instanceof MediaSizeName)
                        {
                                MediaSize mediaSize = MediaSize.getMediaSizeForName((MediaSizeName) myMedia);
                                if (mediaSize != null)
                                {
                                        //sizes in inches, converted to points by multiplying by 72
                                        float[] paperSize = mediaSize.getSize(MediaSize.INCH);
					
                                        float[] printArea = null;
                                        //printer range
                                        MediaPrintableArea[] ppArea = getSupportedMediaPrintableArea(printerJob.getPrintService());
                                        // The printer's printable area is used only when it
                                        // reports exactly one. attributeSet is non-null here
                                        // because myMedia came from it.
                                        if (ppArea!=null && mediaIndex>=0 && ppArea.length == 1)
                                        {
                                                printArea = ppArea[0].getPrintableArea(MediaPrintableArea.INCH);
                                                MediaPrintableArea myMediaPrintableArea = 
							(MediaPrintableArea) attributeSet.get(MediaPrintableArea.class);
                                                if (myMediaPrintableArea != null)
                                                {
                                                        float[] myPrintArea = myMediaPrintableArea.getPrintableArea(MediaPrintableArea.INCH);
							
                                                        //check range
							float maxX = printArea[0]+printArea[2];
							float myMaxX = myPrintArea[0]+myPrintArea[2];
							float maxY = printArea[1]+printArea[3];
							float myMaxY = myPrintArea[1]+myPrintArea[3];
							// The requested area is kept only if it lies wholly inside the
							// printer's area. Example: printer x=0.25, w=8 (right edge 8.25). A
							// request of x=0.5, w=7.5 (edge 8.0) is kept; w=7.9 (edge 8.4) is not.
							if (myPrintArea[0]>=printArea[0] && myMaxX<=maxX && myPrintArea[1]>=printArea[1] && myMaxY<=maxY)
							{
                                                                printArea[0] = myPrintArea[0];
                                                                printArea[2] = myPrintArea[2];
                                                                printArea[1] = myPrintArea[1];
                                                                printArea[3] = myPrintArea[3];
							}

                                                }
                                        }
                                        else
                                        {
                                                // Full sheet of the chosen media, in inches, so it
                                                // matches the size set below.
                                                printArea = new float[4];
                                                printArea[0] = 0;
                                                printArea[1] = 0;
                                                // Media size is already in inches
                                                printArea[2] = paperSize[0];
                                                printArea[3] = paperSize[1];
                                        }
					//multiplying by 72 to get Paper object's points
                                        paper.setSize(paperSize[0] * 72, paperSize[1] * 72);
                                        paper.setImageableArea(printArea[0] * 72, printArea[1] * 72, printArea[2] * 72, printArea[3] * 72);
                                }
                        }
                        else if (myMedia instanceof MediaName)
                        {
			} 
                        else if (myMedia instanceof MediaTray)
                        {
			}
		}
                return paper;
        }
	
       /**
        * Adds the supported Media whose name matches the given media to the attribute set
	* @param printService
	* @param media the media name; "iso-a4" is used when null and the printer has no default media
        */

	protected void setMedia(PrintService printService, String media) throws CFPrintException
	{
		//find out default value
		if (media == null)
		{
			// When the printer has a default media, media stays null and the method adds nothing.
			Object obj = printService.getDefaultAttributeValue(Media.class);
			if (obj == null)
			{
				media = "iso-a4";
			}
		}
		//find out media value
		if (media != null)
		{
			// Compared against each supported Media's toString. The first match is added to
			// attributeSet, which must be non-null here.
			Object obj = printService.getSupportedAttributeValues(Media.class, docFlavor, attributeSet);
			Array mediaStrings =new Array(1);
			if (obj != null && obj instanceof Media[])
			{
				Media[] mediaList = (Media[]) obj;
				for (int i=0; i<mediaList.length; i++)
				{
					mediaStrings.add(mediaList[i].toString());
			    	if (mediaList[i].toString().equals(media))
			    	{
			    		attributeSet.add(mediaList[i]);
			    		return;
			    	}
				}
			}
			// No match throws only under fidelity. Otherwise the request is silently ignored.
			if (fidelity)
				throw new CFPrintInvalidMediaException(printService.getName(), media, ArrayUtil.ArrayToList(mediaStrings,","));
		} 
	}
	
	Media[] getSupportedMedia(PrinterJob printJob)
	{
		// Queried with no attribute set, so this lists every media for the flavor. Returns null
		// for any non-array result.
		Object obj = printJob.getPrintService().getSupportedAttributeValues(Media.class, docFlavor, null);
		return ((obj instanceof Media[])?(Media[]) obj:null);
	}

	 /**
      * @param service the print service to query
      * @return an array of <code>MediaPrintableArea</code> with the valid
      *   values allowed by the printer and/or client for the given doc flavor.
        */
	
	MediaPrintableArea[] getSupportedMediaPrintableArea(PrintService service)
	{
	        // Unlike getSupportedMedia, this query is narrowed by the current attributeSet.
	        Object obj = service.getSupportedAttributeValues(MediaPrintableArea.class,docFlavor,attributeSet);
	        return ((obj instanceof MediaPrintableArea[])?(MediaPrintableArea[]) obj:null);
	}
	
	/**
	 * @return Returns the attributeSet.
	 */
	public PrintRequestAttributeSet getAttributeSet() {
		return attributeSet;
	}
	/**
	 * @param attributeSet The attributeSet to set.
	 */
	public void setAttributeSet(PrintRequestAttributeSet attributeSet) {
		this.attributeSet = attributeSet;
	}
	/**
	 * @return Returns the docFlavor.
	 */
	public DocFlavor getDocFlavor() {
		return docFlavor;
	}
	/**
	 * @return Returns the printer.
	 */
	public String getPrinter() {
		return printer;
	}
	/**
	 * @param printer The printer to set.
	 */
	public void setPrinter(String printer) {
		this.printer = printer;
	}

        /**
         * These exceptions are inner classes, so each needs an enclosing PrintBase instance to be
         * created.
         */
        public class NoDefaultPrinterException extends CFPrintException
        {
        }

        public class PrinterUnavailableException extends CFPrintException
        {
                public String printer;
                public String printerList;
                
                public PrinterUnavailableException(String printer, String printerList)
                {
                        this.printer = printer;
                        this.printerList = printerList;
                }
        }
        
        public class CFPrintInvalidMediaException extends CFPrintException
        {
                public String printer;
                public String invalidMedia;
                public String validMediaStrings;
                
                public CFPrintInvalidMediaException(String printer, String invalidMedia, String validMediaStrings)
                {
                        this.printer = printer;
                        this.invalidMedia = invalidMedia;
                        this.validMediaStrings = validMediaStrings;
                }
        }
        public class CFPrintRequestAttributeException extends CFPrintException
        {
                public String attr;
                public String printer;
                
                public CFPrintRequestAttributeException(String attr, String printer)
                {
                        this.attr = attr;
                        this.printer = printer;
                }
        }
        
        public class CFPrintInvalidPageNumberException extends CFPrintException
        {
                public String page;
                public String total;
                
                public CFPrintInvalidPageNumberException(String page, String total)
                {
                        this.page = page;
                        this.total = total;
                }
        }
        
        public class CFPrintInvalidPageRangeException extends CFPrintException
        {
                public String range;
                public String total;
                
                public CFPrintInvalidPageRangeException(String range, String total)
                {
                        this.range = range;
                        this.total = total;
                }
        }

        
        public class CFPrintSecurityAuthorizationException extends CFPrintException
        {
        	   public String permission;
        	   
        	   CFPrintSecurityAuthorizationException(String perm)
        	   {
        		   permission = perm;
        	   }
        }
        
        /**
         * waitForDone is released only by cancel, completion, failure or no-more-events. Data
         * transfer and attention events do not release it.
         */
        class PrintJobWatcher extends PrintJobAdapter {
            // true iff it is safe to close the print job's input stream
         private boolean done = false;
         int lastEvent = 0;
         private String printer;
         private String jobName;
         private int    totalPages;
         
         PrintJobWatcher(DocPrintJob docPrintJob, String jobName, int totalPages) {
                this.jobName = jobName;
                printer = docPrintJob.getPrintService().getName();
                this.totalPages = totalPages;
                // The listener is registered here, so build the watcher before the job is printed
                // or early events are missed.
                docPrintJob.addPrintJobListener(this);
                logger.info(RB.getString(this,"cfprint.PrintJobStart",printer,jobName));
            }
            
            // Called when the data transfer between document and printer has completed.
            public void printDataTransferCompleted(PrintJobEvent pje) {
                lastEvent = pje.getPrintEventType();
                logger.info(RB.getString(this,"cfprint.PrintJobDataTransferCompleted",printer,jobName,String.valueOf(totalPages)));
            }
            
            // Called when the job was canceled by user or application
            public void printJobCanceled(PrintJobEvent pje) {
                lastEvent = pje.getPrintEventType();
                logger.info(RB.getString(this,"cfprint.PrintJobCanceled",printer,jobName));
                allDone();
            }
            
            // Called when the job has completed successfully.
            public void printJobCompleted(PrintJobEvent pje) {
                lastEvent = pje.getPrintEventType();
                logger.info(RB.getString(this,"cfprint.PrintJobCompleted",printer,jobName));
                allDone();
            }
            
            // Called when the job has failed to complete successfully.
            public void printJobFailed(PrintJobEvent pje) {
                lastEvent = pje.getPrintEventType();
                logger.error(RB.getString(this,"cfprint.PrintJobFailed",printer,jobName));
                allDone();
            }
            
            // Called when the job is producing no more print events.
            public void printJobNoMoreEvents(PrintJobEvent pje) {
                    // here is where the NoMoreEvents line comes from on queued print jobs
                    if (lastEvent == 0 || logger.isDebugEnabled())
                        logger.info(RB.getString(this,"cfprint.PrintJobNoMoreEvents",printer,jobName));
                // lastEvent is not set by this event, so its message is logged only when no other
                // event came first, or in debug. The wait is released either way.
                allDone();
            }
            
            // Called when an event has occured which requires the intervention/attention of the end-user.
            public void printJobRequiresAttention(PrintJobEvent pje) {
                lastEvent = pje.getPrintEventType();
                logger.error(RB.getString(this,"cfprint.PrintJobRequiresAttention",printer));
            }
            
            void allDone() {
                // Same monitor as the synchronized waitForDone. notify wakes only one waiting
                // thread.
                synchronized (this) {
                    done = true;
                    notify();
                }
            }
            
            public synchronized void waitForDone() {
                try {
                    // The loop re-checks after spurious wakeups and returns at once if done is
                    // already set. An interrupt ends the wait with done still false and clears the
                    // interrupt flag.
                    while (!done) {
                        wait();
                    }
                } catch (InterruptedException e) {
                }
            }
        }

}
