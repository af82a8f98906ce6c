/*
 * Loads every slide of a PowerPoint file, along with its page size, once in the constructor, then
 * renders chosen slides to PNG files named after the input file's base name. Each public export
 * overload checks or maps its slide numbers, which are 1-based, and passes them to
 * exportSlides(int). That method builds the file name and calls exportSlideToImage to paint and
 * write the image. Images go into the directory given to setupOutputDir if it was called before
 * the export; otherwise VFSFileFactory resolves the name by itself.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.vfs.VFSFileFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;

public class PowerPointReader {

	
	private static String separator = File.separator;
	private static String pptfilename = null;
	
	private File outputdir = null;
	private HSLFSlide[] slides = null;
	private String basename;
	/**
	 * Page size read by getPPTSlides during construction; every exported image uses it, so all
	 * slides come out the same size.
	 */
	Dimension pgsize;
	
	public PowerPointReader(String filename) {
		this.slides = getPPTSlides(filename);
		this.pptfilename = filename;
		this.basename = getBaseName(filename);
	}
	
	public String exportSlideToImage(String filename, HSLFSlide slide, int height, int width) {

		FileOutputStream out = null;
		File imgoutputdir = null;
		
		try {

			BufferedImage img = 
				new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

			Graphics2D graphics = img.createGraphics();
			graphics.setPaint(Color.white);
			// The white fill comes first, so areas the slide leaves unpainted come out white
			// rather than black, as does anything not yet drawn when draw throws and the exception
			// is ignored.
			graphics.fill(new Rectangle2D.Float(0, 0, width, height));
			
			try
			{
			slide.draw(graphics);
			}catch(Exception e)
			{}
		
			if (outputdir!=null) {
				imgoutputdir = VFSFileFactory.getFileObject(outputdir, filename);
			} else {
				imgoutputdir = VFSFileFactory.getFileObject(filename);
			}			
									
			out = (FileOutputStream)VFSFileFactory.getOutputStream(imgoutputdir);
			ImageIO.write(img, "png", out);
		
		} catch (IOException e) {
			throw new PowerPointReaderException(e.getMessage());
		} finally{
			if (out!=null) {
				try {
					out.close();
				} catch (Exception e) {}
			}
		}
		
		if (imgoutputdir!=null) {
			return imgoutputdir.getAbsolutePath();
		}else {
			return "";
		}
	}
	
	public String[] exportSlides() {
		String[] filenames = new String[slides.length];
		for(int i=0; i<slides.length; i++){
			// exportSlides(int) is 1-based, hence i+1.
			filenames[i] = exportSlides(i+1);
		}		
		return filenames;
	}
	
	public String[] exportSlides(int startindex, int endindex) {
		// The range is inclusive: 2 to 4 gives a three-element array for slides 2, 3 and 4.
		String[] filenames = new String[endindex-startindex+1];
		int index=0;
		for(int i=startindex; i<=endindex; i++) {
			filenames[index++] = exportSlides(i);
		}
		return filenames;
	}
	
	public String exportSlides(int slideno) {
				
		if (slideno <= 0 || slideno > slides.length) {
			throw new InvalidSlideNumberException(slideno);
		}
		
		// Base name deck and slide 3 give deck_slide_3.png.
		String imgfilename = basename+"_slide_"+slideno+".png";
		return exportSlideToImage(imgfilename, slides[slideno-1],pgsize.height, pgsize.width);
	}
	
	public String[] exportSlides(ArrayList<Integer> range) {
		
		String[] filenames = null;
		
		filenames = new String[range.size()];
		for (int i=0; i<range.size();i++) {
			
			int slideno = range.get(i);
			if(slideno > slides.length) {
				throw new InvalidSlideNumberException(slideno);
			}
			filenames[i] = exportSlides(slideno);
		}
		
		return filenames;
	}
	
	public void setupOutputDir(File dir) {
		this.outputdir = dir;
	}

	/**
	 * Strips only the last extension: reports/deck.v2.ppt gives deck.v2.
	 */
	private String getBaseName(String filename) {
		String name = new File(filename).getName();
		int dot = name.lastIndexOf(".");
		// a name without extension is its own base name
		if (dot < 0) {
			return name;
		}
		return name.substring(0, dot);
	}
	
	/**
	 * Closes the stream whether or not parsing succeeds and rethrows an IOException as
	 * PowerPointReaderException; it also sets pgsize as a side effect.
	 */
	private HSLFSlide[] getPPTSlides(String filename) {
		FileInputStream is = null;
		HSLFSlide[] slides = null;
		try { 
			File file = VFSFileFactory.getFileObject(filename);
			is = (FileInputStream) VFSFileFactory.getInputStream(file);
			HSLFSlideShow ppt = new HSLFSlideShow(is);
			slides = ppt.getSlides().toArray(new HSLFSlide[0]);
			pgsize = ppt.getPageSize();
			
		} catch (IOException e) {
			throw new PowerPointReaderException(e.getMessage());
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(Exception e) {}
			}
		}
		return slides;
	}
		
	public class InvalidSlideNumberException extends ApplicationException {
		public int slidenumber;
		public InvalidSlideNumberException(int slidenumber) {
			this.slidenumber = slidenumber;
		}		
	}

}
