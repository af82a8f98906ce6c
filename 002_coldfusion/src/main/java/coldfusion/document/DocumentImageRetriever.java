/*
 * Loads the images referenced by a viewport's HTML document and waits until they finish or time
 * out. retrieveImageSrc walks the DOM from the document's first child, collecting img sources and
 * the data attribute of elements whose type starts with "image". Each one is loaded and registered
 * with a MediaTracker, then all are awaited together. Every wait is bounded by the request timeout
 * limit, and every load failure is ignored.
 */
package coldfusion.document;

import coldfusion.server.ServiceFactory;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DImageElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.ThePilot;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.io.File;
import java.net.URL;

public class DocumentImageRetriever {

 private MediaTracker mediaTracker = null;
 private int image_id = 0;
 private URL baseUrl = null;
 /**
  * Request timeout limit converted from seconds to milliseconds, read once at construction; it
  * bounds each single wait and the final wait.
  */
 private long requestTimeOut = ServiceFactory.getRuntimeService().getRequestTimeoutLimit()*1000L;

 public DocumentImageRetriever() {

  // MediaTracker needs a Component; the empty nested component exists only to satisfy that.
  mediaTracker = new MediaTracker(new DocuemntFakeComponent());
 }

 public void retrieveImageSrc(Viewport v) {

  if(v == null)
   return;

  if(!(v.getPilot() instanceof ThePilot))
   return;

  ThePilot pilot = (ThePilot)v.getPilot();
  baseUrl = v.getBaseURL();
  DDocument doc = (DDocument)pilot.getDocument();
  DNode node = (DNode)doc.getFirstChild();
  fetch((DElement)node, 1);
  waitForImages();
 }

 private void fetch(DElement e, int tab) {

  DNode n = (DNode)e.getFirstChild();

  while(n != null){

   if(n instanceof DElement){

    if(n instanceof DImageElement){

     DImageElement element = (DImageElement)n;
     String src = element.getSrc();
    
     processImageSrc(src);

    } else {
     
     String type = ((DElement)n).getAttribute("type");
     String data = ((DElement)n).getAttribute("data");
     if(type != null && data != null) {
      
      type = type.trim().toLowerCase();
      // Matching ignores case and surrounding spaces, so " Image/PNG " counts.
      if(type.startsWith("image")) {
       processImageSrc(data);
      }

     }    
    }

    // Recursion descends into every element, image elements included.
    fetch((DElement)n, tab+1);
   }
   n = (DNode)n.getNextSibling();
  }
 }

 private void processImageSrc(String src) {

  URL url = null;
  try{
   File f = new File(src);
   // An existing local file is used directly; any other value is resolved against the viewport's
   // base URL.
   if(!f.isFile()){
    url = new URL(baseUrl, src);
   } else {
    url = f.toURL();
   }
   Object content = url.getContent();
   Image image = null;
   if (content instanceof ImageProducer) {
    image = Toolkit.getDefaultToolkit().createImage((ImageProducer) content);
   } else {
    // Content that is neither an ImageProducer nor a byte array fails the cast and, like every
    // other error here, is silently skipped.
    image = Toolkit.getDefaultToolkit().createImage((byte[]) content);
   }
   addImageToTracker(image);
  } catch (Exception e) {
  }
 }

 private synchronized void addImageToTracker(Image image) {

  // Each image gets a fresh id and is awaited on its own, so total time can reach the image count
  // times the timeout.
  int imgid = ++image_id;
  mediaTracker.addImage(image, imgid);
  try {
   mediaTracker.waitForID(imgid, requestTimeOut);
  } catch (Exception e) {
  }
 }


 private synchronized void waitForImages() {
  try {
   mediaTracker.waitForAll(requestTimeOut);
  } catch (InterruptedException e) {
  }
 }
 
 private static class DocuemntFakeComponent extends Component {
 }
}
