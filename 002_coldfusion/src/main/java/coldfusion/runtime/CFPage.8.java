package coldfusion.runtime;

import coldfusion.image.Image;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import java.util.Collections;
import java.util.List;

/*
 * Image-handling functions, which wrap calls to an Image object
 * and report their start and end to the request monitor.
 */
public abstract class CFPage extends CfJspPage {

     public final void ImageSetDrawingTransparency(Image img,double percentage)
     {
    	 // Every function reports a start and an end under one event name, and the two strings
    	 // must match for the pair to line up. The end is reported only if the call returns
    	 // normally, so an exception leaves the start unpaired.
    	 RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingTransparency");
         img.setDrawingTranparency(percentage);
         RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingTransparency");
     }

     public final void ImageSetDrawingColor(Image img,String color)
     {
    	 RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingColor");
         img.setColor(color);
         RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingColor");

     }

     public final int ImageGetWidth(Image img)
     {
    	 RequestMonitorEventProcessor.onFunctionStart("ImageGetWidth");
    	 int width = img.getWidth();
    	 RequestMonitorEventProcessor.onFunctionEnd("ImageGetWidth");
         return width;
     }

     public final int ImageGetHeight(Image img)
     {
    	 RequestMonitorEventProcessor.onFunctionStart("ImageGetHeight");
    	 int height = img.getHeight();
    	 RequestMonitorEventProcessor.onFunctionEnd("ImageGetHeight");
         return height;
     }

     public final void ImageXORDrawingMode(Image img,String color)
     {
    	 RequestMonitorEventProcessor.onFunctionStart("ImageXORDrawingMode");
         img.setXorMode(color);
         RequestMonitorEventProcessor.onFunctionEnd("ImageXORDrawingMode");
     }

     public final void ImageSetAntiAliasing(Image img)
     {
       RequestMonitorEventProcessor.onFunctionStart("ImageSetAntiAliasing");
       // Without a value, anti-aliasing is set to "on".
       img.setAntiAliasing("on");
       RequestMonitorEventProcessor.onFunctionEnd("ImageSetAntiAliasing");
     }

     public final void ImageSetAntiAliasing(Image img,String value)
     {
    	 RequestMonitorEventProcessor.onFunctionStart("ImageSetAntiAliasing");
         img.setAntiAliasing(value);
         RequestMonitorEventProcessor.onFunctionEnd("ImageSetAntiAliasing");

     }

     public final void ImageTranslateDrawingAxis(Image img, int x, int y)
     {
         RequestMonitorEventProcessor.onFunctionStart("ImageTranslateDrawingAxis");
         img.translateAxis(x, y);
         RequestMonitorEventProcessor.onFunctionEnd("ImageTranslateDrawingAxis");

     }

     public final void ImageRotateDrawingAxis(Image img, double angle)
     {
    	 RequestMonitorEventProcessor.onFunctionStart("ImageRotateDrawingAxis");
         img.rotateAxis(angle);
         RequestMonitorEventProcessor.onFunctionEnd("ImageRotateDrawingAxis");

     }

     public final void ImageRotateDrawingAxis(Image img, int x, int y,double angle)
     {
         RequestMonitorEventProcessor.onFunctionStart("ImageRotateDrawingAxis");
         img.rotateAxis(x, y, angle);
         RequestMonitorEventProcessor.onFunctionEnd("ImageRotateDrawingAxis");
   }


   public final void ImageShearDrawingAxis(Image img, double shx, double shy)
   {
      RequestMonitorEventProcessor.onFunctionStart("ImageShearDrawingAxis");
      img.shearAxis(shx,shy);
      RequestMonitorEventProcessor.onFunctionEnd("ImageShearDrawingAxis");

   }


  public final void ImageShear(Image img,double shear)
  {
   		RequestMonitorEventProcessor.onFunctionStart("ImageShear");
       // The shear amount is narrowed to float, and direction and interpolation both go as null.
       img.shear((float)shear,null,null);
       RequestMonitorEventProcessor.onFunctionEnd("ImageShear");

  }

  public final void ImageShear(Image img,double shear,String direction)
  {
      RequestMonitorEventProcessor.onFunctionStart("ImageShear");
      // The interpolation goes as null; only the direction is passed through.
      img.shear((float)shear,direction,null);
      RequestMonitorEventProcessor.onFunctionEnd("ImageShear");
 }

public final void ImageShear(Image img,double shear,String direction,String interpolation)
  {
	  RequestMonitorEventProcessor.onFunctionStart("ImageShear");
      img.shear((float)shear,direction,interpolation);
      RequestMonitorEventProcessor.onFunctionEnd("ImageShear");
 }

  public final Image ImageCopy(Image img,int x, int y, int width, int height)
  {
	  RequestMonitorEventProcessor.onFunctionStart("ImageCopy");
     // Unlike ImageCrop, which changes img in place, this returns the Image that copyArea yields.
     Image newImage = img.copyArea(x, y, width, height);
     RequestMonitorEventProcessor.onFunctionEnd("ImageCopy");
     return newImage;
 }



  public final Image ImageCopy(Image img, int x, int y, int width, int height,int destX, int destY)
  {
	  RequestMonitorEventProcessor.onFunctionStart("ImageCopy");
      Image newImage = img.copyArea(x, y, width, height,destX,destY);
      RequestMonitorEventProcessor.onFunctionEnd("ImageCopy");
      return newImage;
 }

public final Image ImageRead(String path)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageRead");
    // The Image is built from the path together with the page's inherited pageContext.
    Image img = new Image(path,pageContext);
     RequestMonitorEventProcessor.onFunctionEnd("ImageRead");
    return img;
}

public final void ImageOverlay(Image img1,Image img2)
{
    RequestMonitorEventProcessor.onFunctionStart("ImageOverlay");
     // With no rule and no alpha, the overlay uses "SRC_OVER" and full alpha, passed as the string
     // "1.0f".
     img1.overlay(img2,"SRC_OVER","1.0f");
     RequestMonitorEventProcessor.onFunctionEnd("ImageOverlay");

}
public final void ImageOverlay(Image img1,Image img2,String rule)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageOverlay");
    // Only the alpha is defaulted here, to the string "1.0f".
    img1.overlay(img2,rule,"1.0f");
    RequestMonitorEventProcessor.onFunctionEnd("ImageOverlay");

}

public final void ImageOverlay(Image img1,Image img2,String rule,String alpha)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageOverlay");
    img1.overlay(img2,rule,alpha);
    RequestMonitorEventProcessor.onFunctionEnd("ImageOverlay");

}

public final void ImageCrop(Image img, int x, int y, int width, int height)
{
	 RequestMonitorEventProcessor.onFunctionStart("ImageCrop");
    img.crop(x, y, width, height);
    RequestMonitorEventProcessor.onFunctionEnd("ImageCrop");
}

public final void ImageSetBackgroundColor(Image img,String color)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageSetBackgroundColor");
    img.setBackground(color);
    RequestMonitorEventProcessor.onFunctionEnd("ImageSetBackgroundColor");

}

public final Image ImageMakeColorTransparent(Image img,Object color)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageMakeColorTransparent");
	Image newImage= null;
    // A String becomes a one-element, immutable list, and a List is passed on as it is. Any other
    // type, null included, skips the Image call and returns null.
    if (color instanceof String)
    	newImage = img.makeColorTransparent(Collections.singletonList((String)color));
    else if (color instanceof List)
     newImage =  img.makeColorTransparent((List)color);
    RequestMonitorEventProcessor.onFunctionEnd("ImageMakeColorTransparent");
	return newImage;


}

/**
 * The percentage goes to makeTranslucent unchanged, and the Image that call returns is passed
 * back.
 */
public final Image ImageMakeTranslucent(Image img,double percentage)
{
   // The event name is spelled "ImageMakeTransLucent" rather than matching the method name. Start
   // and end must keep the same spelling.
   RequestMonitorEventProcessor.onFunctionStart("ImageMakeTransLucent");
   Image newImage =   img.makeTranslucent(percentage);
   RequestMonitorEventProcessor.onFunctionEnd("ImageMakeTransLucent");
    return newImage;
 }

public final void ImageNegative(Image img)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageNegative");
    img.invert();
    RequestMonitorEventProcessor.onFunctionEnd("ImageNegative");

}

public final void ImagePaste(Image img1, Image img2, int x, int y)
{
    RequestMonitorEventProcessor.onFunctionStart("ImagePaste");
     img1.paste(img2, x, y);
     RequestMonitorEventProcessor.onFunctionEnd("ImagePaste");

}

public final Struct ImageDrawText(Image img, String str, int x, int y)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawText");
    // No attribute struct is passed. The Struct that drawString returns goes back to the caller.
    Struct st = img.drawString(str, x, y, null);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawText");
    return st;
}

public final Struct ImageDrawText(Image img, String str, int x, int y, Struct attr)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawText");
    Struct st = img.drawString(str, x, y, attr);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawText");
    return st;
}

/**
 * Unlike most functions here, the metadata and tag readers are not final, so subclasses may
 * override them. Each one passes pageContext to the Image.
 */
public Struct ImageGetExifMetadata(Image img) {
    // The event name uses "MetaData", unlike the method name. Both calls must use this same
    // string.
    RequestMonitorEventProcessor.onFunctionStart("ImageGetExifMetaData");
    Struct exifdata = img.getExifMetadata(pageContext);
    RequestMonitorEventProcessor.onFunctionEnd("ImageGetExifMetaData");
    return exifdata;
	}

	public Struct ImageGetMetadata(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetMetadata");
        Struct imgdata = img.getImageMetadata(pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetMetadata");
        return imgdata;
	}

	public Struct ImageGetIptcMetadata(Image img) {
        // The event name uses "MetaData", unlike the method name. Both calls must use this same
        // string.
        RequestMonitorEventProcessor.onFunctionStart("ImageGetIptcMetaData");
        Struct iptcdata = img.getIptcMetadata(pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetIptcMetaData");
        return iptcdata;
    }

	public String ImageGetEXIFTag(Image img, String tagname) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetEXIFTag");
        String exifTag=  img.getExifTag(tagname, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetEXIFTag");
        return exifTag;
	}

	public String ImageGetIPTCTag(Image img, String tagname) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetIPTCTag");
        String iptcTag =img.getIptcTag(tagname, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetIPTCTag");
        return iptcTag;
    }

public final void ImageDrawRect(Image img, int x, int y, int width, int height)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawRect");
    // The rectangle is unfilled by default.
    img.drawRect(x, y, width, height, false);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRect");
}
public final void ImageDrawRect(Image img, int x, int y, int width, int height, boolean filled)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawRect");
    img.drawRect(x, y, width, height, filled);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRect");
}

public final void ImageDrawRoundRect(Image img, int x, int y, int width, int height, int arcWidth, int arcHeight)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawRoundRect");
    // The rounded rectangle is unfilled by default.
    img.drawRoundRect(x, y, width, height, arcWidth, arcHeight, false);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRoundRect");
}
public final void ImageDrawRoundRect(Image img,int x, int y, int width, int height, int arcWidth, int arcHeight, boolean filled)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawRoundRect");
    img.drawRoundRect(x, y, width, height, arcWidth, arcHeight, filled);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRoundRect");
}

public final void ImageDrawLines(Image img,Array xcoords,Array ycoords)
{
     // This delegates to the five-argument form, which reports the events, so this overload adds
     // no start or end event of its own. The line is open and unfilled by default.
     ImageDrawLines(img, xcoords, ycoords, false,false);
}

public final void ImageDrawLines(Image img,Array xcoords,Array ycoords,boolean isPolygon)
{
     // This delegates the same way; only isFilled defaults to false.
     ImageDrawLines(img, xcoords, ycoords, isPolygon,false);
}

public final void ImageDrawLines(Image img, Array xcoords, Array ycoords, boolean isPolygon, boolean isFilled)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawLines");
    int x[] = new int[xcoords.size()];
    int y[] = new int[ycoords.size()];
     // Both coordinate arrays must have the same length, or an IllegalArgumentException with no
     // message is thrown. It is thrown after the start event, so no end event follows it. Two
     // empty arrays pass through as zero-length arrays.
     if (x.length != y.length)
        throw new IllegalArgumentException();
	 else
	 {
         for (int i = 0; i < x.length; i++)
		 {
			 // Each element is converted with Cast._int. x[i] and y[i] form one vertex, so both
			 // are read from the same index.
			 x[i] = Cast._int((Object)xcoords.get(i));
			 y[i] = Cast._int((Object)ycoords.get(i));
	     }
	 }
	img.drawLines(x, y, isPolygon, isFilled);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawLines");
}

public final void ImageAddBorder(Image img, int thickness)
{
    RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
    // Without a color, the border type is "zero" and the color is null.
    img.addBorder(thickness,"zero",null);
    RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");

}

public final void ImageAddBorder(Image img, int thickness, String color)
{
     RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
    // Giving a color switches the border type to "constant".
    img.addBorder(thickness,"constant",color);
    RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");
}

public final void ImageAddBorder(Image img, int thickness, String color, String type)
{
     RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
    // This method takes color before type, but addBorder takes type before color. Keep the
    // arguments swapped here.
    img.addBorder(thickness,type,color);
    RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");

}


public final void ImageDrawBeveledRect(Image img,int x, int y, int width, int height)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
    // The beveled rectangle is neither raised nor filled by default.
    img.draw3DRect(x, y, width, height, false, false);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
}

public final void ImageDrawBeveledRect(Image img, int x, int y,int width, int height, boolean raised)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
    // Only filled is defaulted here, to false.
    img.draw3DRect(x, y, width, height, raised, false);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
}

public final void ImageDrawBeveledRect(Image img,int x, int y,int width, int height, boolean raised, boolean filled) {
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
    img.draw3DRect(x, y, width, height, raised, filled);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
}

public final void ImageDrawOval(Image img,int x, int y,int width, int height) {
	 RequestMonitorEventProcessor.onFunctionStart("ImageDrawOval");
    // The oval is unfilled by default.
    img.drawOval(x, y, width, height, false);
     RequestMonitorEventProcessor.onFunctionEnd("ImageDrawOval");
}

public final void ImageDrawOval(Image img,int x, int y,int width, int height, boolean filled)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawOval");
    img.drawOval(x, y, width, height, filled);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawOval");
}

public final void ImageDrawArc(Image img,int x, int y,int width, int height,int startAngle, int arcAngle)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawArc");
    // The arc is unfilled by default.
    img.drawArc(x, y, width, height, startAngle, arcAngle, false);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawArc");
}

public final void ImageDrawArc(Image img, int x, int y, int width, int height,int startAngle, int arcAngle, boolean filled)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawArc");
    img.drawArc(x, y, width, height, startAngle, arcAngle, filled);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawArc");
}

public final void ImageDrawPoint(Image img,int x, int y)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawPoint");
    img.drawPoint(x, y);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawPoint");

}
public final void ImageDrawLine(Image img,int x1, int y1,int x2, int y2)
{
    RequestMonitorEventProcessor.onFunctionStart("ImageDrawLine");
    img.drawLine(x1, y1, x2, y2);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawLine");
}

public final void ImageSetDrawingStroke(Image img)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingStroke");
    // The no-argument form passes a null stroke struct.
    img.setDrawingStroke(null);
    RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingStroke");

}

public final void ImageSetDrawingStroke(Image img,Struct attr)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingStroke");
    img.setDrawingStroke(attr);
    RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingStroke");

}

public final void ImageDrawQuadraticCurve(Image img,double x1, double y1, double ctrlx, double ctrly,double x2, double y2)
{
	 RequestMonitorEventProcessor.onFunctionStart("ImageDrawQuadraticCurve");
    img.drawQuadraticCurve(x1, y1, ctrlx, ctrly, x2, y2);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawQuadraticCurve");

}


public final void ImageDrawCubicCurve(Image img,double x1, double y1, double ctrlx1, double ctrly1, double ctrlx2, double ctrly2, double x2, double y2)
{
	 RequestMonitorEventProcessor.onFunctionStart("ImageDrawCubicCurve");
    img.drawCubicCurve(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawCubicCurve");
  }


public final void ImageGrayscale(Image img) {
	 // The event name is "ImageGrayScale", with a capital S. Both calls must use this same string.
	 RequestMonitorEventProcessor.onFunctionStart("ImageGrayScale");
    img.grayscale();
    RequestMonitorEventProcessor.onFunctionEnd("ImageGrayScale");

}

public final void ImageRotate(Image img, double angle) {
	 RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
    // The pivot is the centre found by integer division, which truncates before the value widens
    // to float. A 101 by 75 image turns about (50, 37), not (50.5, 37.5).
    img.rotate(img.getWidth()/2,img.getHeight()/2,(float)angle,null);
    RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");

}

public final void ImageRotate(Image img, double angle, String interpolation) {
	 RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
    // This uses the same truncated centre as the two-argument form. Only the interpolation is
    // passed through.
    img.rotate(img.getWidth()/2,img.getHeight()/2,(float)angle,interpolation);
    RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");

}

public final void ImageRotate(Image img, double x, double y, double angle) {
	 RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
    // The pivot and angle are narrowed from double to float, so values finer than float precision
    // are rounded.
    img.rotate((float)x,(float)y,(float)angle,null);
    RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
}

public final void ImageRotate(Image img, double x, double y, double angle, String interpolation) {
	RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
    img.rotate((float)x,(float)y,(float)angle,interpolation);
    RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
}

public final void ImageTranslate(Image img, int xTrans, int yTrans) {
	RequestMonitorEventProcessor.onFunctionStart("ImageTranslate");
    img.translate(xTrans,yTrans,null);
    RequestMonitorEventProcessor.onFunctionEnd("ImageTranslate");

}

public final void ImageTranslate(Image img, int xTrans, int yTrans,String interpolation)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageTranslate");
    img.translate(xTrans, yTrans, interpolation);
    RequestMonitorEventProcessor.onFunctionEnd("ImageTranslate");
}

public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
    // Without an interpolation, Image.HIGHESTQUALITY is used.
    img.scaleToFit(fitWidth, fitHeight,Image.HIGHESTQUALITY);
    RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");

}

public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight, String interpolation)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
    img.scaleToFit(fitWidth, fitHeight, interpolation);
    RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");

}

public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight, String interpolation, double blurFactor)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
    img.scaleToFit(fitWidth,fitHeight,interpolation,blurFactor);
    RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");

}

public final void ImageResize(Image img, String width, String height)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageResize");
    // Without an interpolation, Image.HIGHESTQUALITY is used.
    img.resize(width, height,Image.HIGHESTQUALITY);
    RequestMonitorEventProcessor.onFunctionEnd("ImageResize");

}

public final void ImageResize(Image img, String width, String height, String interpolation)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageResize");
    img.resize(width,height,interpolation);
    RequestMonitorEventProcessor.onFunctionEnd("ImageResize");

}

public final void ImageResize(Image img, String width, String height, String interpolation, double blurFactor)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageResize");
    img.resize(width,height,interpolation,blurFactor);
    RequestMonitorEventProcessor.onFunctionEnd("ImageResize");

}

public final void ImageFlip(Image img)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageFlip");
    // Without a transpose value, the flip is "VERTICAL".
    img.flip("VERTICAL");
    RequestMonitorEventProcessor.onFunctionEnd("ImageFlip");

}

public final void ImageFlip(Image img, String transpose)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageFlip");
    img.flip(transpose);
    RequestMonitorEventProcessor.onFunctionEnd("ImageFlip");
}

public final void ImageBlur(Image img)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageBlur");
    // The no-argument form always blurs with the fixed value 3.
    img.blur(3);
    RequestMonitorEventProcessor.onFunctionEnd("ImageBlur");
}


}
