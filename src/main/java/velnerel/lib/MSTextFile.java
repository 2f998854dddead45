/*
 * Loads text resources into one buffer and reads that buffer as scenes. Text comes either from app
 * assets, with a language-folder fallback, or from a stream that may be decrypted and unescaped.
 * Each scene starts with '<', a number, optional '+'-separated numeric parameters and a closing
 * '>' or line end, and its body runs to the next '<'. All readers share the cursor nFilePos:
 * readScene and findScene place it at a scene body, and readNextLine, readWholeSceneText and
 * doAutoLineFeed continue from it. getTextInfo sets nTotalChar to the buffer length and appends a
 * final line feed; edits that skip it adjust nTotalChar themselves.
 */
package velnerel.lib;

import android.graphics.Paint;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

public class MSTextFile
{
	public static final int TYPE_DLG = 0;
	public static final int TYPE_MISC = 1;
	public static final int TYPE_TALK = 2;
	public static final int TYPE_HELP = 3;

	/**
	 * Folder prefixes indexed by the TYPE_ constants; read(int, String) joins one with the id to
	 * form an asset path.
	 */
	static String[] strType = { "txtDlg/", "txtMisc/", "txtTalk/", "txtHelp/" };

	static String strNewLine = Character.toString('\n');
	static String strSceneMark = Character.toString('<');
	
	/**
	 * When set, findScene stops at the first scene with the requested number; when cleared it
	 * collects every match and picks one at random.
	 */
	boolean bQuickSearch = true;
	private StringBuffer strText = null;    
    /**
     * Read cursor into strText; loads reset it to 0 and the scene and line readers move it.
     */
    int nFilePos;
    /**
     * Kept equal to strText.length(), since the scanning loops are bounded by it rather than by
     * the buffer.
     */
    public int nTotalChar;
    public int nParamCount;
    public boolean bExpired = false;
    /**
     * Numbers read back through getIntArg and getLongArg; findScene clears it before each search.
     */
    private Vector<Long> arg = new Vector<Long>();

	/*---------------------------+
	 | Common functions   		 |
	 +---------------------------*/
    public void create()
    {
    	strText = new StringBuffer();
    	nTotalChar = 0;
    	nFilePos = 0;
    	bExpired = false;
    }

	private boolean read(String filename) //Read from assets folder
	{
		InputStream fp;

		try
		{
			fp = GameView.mContext.getAssets().open(filename);
			int len = fp.available();
			byte[] buffer = new byte[len];
			fp.read(buffer);
			fp.close();

			strText = new StringBuffer(new String(buffer, 0, len, "utf-8"));

			Dos2Unix();
		}
		catch(Exception e)
		{
			Log.d("TextFile", "Error openning file " + filename);
			return false;
		}

		getTextInfo();
		nFilePos = 0;
		return true;
	}

	/**
	 * Deleting the '\r' of each "\r\n" leaves the '\n' at p, so p++ resumes the search just past
	 * it; "a\r\nb" becomes "a\nb".
	 */
	private void Dos2Unix()
	{
		int p = 0;
		
		while(true)
		{
			p = strText.indexOf("\r\n", p);
			if(p < 0) break;
			strText.deleteCharAt(p);
			p++;
		}
	}

	public StringBuffer getBuffer() { return strText; }

	public boolean read(int nType, int nid)
	{
		return read(nType, Integer.toString(nid));
	}

    public boolean read(int nType, String strid)
    {
    	String strHead = Locale.getDefault().getLanguage();

		// TYPE_MISC with "5" gives "txtMisc/5.txt". It is tried bare, then under the device
		// language folder such as "fr/", then under "en/", and the first that opens wins.
		String filename = strType[nType] + strid + ".txt";
	
		//Variously get the translation file
		if(!read(filename))
			if(!read(strHead + "/" + filename))
				if(!read("en/" + filename))	return false;

		return true;
	}

	/**
	 * Reads len bytes, or fewer if the stream ends or fails. It decrypts them in place when asked,
	 * decodes UTF-8 and, with bConvSign, unescapes the transfer form.
	 */
	public boolean read(InputStream fp, int len, boolean bEncrypted, boolean bConvSign)
	{
		byte buffer[] = new byte[len];
    	int l = 0, p = 0;

        // Partial reads are collected until len bytes have arrived. A read error or an early end
        // of the stream keeps only the bytes read so far.
        while(len > 0)
        {
        	try
        	{
        		l = fp.read(buffer, p, len);
        	}
        	catch(Exception e)
        	{
        		len = 0;
        		break;
        	}
        	if(l < 0) break;

        	p += l;
        	len -= l;
        }

    	if(bEncrypted) MSNetwork.DecryptBuffer(buffer, 0, p);

    	try
    	{
    		// Example with bConvSign: "a;b&#59&c" becomes "a\nb;c".
    		String s = new String(buffer, 0, p, "utf-8");
            if(bConvSign)
            {
            	// The order matters: raw ';' become line breaks first, and only then does "&#59&"
            	// turn back into a literal ';', which stays a ';'.
            	s = s.replace("\r\n", "");
            	s = s.replace(";", "\n");
            	s = s.replace("&#47&", "/");
            	s = s.replace("&#59&", ";");
            	s = s.replace("&#60&", "<");
            }
            strText = new StringBuffer(s);
    	}
    	catch(Exception e)
    	{
    	}

        nFilePos = 0;
    	bExpired = false;
        getTextInfo();
    	// If decoding throws, the earlier buffer stays; the method still returns true and rewinds
    	// the cursor.
    	return true;
	}

    public void clear()
    {
    	nTotalChar = 0;
    	nFilePos = 0;
    	strText.setLength(0);
    }

    /**
     * Copies another file's text, reusing this buffer when one exists, and rewinds the cursor.
     */
    public void set(MSTextFile from)
    {
    	nTotalChar = 0;
    	nFilePos = 0;
    	bExpired = false;
    	
    	if(strText != null)
    	{
    		strText.setLength(0);
    		strText.append(from.strText);
    	}
    	else strText = new StringBuffer(from.strText);
    	    	
        getTextInfo();
    }

    public void setText(String p, boolean bInsert)
    {
    	// When bInsert is false the buffer is emptied first. Either way the text goes in at
    	// nFilePos.
    	if(!bInsert) clear();

        strText.insert(nFilePos, p);
        getTextInfo();
    }

    public void refresh()
    {
        nFilePos = 0;
    }

   	/**
   	 * "abc" becomes "abc\n" with nTotalChar 4; an empty buffer stays empty with nTotalChar 0.
   	 */
   	public void getTextInfo()
    {
        nTotalChar = strText.length();

        //Make sure the text ends with a line feed
        if((nTotalChar > 0) && (strText.lastIndexOf("\n") != (nTotalChar - 1)))
        {
        	strText.append('\n');
        	nTotalChar++;
        }
    }

	/**
	 * Out-of-range indices give 0. With bQuickSearch set, findScene leaves arg empty, so header
	 * parameters start at index 0; otherwise the matching scene positions come first.
	 */
	public int getIntArg(int n)
	{
		return (arg.size() > n ? arg.get(n).intValue() : 0);
	}

	public long getLongArg(int n)
	{
		return (arg.size() > n ? arg.get(n).longValue() : 0l);
	}

    /**
     * Reads digits from p up to '+', '\n', '>' or '&' and leaves nFilePos on that stop character,
     * or unchanged if none is met. Other characters are skipped, and a '-' anywhere makes the
     * result negative: "-3+5>" gives -3 with nFilePos on the '+', and "<>" read from after '<'
     * gives 0.
     */
    public long getLong(int p)
    {
        long v = 0l;
        int c;
        boolean bMinus = false;

        for(; p < nTotalChar; p++)
        {
	    	c = strText.charAt(p);
            if((c == '+') || (c == '\n') || (c == '>') || (c == '&')) { nFilePos = p; break; }
            if (c == '-') bMinus = true;
            if((c >= '0') && (c <= '9')) v = (v * 10) + (c - '0');
        }

        return bMinus ? -v : v;
    }

    /**
     * Reads the run of digits starting at p, or 0 if none. Tags call it at p + 2, so "&W50&" with
     * p on the first '&' gives 50.
     */
    public int getParam(int p)
    {
        int v = 0;
        int c;

        for(; p < nTotalChar; p++)
        {
	    	c = strText.charAt(p);
    	    if((c < '0') || (c > '9')) break;
            v = (v * 10) + (c - '0');
        }

        return v;
    }

    /**
     * Scans only the current line. On a match the cursor moves past c and the result is true. At a
     * line feed the cursor stops one before it, so a following locate(1) still finds that line
     * feed.
     */
    boolean moveTo(char c)
    {
        int p;
        for(p = nFilePos; p < nTotalChar; p++)
        {
        	char ch;

        	ch = strText.charAt(p);
        	if(ch == '\n') { nFilePos = p - 1; return false; }
            if(ch == c) { nFilePos = p + 1; return true; }
        }

        nFilePos = p;
        return false;
    }

    /**
     * Returns the buffer position of a scene's '<', or -1. n == -1 looks only at the next mark
     * after the cursor, while n >= 0 scans from the start.
     */
    public int findScene(int n)
    {
        arg.clear();
		if(n < -1) return -1;
        if(strText.length() == 0) return -1;

        int p, c;

        if(n == -1) p = nFilePos;
        else p = 0;
        c = 0;

        while((p = strText.indexOf("<", p)) >= 0)
        {
            p++;
            long i = getLong(p);

            if(n == -1) //Only the next scene is checked
            {
            	// Succeeds only when the next mark reads as 0, as an unnumbered "<>" does.
            	return (i == 0) ? p - 1 : -1;
            }
            else
            {
	            // getLong yields the whole number, so searching for 1 does not match "<12>".
	            if(i == n)
	            {
	            	if(bQuickSearch) { p--; break; }
	            	// Stores the '<' position; with bQuickSearch cleared, "<1>\na\n<2>\nb\n<1>\n"
	            	// and n 1 collect 0 and 12.
	            	arg.add(p - 1l);
	            	c++;
	            }
            }

            //Skip to the next scene number
        }

        // Math.abs of a remainder in (-c, c) gives an index 0..c-1, so c == 2 picks either stored
        // position.
        if(c > 0) //Read a random stored scene number
        {
        	Random r = new Random();
        	r.setSeed(Calendar.getInstance().getTime().getTime());
        	return arg.get(Math.abs(r.nextInt() % c)).intValue();
        }

        // Without a quick-search break the loop ends only when indexOf returns -1, which means no
        // match.
        if(p < 0) return -1;
        return p;
    }

    /**
     * Moves the cursor just after the nCount-th line feed from it; nCount 2 on "a\nb\nc" from 0
     * gives 4. With fewer line feeds the cursor stays, and an nCount below 1 acts as 1.
     */
    private void locate(int nCount)
    {
        for(int n = 0, p = nFilePos; (p = strText.indexOf("\n", p)) >= 0; p++)
        {
            if(nCount <= ++n) { nFilePos = p + 1; break; }
        }
    }

    /**
     * Counts line feeds from p up to the next scene mark or the end.
     */
    public int countLine(int p)
    {
    	int nCount, ch;
        for(nCount = 0; p < nTotalChar;)
        {
        	ch = strText.charAt(p);
        	if(ch == '\n') nCount++;
            if(ch == '<') break;
            p++;
        }
        return nCount;
    }

    /**
     * Deletes from the start through the nCount-th line feed, or nothing if there are fewer;
     * nFilePos is not adjusted.
     */
    public void removeLine(int nCount)
    {
    	for(int p = 0; (p = strText.indexOf("\n", p)) >= 0;)
    	{
    		p++;
    		if(--nCount <= 0)
    		{
    			strText.delete(0, p);
    	    	nTotalChar = strText.length();
    	    	break;
    		}
    	}
    }

    public boolean readNextScene()
    {
        return readScene(-1);
    }

	/**
	 * An nScene below -1 only rewinds, -1 takes the next scene, and a failed search rewinds and
	 * returns false.
	 */
	public boolean readScene(int nScene)
    {
		nParamCount = 0;
		
        if(nScene < -1)
        {
        	nFilePos = 0;
        	return true;
        }

        int p = findScene(nScene);
        if(p == -1)
        {
        	nFilePos = 0;
        	return false;
        }

    	nFilePos = p;
    	// Trace for header "<3+7+8>\n" at 0: moveTo lands after the '+' at 2, and getLong reads 7
    	// and stops on the '+' at 4, then reads 8 and stops on '>' at 6. The next moveTo meets the
    	// line feed at 7 and leaves the cursor at 6, so nParamCount is 2.
    	while(moveTo('+'))
    	{
        	arg.add(Long.valueOf(getLong(nFilePos)));
        	nParamCount++;
    	}

    	// Skips to the line after the header, where the body starts (8 in the trace above).
    	locate(1);
    	return true;
    }
	
    /**
     * Growing nTotalChar with the buffer keeps the wrap loop's bound correct without calling
     * getTextInfo.
     */
    public boolean insertLineFeed(int p)
    {
    	strText.insert(p, '\n');
        nTotalChar++;
        return true;
    }

    /**
     * Walks the scene body from the cursor to the next '<', adding each character's Paint width
     * and wrapping once indent plus width exceeds nWidth minus the right margin. It returns the
     * number of line breaks met or made. nLine is a height counter that tags set and each line
     * break lowers by nSpace, and the indent is dropped once it falls to 0 or below.
     */
    public int doAutoLineFeed(Paint paint, int nWidth, int nSpace, int nRefHeight, boolean bInsertBreak, boolean bParseTag) //Set bInsertBreak to false to count lines
    {
        char[] ch = new char[1];
		int nLine = 0;
		int nHyphenPos = 0, nIndent = 0, nIndentGain = 0, nSpaceAdd = 0;
		int nCount = 0, i, p = nFilePos;
		float nRightMargin = 0, nLineWidth = 0;
		boolean bSkipTag = false;

		for(; p < nTotalChar; p++)
        {
            i = strText.charAt(p);

		    if(i == '<') break; //End of scene
    		switch(i)
    		{
    		  case '\n': //Line break
    			  nCount++;
		          nLine -= nSpace;
		          nLineWidth = 0;
		          nHyphenPos = 0;
		          if(nLine <= 0) nIndent = 0;
		          break;

    		  case '&': //Tags and markups
    			// Without bParseTag this case falls through, so '&' is measured as an ordinary
    			// character.
    			if(bParseTag)
    			{
    			  // The first '&' opens a tag and the next closes it; the characters in between
    			  // are skipped by the default branch.
    			  bSkipTag = !bSkipTag;
		          if(bSkipTag)
		          {
		        	  //Read the tag command
		        	  char com = strText.charAt(p + 1);

		        	  if(com != '#') //Tag '#' is ignored
		        	  {
		        		  switch(com)
		        		  {
		        		    case 'T': //Set nLine, nIndent and line width to 0
		            		  nLine = 0;
		            		  nIndent = 0;
		            		  nLineWidth = 0;
			    			  break;
		        		    case 'S': //Set nLine and nIndent to 0, line width in pixel
		            		  nLineWidth = getParam(p + 2) - 0;
		            		  nLine = 0;
		            		  nIndent = 0;
		            		  break;
		        		    case 't': //Set line width to 0
		            		  nLineWidth = 0;
		            		  break;
		        		    case 's': //Add to line width in pixel
		            		  nLineWidth += getParam(p + 2);
		            		  break;

		        		    case 'W': //Text indenting in percentage
		            		  // nWidth 400 with "&W10&" gives an indent of 40.
		            		  nIndent = getParam(p + 2) * (nWidth - 0) / 100;
		            		  break;
		        		    case 'w': //Text indenting in pixel
		            		  nIndent = getParam(p + 2);
		            		  break;
		        		    case 'H': //Hanging indenting in percentage
		            		  nIndentGain = getParam(p + 2) * (nWidth - 0) / 100;
		            		  break;
		        		    case 'h': //Hanging indenting in pixel
		            		  nIndentGain = getParam(p + 2);
		            		  break;
		        		    case 'K': //Right margin indent in percentage
		            		  nRightMargin = getParam(p + 2) * (nWidth - 0) / 100;
		            		  break;
		        		    case 'k': //Right margin indent in pixel
		            		  nRightMargin = getParam(p + 2);
		            		  break;
		        		    case 'V': //Line spacing gain in percentage
		            		  nSpaceAdd = getParam(p + 2) * nRefHeight / 100;
		            		  break;
		        		    case 'v': //Line spacing gain in pixel
		            		  nSpaceAdd = getParam(p + 2);
		            		  break;
		        			  
		        		    case 'y': //Insert vertical space
		            		  nLine = getParam(p + 2) * nSpace; //Reset height counter
		        			  break;
		        		    case 'g': //Apply the hanging indent
		        		    case 'G':
		        		    case 'Z':
		        			  // Arguments of 10000 or more leave the indent and the height counter
		        			  // unchanged.
		        			  if(getParam(p + 2) < 10000)
		        			  {
		        				  // With nSpaceAdd 60 and nSpace 20, the added indent lasts
		        				  // through two line breaks, and the third brings nLine to 0 and
		        				  // drops it.
		        				  nIndent += nIndentGain;
		        				  nLine = nSpaceAdd; //Reset height counter
		        			  }
		        			  break;
		        			  
		        		    case 
		        		    	'~': //Keep the current line from wrapping
		        			  nLineWidth = -99999.0f;
		        			  break;
		        			  
		        		    case '.': //Write out '>'
		        			  ch[0] = '>'; //True character (also apply to '&' and '<')
		         			  nLineWidth += paint.measureText(ch, 0, 1);
		        			  break;
		        			  
		        		    case ',': //Write out '<'
		        			  ch[0] = '<';
		         			  nLineWidth += paint.measureText(ch, 0, 1);
		        			  break;
		        			  
		        		    case '&': //Write out '&'
		        			  ch[0] = '&';
		         			  nLineWidth += paint.measureText(ch, 0, 1);
		        			  break;

		        			  case 'n':
		        				  {
		        					  // Removes the three-character tag itself; its closing '&'
		        					  // goes with it, which is why bSkipTag is cleared below.
		        					  strText.delete(p, p + 3);
		        					  nTotalChar -= 3;
		        					  
		        					  // Emits one line feed per nSpace of remaining height, each
		        					  // counted: nLine 50 with nSpace 20 gives three.
		        					  if (nLine > 0)
		        					  {
		        						  while(nLine > 0)
		        						  {
		        							  if (bInsertBreak)
		        							  {
		        								  insertLineFeed(p);
		        								  p++;
		        							  }
		        							  nLine -= nSpace;
		        							  nCount++;
		        						  }
		        						  nLine = 0;
		        						  nHyphenPos = 0;
		        						  nIndent = 0;
		        						  nLineWidth = 0;
		        					  }
		        					  else insertLineFeed(p);
		        					  
		        					  // Offsets the loop's p++. After the single inserted feed,
		        					  // the loop revisits it as a '\n'; after the counted feeds,
		        					  // it resumes at the character that followed the tag.
		        					  p--;
		        					  bSkipTag = false;
		        				  }
		        				  break;
		        				  
		        			  default:
		        				  break;
		        				  
		        		  }
		        	  }
		          }
    		      continue;
    			}

    		  default: //Normal characters
			    if(bSkipTag) continue; //Skip the text inside a tag
    			// Allows a break after a space or closing punctuation unless another closing
    			// bracket or quote follows, so in ".)" the break comes after the ')'.
    			if((" ;.,)]}”".indexOf(i) >= 0) && //Look ahead to find the word boundary
    			((p >= (nTotalChar - 1)) || (")]}”".indexOf(strText.charAt(p + 1)) < 0)))
	            {
	            	nHyphenPos = p + 1; //Allow word break here...
	            }

                if(("“([{".indexOf(i) >= 0)) //... and here
                {
    		    	nHyphenPos = p;
                }

                ch[0] = (char)i;
    			nLineWidth += paint.measureText(ch, 0, 1);
    			
                //Displayable size check
    			if(nIndent + nLineWidth > (nWidth - nRightMargin))
                {
	                // Uses the saved break point only if it lies at most two characters back,
	                // otherwise breaks before the current character. At p 50, a break point of 49
	                // breaks at 49, but one of 40 breaks at 50.
	                if((nHyphenPos <= 0) || (p - nHyphenPos > 2)) nHyphenPos = p;
	                if(bInsertBreak)
	                {
	                    // Inserts the line feed at the break point and leaves p just before it, so
	                    // the loop's p++ meets it as '\n', which counts it and lowers nLine.
	                    p = nHyphenPos - 1;
	                    nHyphenPos = 0;
	    			    insertLineFeed(p + 1);
	                }
	                else
	                {
	                    // Counting mode rewinds instead, so the characters from the break point
	                    // are measured again on the new line.
	                    p = nHyphenPos - 1;
	                    nHyphenPos = 0;
	                    nCount++;
			            nLine -= nSpace;
			    		if(nLine <= 0) nIndent = 0;
	                }
	                nLineWidth = 0;
		        }
    		}
        }

        return nCount;
    }

    /**
     * Returns the text from the cursor to the next '<' or the end, or null if that span is empty,
     * and leaves the cursor on the '<'.
     */
    public String readWholeSceneText()
    {
    	int p = nFilePos, q = strText.indexOf("<", p);
    	String s;
    	
    	if(q < 0) q = strText.length();
    	if(p < q) s = strText.substring(nFilePos, q);
    	else s = null;
    	
    	nFilePos = q;
    	return s;
    }

    /**
     * Expects the scene body as URL-safe Base64 without wrapping; Base64.decode throws
     * IllegalArgumentException on malformed input.
     */
    public byte[] readWCT64()
    {
    	String str = readWholeSceneText();
    	if(str != null)
    	{
    		str = str.trim();
    		return Base64.decode(str, Base64.URL_SAFE | Base64.NO_WRAP);
    	}
    	
    	return null;
    }
    
    /**
     * Replaces [p0, p1); getTextInfo then restores the trailing line feed and nTotalChar, while
     * the cursor is left as is.
     */
    public void replace(String x, int p0, int p1)
    {
    	strText.replace(p0, p1, x);
    	getTextInfo();
    }

    /**
     * Returns the line at the cursor without its line feed and moves past it. It returns null at
     * the end of the text or when the cursor sits on a scene mark.
     */
    public String readNextLine()
    {
    	if(nFilePos >= nTotalChar) return null;
    	
    	int p0 = nFilePos, p1 = strText.indexOf(strNewLine, p0);
    	
    	if(p1 < 0) p1 = nTotalChar;
    	if(p0 == p1) { nFilePos++; return ""; }
    	
    	String s = strText.substring(p0, p1);
    	
    	// A mark inside the line ends it early: from the start of "ab<3>\n" this returns "ab" and
    	// leaves the cursor on '<', so the next call returns null.
    	int q = s.indexOf(strSceneMark);
    	if(q >= 0)
    	{
    		nFilePos = p0 + q;
    		return (q != 0) ? s.substring(0, q) : null;
    	}

    	p1++;
    	nFilePos = Math.min(p1, nTotalChar);
    	return s;
    }

    @Override
    public String toString()
    {
    	return strText.toString();
    }
}
