/*
 * Reads an image from a source, optionally transforms it, and then writes, stores or displays it;
 * the captcha action instead builds a new image from text. The container calls the setters to fill
 * the instance fields, then doStartTag either hands off to handleCaptchaRequest or builds the
 * working Image from source, applies the action, and finishes with performWrite and/or a page
 * attribute. Images shown in the browser go to randomly named files under a temp cache folder,
 * appear as an img element pointing there, and are queued with CFFileServlet for timed cleanup.
 * When a security manager is installed, all temp-file work runs inside
 * AccessController.doPrivileged.
 */
package coldfusion.tagext.io;

import coldfusion.image.CaptchaMaker;
import coldfusion.image.Image;
import coldfusion.image.ImageException;
import coldfusion.runtime.CFVariableLexer;
import coldfusion.runtime.NeoException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.util.CFFileServlet;
import coldfusion.util.Utils;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class ImageTag extends GenericTag {

    private static final long serialVersionUID = 1L;

    /**
     * Accepted forms are an Image, a byte array, or a String read as base64 data or as a path or
     * url; doStartTag rejects anything else.
     */
    private Object source = null;

    private String destination = null;
    private String shortDestination = null;
    /**
     * Defaults to "read", so a tag with only a source just loads the image and at most assigns it
     * to name.
     */
    private String action = "read";
    private String name = null;
    private String height = null;
    private String width = null;
    private boolean overwrite = false;
    private String format = null;
    private float angle = 0;
    private String structname = null;
    private int thickness = 1;
    private String color = "#000000";
    /**
     * Only consulted when source is a String; true makes doStartTag decode the string as base64
     * instead of loading it as a path.
     */
    private boolean isBase64 = false;
    private int fontSize = 24;
    private String fonts = null;
    
    /**
     * Working image shared by doStartTag, handleCaptchaRequest and performWrite; performWrite
     * fails with an ImageActionException while it is still null.
     */
    private Image img = null;
    private float quality = 0.75f;
    private String text=null;
    /**
     * Captcha difficulty from setDifficulty: 0 for low, 1 for medium, 2 for high, passed unchanged
     * to CaptchaMaker.createCaptcha.
     */
    private int difficulty=0;
    String interpolation = Image.HIGHESTQUALITY;
    /**
     * Lower-cased copies of the attributecollection entries, later echoed as extra attributes on
     * the generated img element.
     */
    private Map extraAttributes = null;

    private static final String TEMP_CAPTCHA_FOLDER = "CFFileServlet/_cf_captcha";
    public static final String TEMP_IMAGE_FOLDER = "CFFileServlet/_cf_image";
    /**
     * Static, so the expired-file sweep and directory creation for each temp folder happen once
     * per class load, not once per tag instance.
     */
    private static boolean captchCleanupInitialized = false;
    private static boolean imgCleanupInitialized = false;
    
    /**
     * One shared generator supplies the random long in every temp file name, for both captcha and
     * browser images.
     */
    private static final Random rand = new SecureRandom();

    /**
     * set interpolation
     * @param interpolation
     */
    public void setInterpolation(String interpolation) {
        this.interpolation = interpolation;
    }

    /**
     * Sets the difficulty setting of Captcha
     * 
     * @param difficulty
     */
    public void setDifficulty(String difficulty) {
        // Matching ignores case, so "High" and "HIGH" both give 2; any other word throws instead
        // of falling back to a default.
        if (difficulty.equalsIgnoreCase("low")) {
            this.difficulty = 0;
        } 
        else if (difficulty.equalsIgnoreCase("medium")) {
            this.difficulty = 1;
        }
        else if (difficulty.equalsIgnoreCase("high")) {
            this.difficulty = 2;
        }
        else {
            throw new UnsupportedCaptchaDifficultyException();
        }
    }
    
    /**
     * Sets the angle to be used during Rotate action.
     * 
     * @param angle
     */
    public void setAngle(double angle) {
        this.angle = (float) angle;
    }
    
    /**
     * set the quality(copression factor) for the image
     * @param quality
     */
    public void setQuality(double quality) {
        this.quality = (float) quality;
    }

    /**
     * set the border color for the border action
     * @param color
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Sets the width to be used during Resize action.
     * 
     * @param width
     */
    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * Sets the height to be used during Resize action.
     * 
     * @param height
     */
    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * Sets the name of the struct in which the image related info would be
     * stored upon successfull completion of execution of this tag in case the
     * value of action attribute of this tag is info. Otherwise, this value is
     * ignored.
     * 
     * @param structname
     */
    public void setStructname(String structname) {
        this.structname = structname;
    }

    /**
     * Indicates whether or not the write action, would go through if the
     * destination file to be written at, already exists.
     * 
     * @param overwrite
     */
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * To set the format of the image.
     * 
     * @param format
     */
    public void setFormat(String format) {
        this.format = format;
    }
    
    /**
     * Sets the Font size for Captcha
     * 
     * @param fontSize
     */
    public void setFontSize(int fontSize) {
        // Zero is rejected along with negatives because the font size is used as a multiplier in
        // the captcha width and height defaults.
        if (fontSize <= 0) {
            throw new IllegalArgumentException();
        }
        this.fontSize = fontSize;
    }
    
    /**
     * To set the fonts for Captcha
     * 
     * @param fonts
     */
    public void setFonts(String fonts) {
        this.fonts = fonts;
    }
    
    /**
     * Sets the text for generating Captcha
     * 
     * @param text
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setIsBase64(boolean isBase64) {
        this.isBase64 = isBase64;
    }

    /**
     * Sets the destination to be used to write back data and read data from.
     * 
     * @param destination
     */
    public void setDestination(String destination) {
        // The check reads whatever action is set at this moment, so a blank destination is only
        // tolerated if setAction("captcha") already ran; with the default "read" it throws.
        if (!action.trim().equalsIgnoreCase("captcha")) {
            if (destination == null || destination.trim().length() == 0) {
                throw new InvalidDestinationException();
            }
        }

        // The raw value is kept alongside the full path resolved from it against the current page.
        this.shortDestination = destination;
        this.destination = Utils.getFileFullPath(destination, pageContext, true);
    }

    /**
     * Sets the source on which the operation has to be performed.
     * 
     * @param source
     */
    public void setSource(Object source) {
        // A null source fails at once, but an omitted source leaves the field null and doStartTag
        // throws InvalidInputException for every action except captcha.
        if (source == null) {
            throw new InvalidSourceException();
        }
        this.source = source;
    };

    /**
     * Sets the input action to be performed
     * 
     * @param action
     */
    public void setAction(String action) {
        // Null restores the default rather than storing null, so the later action.trim() calls in
        // doStartTag cannot hit a null.
        if (action != null) {
            this.action = action;
        } else {
            this.action = "read";
        }
    }

    /**
     * Sets the name of the variable of type coldfusion.image.Image, to which
     * the image being manipulated/created is to be assigned. Normally, one
     * cannot use these images outside the CF tags. Use this option with
     * cfscript to get a handle for the coldfusion image.
     * 
     * @param name
     */
    public void setName(String name) {
        // Null, empty and whitespace-only names are rejected here; whether the name is a legal
        // variable name is checked later, before the attribute is set.
        if (name != null && name.trim().length() != 0) {
            this.name = name;
        } else {
            throw new InvalidNameException();
        }
    }

    /**
     * Sets the thickness of the border to be made for the image retrieved from
     * the source.
     * 
     * @param thickness
     */
    public void setThickness(int thickness) {
        // Zero is allowed, so only negative thicknesses are refused.
        if (thickness < 0) {
            throw new NegativeThicknessException();
        }

        this.thickness = thickness;
    }
    
    public void setAttributecollection(Map map) {
        if ( map != null ) {
	      // A fresh Hashtable replaces any earlier collection, and keys are lower-cased so the
	      // "src" and "alt" checks later match whatever case the page used.
	      extraAttributes = new Hashtable();
	      Iterator iter = map.keySet().iterator();

	      while ( iter.hasNext() ) {
	          String key = (String)iter.next();
	          extraAttributes.put(key.toLowerCase(), map.get(key).toString());
	      }
        }
    }

    /**
     * This start tag is responsible for performing any validation of the input
     * argument and then do the actual work.
     */
    public int doStartTag() throws JspException {

        // The action is trimmed and compared ignoring case, so " Resize " selects resize; captcha
        // returns early and never needs a source.
        onTagStart();

        String temp = action.trim();

        /* If captcha action is being requested, then carry out it neatly and exit this tag. */

        if (temp.equalsIgnoreCase("captcha")) {
            handleCaptchaRequest();
            onTagEnd();
            return SKIP_BODY;
        }

        // If the user has not provided any source
        // to read from, throw an exception.
        if (source != null) {
          // Creating the ColdFusion Image object if it's not a
          // captcha request.
          // Creating it differently depending on the type of the
          // source. A string source is read either as base64 data or
          // as a path or url; any other type is rejected.
          if ( source instanceof Image ) {
            // An Image source is wrapped in a new Image instead of being worked on directly, and
            // the result is what later actions change.
            img = new Image((Image) source);
          } else if ((source.getClass().isArray()) || source instanceof byte[]) {
              // Any array source is taken to be image bytes.
              img = new Image((byte[]) source);
          } else if (source instanceof String) {
              if(isBase64){
              Image tempImg = new Image(); // temp image
              tempImg.readBase64((String)source);
              img = tempImg;
              }
              else
                  img = new Image((String)source, pageContext);
          } else {

              throw new InvalidInputException();
          }

          // lets convert the image from CMYK to RGB (AWT compatible) here, if it's
          // CMYK jpg
          BufferedImage cmykImg = null;
          // A non-null return means the image was CMYK and has been converted, so the converted
          // buffer becomes the current image; null leaves it unchanged.
          if( null != (cmykImg = img.convertCMYKToRGB()) ){
              img.setCurrentImage(cmykImg);
          }
          
          if (img == null) {
            throw new UnableToCreateCFImageException();
          }

          // Some of the attributes of image, mainly concerning rendering hints 
          // have to be set before we do our processing. We have to work on a 
          // BufferedImage.
          // As in the case of above, we do this only if there is a
          // valid BufferedImage object internally.
          if (!temp.equalsIgnoreCase("read") && 
              !temp.equalsIgnoreCase("write") && 
              !temp.equalsIgnoreCase("info") && 
              !temp.equalsIgnoreCase("writetobrowser") && 
              img.getCurrentImage() != null ) {
            // Quality-oriented hints are only set for transforming actions and only when a
            // buffered image exists; read, write, info and writetobrowser leave the image
            // untouched.
            img.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            img.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            img.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            img.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
            img.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            img.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            img.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            img.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
          }
                    
            
          // for the case, when the user has requested to
          // see the resulting image in the browser
          if (temp.equalsIgnoreCase("writetobrowser")) {
            // Without a format the browser image is written as PNG; the format also becomes the
            // temp file's extension.
            if (format == null || format.trim().length() == 0) {
              format = "PNG";
            }

            writeImageToBrowser(format);
          }

          else if (temp.equalsIgnoreCase("resize")) {
            // Width and height are passed on as the strings given, without parsing here.
            img.resize(width, height, interpolation);
          } else if (temp.equalsIgnoreCase("border")) {
            img.addBorder(thickness, "CONSTANT", color);
          } else if (temp.equalsIgnoreCase("rotate")) {
            // Rotation is about the centre, using integer division; a 201x100 image turns about
            // (100, 50).
            img.rotate((img.getWidth()/2), (img.getHeight()/2), angle, "bicubic");
          } else if (temp.equalsIgnoreCase("info")) {
            // Handling the struct var name validity
            if (!CFVariableLexer.isValidVariableName(structname))
              throw new IllegalArgumentException();
            // The info struct is stored as a page attribute under structname, which must be a
            // valid variable name or an IllegalArgumentException is thrown.
            pageContext.setAttribute(structname, img.info());
          } else if (temp.equalsIgnoreCase("read")
                     || temp.equalsIgnoreCase("write")
                     || (temp.equalsIgnoreCase("convert"))) // Nothing to do
                                                            // here; write and
                                                            // convert are
                                                            // handled below.
          {

          } else {
            // The exception carries the untrimmed action so the message shows what the page wrote.
            throw new UnsupportedImageActionException(action);
          }

          // convert repeats the CMYK-to-RGB conversion on the working image before it is written
          // out.
          if (temp.equalsIgnoreCase("convert")) { //Convert CMYK to RGB
             img.convertCMYKToRGB();
          }
          // Perform the final write on the resulting image
          // if that is the action requested. Also, if the
          // operation that was requested was info or
          // writetobrowser, then there is nothing to write
          // back. Hence, avoid writing the image.
          if (!action.equalsIgnoreCase("info")
              && !action.equalsIgnoreCase("writetobrowser")
              && !action.equalsIgnoreCase("read")) {
            // Reached for resize, border, rotate, write and convert, so each of these writes to
            // destination; with a null destination performWrite writes nothing.
            performWrite(action, destination, pageContext);
          }

          // If the name of the image variable to which the image object
          // needs to be
          // assigned was provided, assign it now.
          if (name != null) {
              // Handling the var name validity
              if (!CFVariableLexer.isValidVariableName(name))
                  throw new IllegalArgumentException();
              // The variable receives a new Image built from img rather than img itself, which
              // release later sets to null.
              pageContext.setAttribute(name, new Image(img));
          }
        } else {
        throw new InvalidInputException();
        }
        
        onTagEnd();
        return SKIP_BODY;
    }
    
    /**
     * When width is absent it becomes round(1.5 * text length * fontSize * 0.72 + 1), so text must
     * already be set; five characters at size 24 give round(130.6) = 131.
     */
    private void handleCaptchaRequest() {

        // when height and width are not provided by user
        if (null == width) {
            // length of text * no of letters * .72 gives the actual length of
            // the captcha
            // fontsize * 1.5 gives the buffer for more spacing among the
            // letters,
            // multiplying by .72 to reduce the image length
            width = Integer.toString((int) Math.round((1.5 * (text.length()) * fontSize * .72) + 1));
        }
        // Default height is round(2 * fontSize * 0.72 + 1); at size 24 that is round(35.56) = 36.
        if (null == height) {
            // 2*fontsize gives the actual height and multiplying by .72 to
            // reduce image height
            height = Integer.toString((int) Math.round((2 * fontSize * .72) + 1));
        }

        // Explicit values are parsed here, and a non-integer width or height is reported naming
        // the attribute that failed.
        int w;
        try {
            w = Integer.parseInt(width);
        } catch (NumberFormatException e) {
            throw new InvalidNumberException("width");
        }

        int h;
        try {
            h = Integer.parseInt(height);
        } catch (NumberFormatException e) {
            throw new InvalidNumberException("height");
        }

        // The captcha is drawn at the computed size with the given text, font size and font list,
        // then wrapped as the working image for performWrite.
        CaptchaMaker cm = new CaptchaMaker(w, h, text, fontSize, fonts);
        img = new Image(cm.createCaptcha(difficulty));
        
        boolean destinationGiven = false;
        boolean nameGiven = false;
        
        // Any failure below, including an invalid variable name or a write error, is reported as
        // an ImageActionException carrying the action and the original exception text.
        try {
            // when destination is provided by user, perform write operation
            if (destination != null && destination.trim().length() > 0) {
                destinationGiven = true;
                // Destination and name can both be given; each is honoured independently.
                performWrite(action, destination, pageContext);
            }

            // If the name of the image variable to which the image object
            // needs to be assigned was provided, assign it now.
            if (name != null) {
                nameGiven = true;
                // Handling the var name validity
                if (!CFVariableLexer.isValidVariableName(name))
                    throw new IllegalArgumentException();
                pageContext.setAttribute(name, new Image(img));
            }

            // Only when neither destination nor name was supplied is the captcha written to a temp
            // file and emitted inline as an img element.
            if (!destinationGiven && !nameGiven) {
                StringBuffer sb = new StringBuffer("<img src=\"");
                
                // The file must be fully written before its URI is printed and before it is queued
                // for cleanup.
                File captchaFile = writeTempCaptchaFile();
                sb.append(getTempImgURI(captchaFile.getName(),TEMP_CAPTCHA_FOLDER));
                
               // The runtime's image expiry time decides how long the temp file lives before
               // CFFileServlet deletes it.
               CFFileServlet.submitTaskForCleanup(captchaFile,getTempImgExpiryTime());
                sb.append("\"");

                // Extra attributes are copied onto the element as key="value" pairs, except src,
                // which always points at the temp file.
                if (extraAttributes != null) {
                    Iterator iter = extraAttributes.keySet().iterator();
                    while (iter.hasNext()) {
                        String key = (String)iter.next();
                        if("src".equalsIgnoreCase(key)) //src attribute will be onvewritten
                            continue;
                        String value = extraAttributes.get(key).toString();
                        sb.append(" " + key + "=\""
                                + value + "\"");
                    }
                }

                // An empty alt is added only when the page gave none; since keys were lower-cased,
                // "ALT" also counts as given.
                if (extraAttributes == null || !extraAttributes.containsKey("alt")) { // add alt attribute if absent
                    sb.append(" alt=\"\"");
                }
                
                // Size attributes use the parsed integers, so the defaults computed above are
                // emitted too.
                sb.append(" height=\"" + h + "\" width=\"" + w + "\" />");

                out.println(sb.toString());

            }
        } catch (Exception e) {
            // The generic Exception catch also wraps the IllegalArgumentException thrown for a bad
            // name.
            throw new ImageActionException(action, e.toString());
        }
    }

    // Writes the captcha image as an image file to a temp folder.
    //All the file manipulation operations should be within doPriviledged block.
    private File writeTempCaptchaFile() throws Exception {
        // With no security manager the write runs directly; otherwise it runs privileged so the
        // file access is checked against this class's permissions.
        if (System.getSecurityManager() == null) {
            return _writeTempCaptchaFile();
        } else {
            try{
                return (File) AccessController.doPrivileged( new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                    return _writeTempCaptchaFile();
                    }
            });
            }
            catch (PrivilegedActionException e){
                // The checked exception wrapped by doPrivileged is unwrapped and rethrown so
                // callers see the original failure.
                throw e.getException();
            }
        }
    }
    
    /**
     * The file is named first (which may create the folder and sweep old files), then filled by
     * performWrite through writeTempImageFile.
     */
    private File _writeTempCaptchaFile() throws Exception{
        File captchaFile = getCaptchaFile();
        writeTempImageFile(captchaFile);
        return captchaFile;
    }
    
    /**
     * Overridden in order to ensure that intermediate objects get garbage 
     * collected. 
     */
    public void release() {
        // Restores attribute defaults so a pooled instance starts clean.
        source = null;
        destination = null;
        action = "read";
        name = null;
        height = null;
        width = null;
        overwrite = false;
        angle = 0.0f;
        structname = null;
        thickness = 1;
        img = null;
        color = "black";
        isBase64 = false;
        format = "PNG";
        fontSize = 24;
        fonts = null;
        text = null;
        shortDestination = null;
    }
    /**
     * Writes the image to a temp file and prints an img tag referring to it.
     */
    private void writeImageToBrowser(String format) {
        
        // The file name is chosen before writing; any failure while writing or printing becomes an
        // ImageActionException.
        File imageFile =  getTempImageFile(format);
        try{
            writeTempImageFile(imageFile);
            out.print("<img src=\""
                    + getTempImgURI(imageFile.getName(), TEMP_IMAGE_FOLDER)
                    + "\"");
            
            if (extraAttributes != null) {
                Iterator iter = extraAttributes.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    if("src".equalsIgnoreCase(key)) //src attribute will be onvewritten
                        continue;
                    String value = extraAttributes.get(key).toString();
                    out.print(" " + key + "=\""
                            + value + "\"");
                }
            }
            
            // Height and width are echoed only if the page set them; otherwise the browser uses
            // the image's own size.
            if (height != null)
               out.print(" height=\"" + height +"\"");
            if (width != null)
               out.print(" width=\"" + width +"\"");
            
            if (extraAttributes == null || !extraAttributes.containsKey("alt")) {
                out.print(" alt=\"\"");
            }
            out.println(" />");

            // Cleanup is queued only after the img element has been printed, so the file exists
            // while the page that refers to it is being produced.
            CFFileServlet.submitTaskForCleanup(imageFile, getTempImgExpiryTime());

        }catch (Exception e){
          throw new ImageActionException(action, e.toString());
        }

    }

    /**
     * Writes img to destinationFile through Image.write using the quality and overwrite fields; a
     * null destination silently writes nothing, a blank one is rejected.
     */
    private void performWrite(String action, String destinationFile,
                              PageContext pageContext) throws Image.FileOverwriteException {
        if (img != null) {
            if (destinationFile != null) {
                // Handle the case when the destination file name is incorrect
                // and is an empty string.
                if ((destinationFile.trim()).length() == 0) {
                    // A blank string would otherwise reach Image.write as a file name.
                    throw new IllegalArgumentException(
                                                       "The name of the destination file is invalid.");
                }
                img.write(destinationFile, quality, overwrite, pageContext);
            }
        } else {
            throw new ImageActionException(action,
                                           "Internal error: Missing image to write");
        }
    }
    
    // Added to ensure that when security is enabled, we wrap all 
    // file manipulation accesses through AccessController's doPrivileged
    // method.
    private File getTempImageFile(final String format){
        // Naming and creating the temp folder touch the file system, so under a security manager
        // they run privileged as well.
        if (System.getSecurityManager() == null) {
            return _getTempImageFile(format);
        } else {
            return (File) AccessController.doPrivileged( new PrivilegedAction() {
                public Object run() {
                return _getTempImageFile(format);
                }
        });
        }
    }
    
    /**
     * Names have the form "_cfimg" + random long + "." + format, for example "_cfimg-42.png" for a
     * format of "png".
     */
    private File _getTempImageFile(String format){
        File tempDir = new File(ServiceFactory.getRuntimeService().
                getTempCacheDirectory(), TEMP_IMAGE_FOLDER);
        // Clean up expired files
        if (!imgCleanupInitialized){
            // The first call sweeps files older than the expiry time left in the folder, then
            // makes sure the folder exists.
            CFFileServlet.cleanupTempCache(tempDir, getTempImgExpiryTime());
            tempDir.mkdirs();
            imgCleanupInitialized = true;
        }

        // Create unique temp filename
        File imgFile;
        String imgFileName;
        // Redraws a random name until no file by that name exists, so an existing file is never
        // chosen.
        do {
            imgFileName = "_cfimg" + rand.nextLong() + "." + format;
            imgFile = new File(tempDir, imgFileName);
         }while (imgFile.exists());
        return imgFile;    
    }
    
    /**
     * Same scheme as _getTempImageFile but in the captcha folder, always with a .png suffix and
     * the prefix "_captcha_img".
     */
    private File getCaptchaFile(){
        File tempDir = new File(ServiceFactory.getRuntimeService().
                getTempCacheDirectory(), TEMP_CAPTCHA_FOLDER);
        // Clean up expired files
        if (!captchCleanupInitialized){
            CFFileServlet.cleanupTempCache(tempDir, getTempImgExpiryTime());
            tempDir.mkdirs();
            captchCleanupInitialized = true;
        }

        // Create unique temp filename
        File captchaFile;
        String captchaFileName;
        do {
            captchaFileName = "_captcha_img" + rand.nextLong() + ".png";
            captchaFile = new File(tempDir, captchaFileName);
         }while (captchaFile.exists());
        return captchaFile;  
    }
    
    /*
     *  Form and get the context-local URI to access the generated  image
     */
    private String getTempImgURI(String imgFileName, String tempFolderName){
        // Builds a path relative to the server root; with context path "/app" and file "x.png" in
        // the image folder it yields "/app/CFFileServlet/_cf_image/x.png", and without a context
        // path it starts at "/CFFileServlet".
        String imgURI = "";
        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
        if (req.getContextPath() != null){
            imgURI = req.getContextPath();
        }

        imgURI += "/" + tempFolderName + "/" + imgFileName;

        return imgURI;
    }
    
    /**
     * One expiry value from the runtime service is used both for sweeping old files and for
     * scheduling cleanup of new ones.
     */
    private int getTempImgExpiryTime(){
        return ServiceFactory.getRuntimeService().getCFImageExpiryTime();
    }
    
    /**
     * Despite the parameter name, both captcha files and browser image files are written through
     * here, by performWrite with the file's absolute path.
     */
    private void writeTempImageFile(final File captchaFile) throws Exception{
         if (System.getSecurityManager() == null) {
             performWrite(action, captchaFile.getAbsolutePath(), pageContext);
         } else {
             AccessController.doPrivileged( new PrivilegedExceptionAction() {
                 public Object run() throws Exception {
                     performWrite(action, 
                                  captchaFile.getAbsolutePath(), pageContext);
                     return null;
                 }
         });
         }
    }
    
    /**
     * The inner exceptions are non-static, so they can only be created from a tag instance; their
     * public fields hold the details for the error message.
     */
    public class InvalidNumberException extends ImageException {
        private static final long serialVersionUID = 1L;

        public String attribName;

        public InvalidNumberException(String attribName) {
            this.attribName = attribName;
        }
    }

    public class UnsupportedImageActionException extends ImageException {
        private static final long serialVersionUID = 1L;

        public String action;

        public UnsupportedImageActionException(String action) {
            this.action = action;
        }
    }

    public class UnsupportedCaptchaFormatException extends ImageException {
        private static final long serialVersionUID = 1L;
      
    }
    
    /**
     * The only static exception here, so setDifficulty's rejection does not depend on an enclosing
     * instance.
     */
    public static class UnsupportedCaptchaDifficultyException extends ImageException {
        private static final long serialVersionUID = 1L;
    }

    public class ImageActionException extends ImageException {
        private static final long serialVersionUID = 1L;

        public String action;

        public String mesg;

        public ImageActionException(String action, String message) {
            this.action = action;
            mesg = message;
        }
    }

    public class InvalidArgumentException extends ImageException {
        private static final long serialVersionUID = 1L;

        public String mesg;

        public InvalidArgumentException(String message) {
            mesg = message;
        }
    }

    public class InvalidNameException extends ImageException {
        private static final long serialVersionUID = 1L;
    }

    public class InvalidDestinationException extends ImageException {
        private static final long serialVersionUID = 1L;
    }

    public class InvalidSourceException extends ImageException {
        private static final long serialVersionUID = 1L;
    }

    public class NegativeThicknessException extends ImageException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Extends NeoException rather than ImageException, unlike the other exceptions here.
     */
    public class InvalidInputException extends NeoException {
        private static final long serialVersionUID = 1L;
    }

    public class UnableToCreateCFImageException extends ImageException {
        private static final long serialVersionUID = 1L;
    }
}
