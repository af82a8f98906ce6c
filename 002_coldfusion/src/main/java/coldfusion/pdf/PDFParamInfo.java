/*
 * Holds redaction-style parameters (coordinate rows, wordstoredact list, case flag, page selection
 * string and posCoordinate) as plain fields with getters and setters, and does no checking.
 */
package coldfusion.pdf;

import java.util.List;

public class PDFParamInfo 
{
  /**
   * Defaults to five rows of one zero each; the getter returns this same array, so edits by
   * callers change this object.
   */
  private int [][]coordinate = {{0},{0},{0},{0},{0}};
  private List wordstoredact;
  private boolean ignorecase;
  private String pages;
  private int posCoordinate;
	public int getPosCoordinate() 
	{
		return posCoordinate;
	}
	public void setPosCoordinate(int posCoordinate) 
	{
		this.posCoordinate = posCoordinate;
	}
	public int[][] getCoordinate() 
	{
		return coordinate;
	}
	public void setCoordinate(int[][] coordinate) 
	{
		this.coordinate = coordinate;
	}
	public List getWordstoredact() 
	{
		return wordstoredact;
	}
	public void setWordstoredact(List wordstoredact) 
	{
		this.wordstoredact = wordstoredact;
	}
	public boolean isIgnorecase() 
	{
		return ignorecase;
	}
	public void setIgnorecase(boolean ignorecase) 
	{
		this.ignorecase = ignorecase;
	}
	public String getPages() 
	{
		return pages;
	}
	public void setPages(String pages) 
	{
		this.pages = pages;
	}
	
}
