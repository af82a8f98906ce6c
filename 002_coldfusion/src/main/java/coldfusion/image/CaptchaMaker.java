package coldfusion.image;

import coldfusion.util.RB;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The CaptchaMaker class generates Captcha image given various parameters. The amount of distraction generated in captcha image is
 * specified by difficulity parameter.
 * 
 */

public class CaptchaMaker {
	/** Maximun Number of curves to be drawn for a particular captcha image */
	static final int MAX_LINES = 51;

	/** Maximun Number of shapes to be drawn for a particular captcha image */
	static final int MAX_SHAPES = 16;

	/** Maximum number of edges any polygon can have */
	static final int MAX_POLYGON_SIDE = 7;

	/** Maximum size of stroke that can be used to draw shapes for captcha */
	static final int MAX_STROKE_SIZE = 4;

	/** Font Size to be used for captcha text */
	int fontSize;

	/** Text to be embedded in captcha image */
	String text;

	/** Width of captcha image */
	int width;

	/** Height of captcha image */
	int height;

	/** BufferedImage corresponding to captcha image */
	BufferedImage bImg;

	/**
	 * Random number generator for this Instance of CaptchaMaker. All the operations on captcha images are performed using this rndmizer. If it
	 * is needed to reproduce same Captcha Image multiple times, this seed can be used to do that.
	 */
	long seed = new GregorianCalendar().getTimeInMillis();
	/**
	 * The seed is taken from the clock and kept in a field, so feeding it back to a new Random and
	 * repeating the same calls in the same order redraws the same image.
	 */
	Random randomizer = new Random(seed);

	/**
	 * Minimum value of the red component of background colors; green and blue components stay below 256 minus this value.
	 */
	static final int MIN_COLOR_RANGE = 80;

	/** Fils user specified font list for this instance of user generated captcha. */
	private Font userFonts[] = null;

	/** All the fonts available on the system. These are determined using GraphicsEnvironment object. */
	private static Font[] availableSystemFonts = null;

	/** Map containing all the system available fonts. This map can be used to search for a font very quickly given name of the font */
	private static Map systemFontMap = null;

	/**
	 * Minimum value of alpha component of the color being used to draw captcha text. This values is chosen to ensure that text is extremely
	 * visible.
	 */
	static final int MIN_TEXT_ALPHA_RANGE = 180;

	/**
	 * Maximum color range value of r,g,b color components. Value is chosen so that our text is not easily distorted and only distorted so
	 * much that still its value should be determinable.
	 */
	static final int MAX_TEXT_COLOR_RANGE = 50;
	/** Minimum proportion of side to be maintained for shapes and lines. */
	static final float MIN_SIDE_PROPORTION = .10f;
	/** Maximum proportion of side to be maintained for shapes and lines. */
	static final float MAX_SIDE_PROPORTION = .75f;

	/** Upper y-coordinate of bounding box of a letter in a user given captcha string. */
	float top;

	/** Left x-coordinate of bounding box of a letter in a user given captca string. */
	int left;

	PrintWriter prn;

	/**
	 * Non-static inner class, so each instance is bound to an enclosing CaptchaMaker; the text is
	 * kept in mesg.
	 */
	public class InvalidCaptchaArgumentException extends ImageException {
		private static final long serialVersionUID = 1L;
		public String mesg;

		public InvalidCaptchaArgumentException(String message) {
			this.mesg = message;
		}
	}

	/**
	 * The text is checked before the sizes, so an empty text is reported even when the sizes are
	 * also bad.
	 */
	public CaptchaMaker(int width, int height, String text, int fontSize, String fontList) {
		this.width = width;
		this.height = height;
		this.text = text;
		this.fontSize = fontSize;

		if (text == null || text.trim().length() == 0)
			throw new InvalidCaptchaArgumentException(RB.getString(this, "EmptyCaptchaTextException"));

		if (width <= 0 || height <= 0 || fontSize <= 0)
			throw new InvalidCaptchaArgumentException(RB.getString(this, "InvalidCaptchaDimension"));

		// Following checks ensure that captcha height and width is at least as high as font height and width.

		if (width < 1.5 * text.length() * fontSize * 0.72)
			throw new InvalidCaptchaArgumentException(RB.getString(this, "CaptchaWidthException")
					+ Math.round(1.5 * text.length() * fontSize * 0.72));
		// Example: fontSize 30 needs height of at least 2 * 30 * 0.72 = 43.2, and the message
		// gives 43.
		if (height < 2 * fontSize * 0.72)
			throw new InvalidCaptchaArgumentException(RB.getString(this, "CaptchaHeightException") + Math.round(2 * fontSize * 0.72));

		// ARGB keeps the random alpha values of the colors drawn later.
		bImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		// the font cache is static, so it is guarded by the class lock
		synchronized (CaptchaMaker.class) {
			// The font list is read once per JVM; getMap reads availableSystemFonts, so it must
			// run after that field is set.
			if (availableSystemFonts == null) {
				GraphicsEnvironment graphicsEvn = GraphicsEnvironment.getLocalGraphicsEnvironment();
				availableSystemFonts = graphicsEvn.getAllFonts();
				systemFontMap = getMap();
			}
		}
		// Runs after the cache is filled because unmatched or empty lists fall back to
		// availableSystemFonts.
		userFonts = getUserFonts(fontList);

		// Example: width 200 and 5 letters give 2 plus a random part below 200 / 10 = 20.
		left = (int) (width * 0.01f) + (int) (randomizer.nextFloat() * width / (2.0f * (text.length())));
	}

	/**
	 * Creates provided captch image using specified number of distractions
	 */
	public BufferedImage createCaptcha(int difficulty) {

		Graphics2D g = bImg.createGraphics();

		// all the shapes drawn should have their anti alised edges
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		drawBackground(g);

		if (difficulty > 0) {
			// Difficulty 1 draws 0 to 24 curves and difficulty 2 draws 0 to 50; the guard keeps
			// nextInt from getting a bound of 0.
			int numLines = randomizer.nextInt(MAX_LINES * difficulty / 2);
			for (int i = 0; i < numLines; i++)
				drawQCurve(g);
		}

		if (difficulty > 1) {
			// Draws 0 to 6 shapes, bounded by MAX_POLYGON_SIDE.
			int numShapes = randomizer.nextInt(MAX_POLYGON_SIDE);
			for (int i = 0; i < numShapes; i++)
				drawShape(g);
		}

		// Text is drawn last so it sits on top of the background, curves and shapes.
		drawText(g);
		g.dispose();
		return bImg;
	}

	/**
	 * Returns a random point on a of the 4 edges of the Rectangle with dimension <code>width</code> and <code>height</code> <br/>
	 * 
	 * @return Point with randomly generated co-ordinates.
	 */
	public Point getRandomPoint() {
		Point borderPt = null;
		// Points on the right and bottom edges lie at x == width or y == height, one pixel outside
		// the image.
		switch (randomizer.nextInt(4)) {
		case 0:
			borderPt = new Point(0, randomizer.nextInt(height));
			break;

		case 1:
			borderPt = new Point(randomizer.nextInt(width), 0);
			break;

		case 2:
			borderPt = new Point(width, randomizer.nextInt(height));
			break;

		case 3:
			borderPt = new Point(randomizer.nextInt(width), height);
			break;
		}
		return borderPt;
	}

	/**
	 * Draws background of image using gradient paint from randomly chosen color to a difference randomly chosen color. The start and end
	 * points for the gradient paint are random on any one of the borders of the captcha image
	 */
	public void drawBackground(Graphics2D g) {
		Color startColor = getRandomColor();
		Color endColor = getRandomColor();
		Paint gradientPaint = null;
		if (randomizer.nextBoolean()) {
			// The gradient is cyclic, so it repeats past its two points instead of clamping to the
			// end colors.
			gradientPaint = new GradientPaint(getRandomPoint(), startColor, getRandomPoint(), endColor.brighter(), true);
			g.setPaint(gradientPaint);

		} else
			g.setColor(startColor);

		Rectangle background = new Rectangle(width, height);
		g.fill(background);
	}

	/**
	 * 
	 * Draws a random polygon. Number of edges for polygon being drawn is also randomly chosen. This randomly chosen number should be between
	 * 3 and 3 + MAX_POLYGON_SIDE - 1. All the co-ordinates for drawing shapes are also randomly chosen between the bounds of the generated
	 * image.
	 */

	public void drawShape(Graphics2D g) {
		// Gives 3 to 9 vertices.
		int numEdges = 3 + randomizer.nextInt(MAX_POLYGON_SIDE);


		g.setColor(getRandomColor());
		g.setStroke(getRandomStroke());

		Polygon p = new Polygon();

		// Following for loop chooses random vertices within the image bounds
		for (int i = 0; i < numEdges; i++)
			p.addPoint(randomizer.nextInt(width + 1), randomizer.nextInt(height + 1));

		if (randomizer.nextBoolean())
			g.drawPolygon(p);
		else
			g.fillPolygon(p);
	}

	/**
	 * This method draws a randomly chosen Quadratic Bezier Spline <br/>
	 * A Quadratic Bezier Spline is defined by 3 points, (x1,y1), (x2, y2), (x3, y3). These 3 points are chosen randomly and ensured that they
	 * are within captcha image bounds.
	 */
	public void drawQCurve(Graphics2D g) {
		Point point1 = new Point(randomizer.nextInt(width + 1), randomizer.nextInt(height + 1));

		Point point2 = new Point(randomizer.nextInt(width + 1), randomizer.nextInt(height + 1));

		Point point3 = new Point(randomizer.nextInt(width + 1), randomizer.nextInt(height + 1));

		g.setStroke(getRandomStroke());
		g.setColor(getRandomColor());

		QuadCurve2D qcurve = new QuadCurve2D.Double(point1.getX(), point1.getY(), // fist point of the curve
				point2.getX(), point2.getY(), // second point defining the curve
				point3.getX(), point3.getY()); // third point defining the curve

		g.draw(qcurve);
	}

	/**
	 * Returns Stroke having size chosen randomly between 1 and MAX_STROKE_SIZE
	 * 
	 * @return Stroke having random stroke size.
	 */
	public Stroke getRandomStroke() {
		// Stroke widths run from 1 to MAX_STROKE_SIZE.
		return new BasicStroke(randomizer.nextInt(MAX_STROKE_SIZE) + 1);
	}

	/**
	 * Returns an AffineTranformation randomly chosen to be either identity or having some rotation.
	 */
	public AffineTransform getRotateTransform() {
		// The angle falls strictly between -1 and 1 radian, and only half of the transforms apply
		// it.
		double angle = -1 * randomizer.nextDouble() + randomizer.nextDouble();
		AffineTransform transformation = new AffineTransform();
		if (randomizer.nextBoolean())
			transformation.rotate(angle, 0.0, 0.0);

		return transformation;
	}

	/**
	 * Returns a random Color by randomly choosing the components of color. All the random components are within bounds specified by
	 * MIN_COLOR_RANGE
	 */
	public Color getRandomColor() {

		// Red runs from 80 to 255, green and blue from 0 to 175, and alpha from 0 to 255, so
		// distractions can be almost invisible.
		int r = MIN_COLOR_RANGE + randomizer.nextInt(256 - MIN_COLOR_RANGE);
		int g = randomizer.nextInt(256 - MIN_COLOR_RANGE);
		int b = randomizer.nextInt(256 - MIN_COLOR_RANGE);
		int alpha = randomizer.nextInt(256);

		return new Color(r, g, b, alpha);
	}

	/**
	 * Returns a random Color by randomly choosing the components of color. All the random components are within bounds specified by
	 * MAX_TEXT_COLOR_RANGE
	 */
	public Color getRandomTextColor() {

		// Components from 0 to 49 and alpha from 180 to 255 keep the text dark and mostly opaque.
		int r = randomizer.nextInt(MAX_TEXT_COLOR_RANGE);
		int g = randomizer.nextInt(MAX_TEXT_COLOR_RANGE);
		int b = randomizer.nextInt(MAX_TEXT_COLOR_RANGE);
		int alpha = MIN_TEXT_ALPHA_RANGE + randomizer.nextInt(256 - MIN_TEXT_ALPHA_RANGE);

		return new Color(r, g, b, alpha);
	}

	public Font getTextFont() {

		AffineTransform rotation = getRotateTransform();
		int fontNumber = randomizer.nextInt(userFonts.length);
		// The font is resized first and then given the random rotation about the glyph origin.
		Font f = userFonts[fontNumber].deriveFont((float) fontSize);
		f = f.deriveFont(rotation);
		return f;
	}

	public void drawText(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double prevLetterEnd = 0;

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			Font font = getTextFont();
			// When some user font can display c, keeps drawing random fonts until one can, and
			// each try draws a new rotation.
			boolean displayable = false;
			for (int j = 0; j < userFonts.length && !displayable; j++)
				displayable = userFonts[j].canDisplay(c);
			while (displayable && !font.canDisplay(c))
				font = getTextFont();
			g.setFont(font);

			FontRenderContext frc = g.getFontRenderContext();
			GlyphVector gv = font.createGlyphVector(frc, new String("" + c));
			Shape glyph = null;
			// The bounds are relative to the baseline origin, so minX is the left bearing and maxY
			// is the depth below the baseline.
			Rectangle2D rect = gv.getGlyphPixelBounds(0, null, 0, 0);
			double originX = rect.getMinX();
			double originY = rect.getMaxY();
			double width = rect.getWidth();
			double height = rect.getHeight();

			// thisX and thisY place each letter at a random offset within the
			// space left for it after the previous letter.

			// Circumventing the negative valued randomizer.nextInt()
			// exception
			int remainingWidth = (int) Math.floor((this.width - width - prevLetterEnd) / (text.length() - i));
			int x = 0;
			if (remainingWidth <= 0) {
				x = remainingWidth;
			} else {
				x = randomizer.nextInt(remainingWidth);
			}
			double thisX = prevLetterEnd + x - originX;

			// Circumventing the negative valued randomizer.nextInt()
			// exception
			int remainingHeight = (int) Math.floor(this.height - height);
			int y = 0;
			if (remainingHeight <= 0) {
				y = remainingHeight;
			} else {
				y = randomizer.nextInt(remainingHeight);
			}
			// Subtracting maxY puts the glyph's bottom at height + y, so its top lands at y.
			double thisY = height + y - originY;

			// The offsets are truncated to int here and undone exactly below, while prevLetterEnd
			// keeps the untruncated thisX.
			g.translate((int) thisX, (int) thisY);

			g.setColor(getRandomTextColor());

			glyph = gv.getGlyphOutline(0);
			g.fill(glyph);

			g.translate(-1 * (int) thisX, -1 * (int) thisY);

			prevLetterEnd = thisX + width;
		}

	}

	/**
	 * Names match case-insensitively but are not trimmed, so a space after a comma stops a match.
	 * Unknown names are dropped, duplicates collapse in the set, and if nothing matches all system
	 * fonts are used.
	 */
	private Font[] getUserFonts(String fontList) {
		if (fontList == null)
			return availableSystemFonts;
		if (fontList.trim().length() == 0)
			return availableSystemFonts;
		fontList = fontList.toUpperCase();
		Set fonts = new HashSet();
		String fontNames[] = fontList.split(",");
		for (int i = 0; i < fontNames.length; i++) {
			Font font = (Font) systemFontMap.get(fontNames[i]);
			if (font != null)
				fonts.add(font);
		}
		if (fonts.size() == 0)
			return availableSystemFonts;
		return (Font[]) fonts.toArray(new Font[0]);
	}

	/**
	 * Each font is stored under its family and its face name. Fonts of one family overwrite each
	 * other, so a family name finds the last one listed.
	 */
	private Map getMap() {
		Map map = new HashMap();
		for (int i = 0; i < availableSystemFonts.length; i++) {
			java.awt.Font availableFont = availableSystemFonts[i];
			map.put(availableFont.getFamily().toUpperCase(), availableFont);
			map.put(availableFont.getName().toUpperCase(), availableFont);
		}
		return map;
	}

}
