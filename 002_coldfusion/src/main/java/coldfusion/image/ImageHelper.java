/*
 * Builds a captcha Image, derives missing dimensions from the text length and font size, and maps
 * the difficulty name to a distraction level.
 */
package coldfusion.image;

import coldfusion.tagext.io.ImageTag;

public class ImageHelper {

	public static Image createCaptcha(int height, int width, String text,
			String difficultiy, String fonts, int fontSize) {
		
		// A zero width becomes one pixel above CaptchaMaker's minimum; for example, 4 characters
		// at size 20 give 87.
		if( 0 == width )
			width = (int)Math.round(1.5 * text.length() * fontSize * 0.72 + 1);
		if ( 0 == height )
			height = (int) Math.round(2 * fontSize* 0.72 + 1);
		
		CaptchaMaker cm = new CaptchaMaker(width, height, text, fontSize, fonts);
		return new Image(cm.createCaptcha(findDifficulty(difficultiy)));
	}
	
	private static int findDifficulty(String difficulty)
	{
		// low, medium and high map to 0, 1 and 2, compared case-insensitively.
		if ( difficulty.equalsIgnoreCase("low") )
			return 0;
		
		if ( difficulty.equalsIgnoreCase("medium") )
			return 1;
		
		if ( difficulty.equalsIgnoreCase("high") )
			return 2;
		
		throw new ImageTag.UnsupportedCaptchaDifficultyException();
		
	}

}
