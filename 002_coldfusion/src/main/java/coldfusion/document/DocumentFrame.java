/*
 * Swing panel that ties a StormBase to one root viewport and exports its content through an
 * Exporter. Callers set the header and footer providers, page number handler, document and section
 * properties and base URL, then call exportContent, which picks the viewports to render and
 * forwards those settings. Document properties must be set before exportContent, since it reads
 * them unconditionally. The frame registers as a property listener for its viewport id, but
 * propertyChange does nothing.
 */
package coldfusion.document;

import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentSectionProperties;
import coldfusion.document.spi.Exporter;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.PageNoCallbackHandler;

import ice.ri.common.print.PrintUtilities;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

class DocumentFrame extends JPanel implements PropertyChangeListener {

	private JPanel contentPanel;
	private StormBase stormBase;
	private Viewport viewport;
	private HeaderFooterContentProvider headerContentProvider;
	private HeaderFooterContentProvider footerContentProvider;
	private PageNoCallbackHandler pageNoCbh;
    private DocumentProperties docProps;
    private DocumentSectionProperties docSectionProps;
    private URL baseurl;


	DocumentFrame(StormBase stormBase, Viewport viewport) {
		this.stormBase = stormBase;
		this.viewport = viewport;
		String viewportId = this.viewport.getId();
		this.stormBase.addPropertyChangeListener(this,viewportId);
		contentPanel = new JPanel();
		add(contentPanel, BorderLayout.CENTER);
		this.setSize(800, 600);
	}

	JPanel getPanel() {
		return contentPanel;
	}


	/**
	 * Collects the viewport and, for a frameset, all
	 * of its child viewports recursively
	 */

	private List getViewports(Viewport viewport) {
		List viewports = new ArrayList();

		//Root of Frameset
		if(viewport != null && viewport.getPilot() !=null){
		// Pre-order: a viewport comes before its children; a null viewport, or one without a
		// pilot, contributes nothing and its children are not visited.
		viewports.add(viewport);

		if(PrintUtilities.isFrameset(viewport)){

			//Recursing through child viewports
			Viewport childViewport = viewport.getFirstChild();
			while (childViewport != null) {
				viewports.addAll(getViewports(childViewport));
			// Children are reached through sibling links, each one expanded recursively.
			childViewport = childViewport.getNextSibling();
			}
		    }
		 }
		
		return viewports;
	}

	void setHeaderContentProvider(HeaderFooterContentProvider headerFooterContentProvider) {
		this.headerContentProvider = headerFooterContentProvider;
	}

	void setFooterContentProvider(HeaderFooterContentProvider footerContentProvider) {
		this.footerContentProvider = footerContentProvider;
	}

	void setPageNoCallbackHandler(PageNoCallbackHandler pageNoCbh) {
		this.pageNoCbh = pageNoCbh;
	}

	void setDocumentProperties(DocumentProperties docProps){
	    this.docProps=docProps;
	}

	void setDocumentSectionProperties(DocumentSectionProperties docSectionProps){
	    this.docSectionProps=docSectionProps;
	}

	void setBaseURL(URL url){
	    baseurl=url;
	}

	public void propertyChange(PropertyChangeEvent event) {
	}

	void exportContent(Exporter exporter,List sectionQueue) throws Exception {

		Viewport activeViewport = stormBase.getActiveViewport();
		boolean printAllFrames = docProps.isPrintAllFrames();
		Viewport[] viewports=null;

		// An active viewport other than the root takes precedence over printAllFrames and is
		// exported alone.
		if(activeViewport != null && !activeViewport.getId().equals(viewport.getId())) {
			viewports = new Viewport[] { activeViewport };
		}

		else if(printAllFrames){
			// printAllFrames exports the root plus, for a frameset, every nested frame.
			List viewportList = getViewports(viewport);
			viewports = (Viewport[])viewportList.toArray(new Viewport[viewportList.size()]);
		} else {
			viewports = new Viewport[] {viewport};
		}

		try {
		
			// A null queue selects the overload that prints and closes the document; otherwise
			// section properties are passed and sections are appended to the queue.
			if(sectionQueue==null)
		    	exporter.export(viewports, docProps, headerContentProvider, footerContentProvider, pageNoCbh, baseurl);
			else
				exporter.export(viewports, docProps, docSectionProps, headerContentProvider, footerContentProvider, pageNoCbh, baseurl, sectionQueue);
		} catch(Exception e) {
			throw e;
		}
	}


}
