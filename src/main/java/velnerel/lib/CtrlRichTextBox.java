/*
 * Shows a scrollable block of tagged text read line by line from an MSTextFile. Tags inside the
 * text are enclosed in '&' characters and set colours, positions, pictures, boxes, lines, embedded
 * controls and clickable buttons. setScene loads a scene, counts its lines (with word wrapping
 * when bAutoLineFeed is set), configures the scroll bar and creates one button child per menu or
 * URL tag through countMenu. _paint then walks the same text on every frame, placing those buttons
 * by their order and drawing everything else directly. Pointer handlers drag the scroll bar, whose
 * motion position becomes the vertical offset of the painted text. _FilePos is the shared start
 * offset: setScene records it, and painting, button counting and X-control scanning all begin
 * there.
 */
package velnerel.lib;

import android.graphics.Paint;
import android.text.TextPaint;

import java.util.Calendar;

public class CtrlRichTextBox extends CtrlBase {
	
	/**
	 * ID bases for children: menu button n gets BTN_ID+n, URL button n gets BTN_URL_ID+n, and an
	 * &X tag with number n looks up the child CTRL_ID+n.
	 */
	public static final int BTN_ID = 0x01000000;
	public static final int BTN_URL_ID = 0x01800000;
	public static final int CTRL_ID = 0x02000000;

	/**
	 * Static, so it is shared by every instance and by the static helpers. setFontSize overwrites
	 * it, so a font change on one box changes the line pitch of all boxes.
	 */
	public static int LINE_HEIGHT = 13;
	
	boolean bMenuRotate = true;
	boolean bPageScroll = true;
	public boolean bAnyKeyAsFire = false;
	
	/**
	 * Applied to the Graphics only for the duration of OnPaint, then the previous size is
	 * restored.
	 */
	public int nFntSize = defkey.FONT_SIZE;
	public int rgbBackground = 0xFF000000;
	
	private Paint fnt_paint = null;
	/**
	 * Background picture cached from the first &R tag so that later frames draw it before any
	 * text. setScene clears it so the next scene loads its own.
	 */
	private Image imgZero = null;
	public boolean bForceFullDraw = false; // draw pictures even when they are scrolled out of view
	MSTextFile txt = null;	
	
	/**
	 * Cursor used by getFirstXControlID and getNextXControlID to resume scanning between calls.
	 */
	int _xFP;
	/**
	 * Buffer offset where the current scene's text starts; painting rewinds txt.nFilePos to it on
	 * every frame.
	 */
	int _FilePos;
	public CtrlScrollBar scroll = new CtrlScrollBar(true, 0xff942b);
	public int nTotalLine;
	public int nLinePerPage;
	
	/**
	 * Default text colours set at the start of each paint. A non-negative nBGColor also turns on
	 * the rgbBackground fill in _paint.
	 */
	int nFGColor = 0xFFFFFF;
	int nBGColor = 0; 
	
	/**
	 * Shared by every menu button. It turns the button id back into a menu index, e.g. id BTN_ID+3
	 * selects entry 3.
	 */
	CtrlButton.ClickHandler eventHandler = new CtrlButton.ClickHandler() {	
		@Override
		public boolean onClick(CtrlBase ctrl) {
			return OnSelChange(ctrl.id-BTN_ID);
		}
	};
	

	/**
	 * Palette for &F and &B tags, indices 0 to 15. In _paint and drawColorSting an index above 15
	 * restores the colour that was active when drawing began, and a negative &B value is passed on
	 * as the colour itself.
	 */
	public static final int[] registerdColor = new int [] {
		0x000000, 0x00007F, 0x007F00, 0x7F0000, 			//0,1,2,3
		0xFF8000, 0xFFD900, 0x7F007F, 0x292E32,				//4,5,6,7
		0xa0a0a0, 0x0000ff, 0x2ABA60, 0xff0000,				//8,9,10,11	
		0xffff00, 0x00a0f3, 0xff00ff, 0xffffff,				//12,13,14,15 
	};
	
	/**
	 * Highest menu and URL button indices created by countMenu, -1 when there are none; hideMenus
	 * walks 0 up to these.
	 */
	int nLastSelect = 0;
	int nMaxMenu = -1;
	int nMaxURL = -1;
	/**
	 * Makes drag handling check the onScroll callback at most once per press.
	 */
	boolean bScrollTriggered = false;
	/**
	 * Fit modes chosen with the &i tag, used by the &G, &Z and &g pictures and the &R background.
	 */
	public static final int	FR_CENTER = 0;
	public static final int	FR_FILL = 1;
	public static final int	VR_FILL = 2;
	
	public interface ScrollHandler {
		public void on(int position);
	}
	
	public ScrollHandler onScroll = null;
	
	/**
	 * txt stays null here, so setFontSize skips loading a scene; setNewText must supply a file
	 * before the box is painted.
	 */
	public CtrlRichTextBox() {
		addChild(scroll);
		setFontSize(defkey.FONT_SIZE);
		bAutoLineFeed = true;
	}	

	/**
	 * Starts with an empty text file. setBounds must come before any scene is loaded, because
	 * wrapping needs the width.
	 */
	public CtrlRichTextBox(int x, int y, int width, int height, boolean bAutoLineFeed) {		
		addChild(scroll);		
		setFontSize(defkey.FONT_SIZE);

		txt = new MSTextFile();
		txt.create();
		
		this.bAutoLineFeed = bAutoLineFeed;
		setBounds(x, y, width, height);
		nLinePerPage = height / LINE_HEIGHT;
	}
	
	/**
	 * Bounds are set before setNewText because setScene throws when wrapping is on and the width
	 * is still zero.
	 */
	public CtrlRichTextBox(MSTextFile file, int nScene, int x, int y, int width, int height, boolean bAutoLineFeed) {
		addChild(scroll);
		setFontSize(defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		setBounds(x, y, width, height);
		
		setNewText(file, nScene);
	}
	
	/**
	 * When true, setScene rewraps the text to the box width through doAutoLineFeed, and the line
	 * count then counts wrapped lines.
	 */
	boolean bAutoLineFeed;
	public CtrlRichTextBox(boolean bAutoLineFeed) {
		addChild(scroll);
		setFontSize(defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		txt = new MSTextFile();
		txt.create();
	}
	
	/**
	 * Sets only the width, which is all setScene needs for wrapping; the height and lines per page
	 * stay unset.
	 */
	public CtrlRichTextBox(boolean bAutoLineFeed, int width) {
		addChild(scroll);
		setFontSize(defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		txt = new MSTextFile();
		txt.create();
		this.width = width;
	}
	
	/**
	 * Reuses a single paint object, with the line height at font size plus 3, e.g. 14 gives 17. If
	 * text is already loaded, the current scene is reloaded and laid out again so that wrapping
	 * and scrolling follow the new metrics.
	 */
	public CtrlRichTextBox setFontSize(int fntSize) {
        nFntSize = fntSize;
        
        if(fnt_paint==null)
        {
        	this.fnt_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        }
        this.fnt_paint.setStyle(Paint.Style.FILL);
		this.fnt_paint.setSubpixelText(true);
		this.fnt_paint.setTextSize(fntSize);
		this.fnt_paint.setStrokeWidth(1f);
		
        LINE_HEIGHT = fntSize+3;
        
        this.nLinePerPage = (int) Math.ceil(this.height / LINE_HEIGHT);
         
        if(txt!=null) {
        	this.setScene(nScene, true);
        	this.recalcLayout();
        }
        return this;
	}
	
	public CtrlRichTextBox setDefaultColor(int nFGColor, int nBGColor) {
		this.nFGColor = nFGColor;
		this.nBGColor = nBGColor;
		return this;
	}
	
	@Override
	public CtrlBase setBounds(float x, float y, float width, float height) {
		// Lines per page come from the incoming height, before super.setBounds stores it.
		this.nLinePerPage = (int)(height / LINE_HEIGHT);
		super.setBounds(x, y, width, height);
		this.recalcLayout();
		return this;
	}
	
	/**
	 * Content height, e.g. 20 lines at 17 px give 340.
	 */
	@Override public float getActualHeight() {
		return nTotalLine*LINE_HEIGHT;
	}
	
	/**
	 * Sizes the box to its content plus a 4 px margin. The scroll info then gets equal view and
	 * content heights, so nothing is left to scroll.
	 */
	public void AutoExpandHeight() {
		height = nTotalLine*LINE_HEIGHT+4;
		this.nLinePerPage = (int) Math.ceil(this.height / LINE_HEIGHT);
	
		scroll.height = this.height;
		scroll.setScrollInfo(height, height, LINE_HEIGHT);
	}
	
	public void setNewText(MSTextFile newTxt, int nScene) {
		this.txt = newTxt;
		setScene(nScene, true);
	}
	
	/**
	 * Scrolls back to the top and resets the selection to the first entry.
	 */
	public void return2Top()
	{
		scroll.AutoScrollTo(0);
		this.nSelect = 0;
	}
	
	/**
	 * Scrolls to the content height, the end of the text.
	 */
	public void move2End() {
		scroll.AutoScrollTo(nTotalLine*LINE_HEIGHT);
	}
	
	int nScene;
	/**
	 * Reading the scene leaves txt.nFilePos at its start, which is saved in _FilePos. The lines
	 * are counted from there, and the wrapped count replaces that count when bAutoLineFeed is on.
	 * The position is then put back at the start so later reads begin at the scene, whatever the
	 * counting left behind. Finally the scroll bar, the selection and the background picture are
	 * reset and the buttons are rebuilt for the new text.
	 */
	public synchronized void setScene(int nScene, boolean bReload) {
		this.nScene = nScene;
		if(bReload) txt.readScene(nScene);
		
		_FilePos = txt.nFilePos;
		nTotalLine = txt.countLine(txt.nFilePos);
		
		if(bAutoLineFeed) {
			if(width<=0) throw new RuntimeException("CtrlRichTextBox's width must be set before setText.");
			nTotalLine = txt.doAutoLineFeed(fnt_paint, (int) width, LINE_HEIGHT, (int) height, true, true);
		}
		
		txt.nFilePos = _FilePos;
		
		scroll.setScrollInfo(height, nTotalLine*LINE_HEIGHT, LINE_HEIGHT);
		scroll.setScrollPos(0);
		this.nSelect = 0;
		scroll.next = null;
		this.imgZero = null;
		countMenu();
		invalidate();
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(txt.readWholeSceneText());
		while(true) {
			int s = buf.indexOf("&");
			if(s<0) return buf.toString();
			buf.delete(s, buf.indexOf("&", s+1)+1);
		}
	}
	
	/**
	 * The scene's text span [s, e) is replaced in the file by its placeholder-expanded form. The
	 * position is reset to s, and setScene runs without a reload so it measures the expanded text
	 * now in place.
	 */
	public synchronized void setNewText(MSTextFile file, int nScene, int[] args, String[] strs) 	{
		txt = file;
		txt.readScene(nScene);
		int s = txt.nFilePos;
		_FilePos = s;
		String str = txt.readWholeSceneText();
		int e = txt.nFilePos;
		str = makeString(str, args, strs);
		txt.replace(str, s, e);
		txt.nFilePos = s;
		
		setScene(nScene, false);
	}
	
	/**
	 * Puts the file cursor at the end of the text before adding the string.
	 */
	public synchronized void addString(String str) {
		txt.nFilePos = txt.nTotalChar;
		addString(str, 0);
	}	
	
	@Override
	public CtrlBase setText(String str) {
		this.clear();
		addString(str, 0);
		return this;
	}
	
	/**
	 * After adding, the line count is compared with nMaxLine and the excess count is passed to
	 * removeLine, e.g. 12 lines with a limit of 10 passes 2. A limit of 0 or less keeps
	 * everything. The box is then refreshed through setScene(-1, true).
	 */
	public synchronized void addString(String str, int nMaxLine) {
		txt.setText(str, true);
		if(nMaxLine>0) {
			int curLine = txt.countLine(0);
			if(curLine>nMaxLine)
			{
				txt.removeLine(curLine-nMaxLine);
			}
		}
		setScene(-1, true);
	}
	
	/**
	 * Resets only the text and the start offset; nothing is redrawn or recounted until the next
	 * setScene.
	 */
	public void clear() {
		txt.clear();
		_FilePos = 0;
	}
	
	/**
	 * Turns '>' and '<' into the escapes &.& and &,&, which _paint draws back as '>' and '<'. A
	 * bare '<' would otherwise end the scans in countMenu and getNextXControlID.
	 */
	public static String makeSafeString(String str) {		
		int e = str.length();
		String result = "";
		for(int i=0; i<e; i++)
		{
			char c = str.charAt(i);
			if(c=='>') result+="&.&";
			else if(c=='<') result+="&,&";
			else result+=c;
		}
		return result;
	}
	/**
	 * Expands placeholders closed by '%': %d<n>% inserts args[n], %s<n>% inserts strs[n], %T%
	 * inserts the time and %% inserts a literal '%'. An index out of range inserts nothing. For
	 * example "HP %d0%!" with args {5} gives "HP 5!": the number is read from s+2, then s jumps to
	 * the closing '%', and the loop's s++ moves on to '!'.
	 */
	public static String makeString(String msg, int[] args, String[] strs)
	{
		int cur=0, e = msg.length();
		String result = "";
		for(int s=0; s<e; s++)
		{
			char c = msg.charAt(s);
			if(c!='%')
			{
				result += c;
			} else {
				int n = s+1;
				c = msg.charAt(n);
				switch(c)
				{
					case 'd':
						cur = pickNumber(msg, s+2);
						if(args!=null&&args.length>cur)
							result+=args[cur];
						break;
					case 's':
						cur = pickNumber(msg, s+2);
						if(strs!=null&&strs.length>cur)
							if(strs[cur]!=null) result+=strs[cur];
						break;
					case 'T': //Time
						Calendar now = Calendar.getInstance();
						// HOUR is the 12-hour field, 0 to 11. Both parts are padded to two digits,
						// e.g. 3:07 PM gives "PM 03:07".
						int h = now.get(Calendar.HOUR);
						int m = now.get(Calendar.MINUTE);
						String strAMPM = now.get(Calendar.AM_PM)==0? "AM": "PM";
						String strMin = (m<10? "0": "")+m;
						String strHour = (h<10? "0": "")+h; 
						result+=strAMPM+" "+strHour+":"+strMin;
						break;
					case 'E':
						// picks one of two Korean particles depending on whether the previous syllable has a final consonant
						char prevChar = result.charAt(result.length()-1);
						// Hangul syllables start at 0xAC00 and cycle through 28 final-consonant
						// slots, with 0 meaning no final. The form is %E<a><b>%: a is used after a
						// final consonant and b otherwise, and b is left out when its place holds
						// the closing '%'.
						int irest = (prevChar - 0xAC00)%28;
						if(irest>0) {
							s+=2;
							result+=msg.charAt(s);
						} else {
							s+=3;
							c = msg.charAt(s);
							if(c!='%') result+=c;
						}
						break;
					case '%':						
						result+="%";
						break;	
						
					// An unknown letter keeps the '%' and skips the jump to the closing '%', so
					// scanning resumes at the letter itself.
					default:
						result += "%";
						continue;
				}
				// skip to the closing '%'
				s = msg.indexOf('%', n);
			}
		}
		return result;
	}
	
	/**
	 * Reads an optional minus sign and decimal digits, stopping at the first other character or at
	 * the end of the string. The minus is accepted while the value is still 0, so "-12&" gives
	 * -12, "0-5" gives -5 and "x" gives 0.
	 */
	public static int pickNumber(String msg, int s) {
		int val=0; int sign = 1;
		
		try{
			while(true)
			{
				char c = msg.charAt(s++);
				if(val==0 && c=='-') sign = -1;
				else if(c<'0'||c>'9') break;
				else val = val*10+c-'0';				
			}
		} catch(IndexOutOfBoundsException ex) {}
		
		return val*sign;
	}
	
	/**
	 * Same parsing over a StringBuffer, used when scanning the file buffer directly.
	 */
	public static int pickNumber(StringBuffer msg, int s) {
		int val=0; int sign = 1;
		
		try{
			while(true)
			{
				char c = msg.charAt(s++);
				if(val==0 && c=='-') sign = -1;
				else if(c<'0'||c>'9') break;
				else val = val*10+c-'0';				
			}
		} catch(IndexOutOfBoundsException ex) {}
		
		return val*sign;
	}
	/**
	 * Parses hex digits up to the next '&', e.g. "FF8000&" gives 0xFF8000. When no '&' follows,
	 * the substring call throws and 0 is returned.
	 */
	public static int pickHexNumber(String msg, int s) {
		int e = msg.indexOf('&', s);
		try{
			return Integer.parseInt(msg.substring(s, e), 16);
		} catch(IndexOutOfBoundsException ex) {}
		return 0;
	}
	
	/**
	 * Returns the trimmed text from s up to the first '&', the first newline or the end of the
	 * string.
	 */
	public static String pickString(String msg, int s) {
		int e = msg.length();
		int i = s;

		while(true) {
			char c = msg.charAt(i);
			if((c!='&')&&(c!='\n')) {
				i++;
				if(i<e) continue;
				break;
			}
			break;
		} 
		return msg.substring(s, i).trim();		
	}
	
	/**
	 * Measures only the text before the first '&', '<' or newline, which gives button labels their
	 * width.
	 */
	float _getPixelWidth(String msg) {
		int e = 0;
		
		while(e<msg.length()) {
			char c = msg.charAt(e);
			if(c=='&' || c=='<' || c=='\n') break;
			e++;
		} 
		
		return GameView.mGameCanvas.getStringPixelLength(msg.substring(0, e));
	}
	public static float getLinePixelWidth(String msg, int s, boolean bInner) {
		return getLinePixelWidth(GameView.mGameCanvas, msg, s, msg.length(), bInner);
	}
	
	// bInner: s starts inside a tag, so the first '&' closes it
	public static float getLinePixelWidth(Graphics g, String msg, int s, int e, boolean bInner) {
		// An end of -1 means measuring runs to the end of the string.
		if(e==-1) e = msg.length(); 
		float width=0;
		for(int i=s; i<e; i++)
		{
			char c = msg.charAt(i);
			if(c=='&')
			{
				// Each '&' flips inside/outside, so the opening '&' of a tag triggers the checks
				// below and the closing one just flips back. For "&&" the first '&' counts one '&'
				// width and the second closes the pair.
				bInner ^= true;
				if(!bInner) continue;
				char opt = msg.charAt(i+1);
				// The escapes &&, &, and &. are counted as one character with the width of '&'.
				if(opt=='&' || opt==',' || opt=='.') {
					width+=g.getCharPixelLength(c);
				} else if(opt=='I'){ // if inlined
					width+=LINE_HEIGHT;
				} else if(opt=='|'){ // if dotLine(s)
					width+=2;
				} else if(opt=='s') {
					width+=pickNumber(msg, i+2);
				} else if(opt=='C' || opt=='c' || opt=='e' || opt=='S' || opt=='T' || opt=='t') {
					return width; // we have to stop calculating...
				}
			}else {
				if(bInner) continue;
				if(c=='\n') return width;
				width+=g.getCharPixelLength(c);
			}
		}
		return width;
	}
	
	/**
	 * Fills an inset bar, dark grey when selected and black otherwise, then outlines it in black
	 * and leaves the fill colour set.
	 */
	public static void drawiBar(Graphics g, int x, int y, int width, int height, boolean bSelected) {
		int color;
		if(bSelected) color = 0x292E32;
		else color = 0;
		g.fillTitleRect(x+2, y+1, width-4, height-2, color);
		g.setColor(0);
		g.drawRoundRect(x+1, y+1, width-2, height-2);
		g.setColor(color);
	}
	
	/**
	 * Clips to one text row. A string too wide for the box scrolls as a marquee, moving 1 px every
	 * 20 ms from the right edge until it has passed the left edge, then repeating. For example,
	 * with a 300 px string in a 100 px box the cycle is 8000 ms, and at 2000 ms the text starts
	 * exactly at x. Returns true while scrolling so that the caller keeps invalidating.
	 */
	static public boolean drawScrollString(Graphics g, String str, float x, float y, float nMaxWidth) {
		float pixelLength = g.getStringPixelLength(str);

		g.reserveClip();
		g.clipRect(x, y, nMaxWidth, g.getFontSize()+3);
		if(pixelLength>nMaxWidth) {
			g.drawString(str, x + nMaxWidth - (System.currentTimeMillis() % ((int)(pixelLength+nMaxWidth)*20))/20, y, 20);
		}
		else
			g.drawString(str, x, y, 20);
		
		g.recoverClip();	
		
		return pixelLength>nMaxWidth;
	}
	
	/**
	 * Wraps the message into lines no wider than maxWidth. Each line grows one character at a
	 * time, measuring as it goes, until it is too wide or reaches a newline. Returns the total
	 * height drawn, one FNT_HEIGHT+3 per line.
	 */
	static public int drawBoxedMsg(Graphics g, String strMsg, float drawX, float drawY, float maxWidth) {
		int start = 0;
		if(strMsg==null || strMsg.isEmpty()) return 0;
		int h = 0;
		while(true) {
			// The search starts after start so that a newline left at the front of the previous
			// break does not end this line at once; trim removes that newline when drawing.
			int end = strMsg.indexOf('\n', start+1);
			if(end==-1) end = strMsg.length();
			
			int ls = start;
			float lasWidth = 0;
			float width = 0;
			int nSpcPos = start;  // find the space char position for not divide words with line feed.
			while(true) {
				char c = strMsg.charAt(ls);
				if(c==' ') {
					nSpcPos = ls;
					lasWidth = width;
				}
				
				ls++;
				width = g.getStringPixelLength(strMsg.substring(start, ls));
				if(width>maxWidth) {
					if(lasWidth>0.8f*maxWidth) { // 가장 마지막에 있었던 빈칸이 이 줄의 80% 이상을 차지하면 문자를 분할하지 말고 공백을 포함시킨다.
						ls = nSpcPos;
					} else {
						// No suitable space was found, so the line ends just before the character
						// that overflowed, splitting the word.
						ls--;						
					}
					break;
				}
				if(ls>=end) break;
			} 

			g.drawString(strMsg.substring(start, ls).trim(), drawX, drawY + h, 20);
			h+=g.FNT_HEIGHT+3;
			if(ls>=strMsg.length()) break;
			start = ls ;
		}
		return h;
	}
	
	static public float drawColorSting(Graphics g, String msg, float drawX, float drawY, int align) {
		
		int oldcolor = g.getFontFgColor();
		int oldbgcolor = g.getFontBgColor();
		float width = 0;
		float pixelLength = getLinePixelWidth(g, msg, 0, -1, false);
		
		if((align&8)==8) { // right
			drawX -= pixelLength;
		} else if((align&1)==1) { // horizontal center
			drawX -= pixelLength/2;
		}
		
		if((align&32)==32) { // bottom
			drawY -= g.FNT_HEIGHT;
		} else if((align&2)==2) { // vertical center
			drawY -= g.FNT_HEIGHT/2;
		}
		
		int s = 0;
		int tail = 0;
		while(true) {
			int e = msg.indexOf('&', s);
			// With no tag left, the rest of the line is drawn and the total width returned.
			if(e==-1) {
				return width
						+(tail==0? g.drawString(msg, drawX+width, drawY, 148): 
							g.drawString(msg.substring(tail), drawX+width, drawY, 148) );
			}
			if(e>0) width+=g.drawString(msg.substring(tail, e), drawX+width, drawY, 148);
			
			char ch = msg.charAt(e+1);
			switch(ch) {
			case '&':
				width += g.drawString("&", drawX+width, drawY, 148);
				break;
			case 'B': {
				int color = pickNumber(msg, e+2);
				if(color>15) g.setFontBgColor(oldbgcolor);
				else if(color<0) g.setFontBgColor(color);
				else g.setFontBgColor(registerdColor[color]);
				break;
			}
			case 'F': {
				int color = pickNumber(msg, e+2);
				if(color>15) g.setFontFgColor(oldcolor);
				else g.setFontFgColor(registerdColor[color]);
				break;
			}
			case 'I': {
				int imgId = pickNumber(msg, e+2);
				// The id is split into two parts, e.g. 1203 passes 12 and 3.
				Image img = png.prepareImages(imgId%10000/100, imgId%100);
				if(img!=null) {
					img.ensureSize(LINE_HEIGHT, LINE_HEIGHT);
					g.drawImage(img, drawX+width+LINE_HEIGHT/2, LINE_HEIGHT/2+drawY, 3);
					width += LINE_HEIGHT;
				}
				break;
			}
			case 'b':
				g.setFontBgColor(pickHexNumber(msg, e+2));
				break;
			case 'f':
				g.setFontFgColor(pickHexNumber(msg, e+2));
				break;
			}
				
			// Skips to the tag's closing '&'. For "&&" that is the second '&', so text resumes
			// right after the pair.
			int next = msg.indexOf('&', e+1);
			if(next!=-1) e = next;
			tail = s = e+1;
		}
	}
	
	/**
	 * Draws box-drawing characters as 3 px lines within a cell of HANFONT_WIDTH. The vertical arms
	 * reach half a line up or down from y, so adjacent rows join. Returns half the cell width,
	 * which _paint adds to its x position.
	 */
	public float drawBox(Graphics g, float x, float y, char ch) {
		float w = LINE_HEIGHT/2;
		float hw = g.HANFONT_WIDTH/2;
		float cx = x + hw;
		g.line_paint.setStrokeWidth(3);
		g.setColor(g.getFontFgColor());
		switch(ch) {
		case '─':
			g.setColor(g.getFontFgColor());
			g.drawLine(x, y, 2*hw+x, y);
			break;
		case '┌':
			g.drawLine(cx, y, x+2*hw+1, y);
			g.drawLine(cx, y, cx, w+y+1);
			break;
		case '┐':
			g.drawLine(x-1, y, cx, y);
			g.drawLine(cx, w+y+1, cx, y);
			break;
		case '└':
			g.drawLine(cx, y-w-1, cx, y);
			g.drawLine(cx, y, x+2*hw+1, y);
			break;
		case '┘':
			g.drawLine(x-1, y, cx, y);
			g.drawLine(cx, y, cx, y-w-1);
			break;
		case '│':
			g.drawLine(cx, y-w, cx, y+w);
			break;
		}
		g.line_paint.setStrokeWidth(g.defStroke);
		return hw;
	}
	
	/**
	 * The negated scroll motion position is the starting y, so the content moves up as the scroll
	 * position grows.
	 */
	@Override public void OnPaint(Graphics g) {
		float oldSize = g.getFontSize();
		if(oldSize!=nFntSize) g.setFontSize(nFntSize);
		
		g.setFontColor(nFGColor, nBGColor);
		_paint(g, (int)-scroll.getScrollPosMotion());
		if(oldSize!=nFntSize) g.setFontSize(oldSize);
	}

	/**
	 * Shared state for one line: y is the line top, w the offset from the top to the text centre,
	 * txtWidth the x position and iw an indent left by pictures, controls or &w. The local width
	 * and height shadow the fields and hold a pending size set by &h, &H, &v and &V for the next
	 * picture, button or control. nMenuCount and nURLCount give the nth button tag the nth button
	 * that countMenu created.
	 */
	public void _paint(Graphics g, int nScrollPos) {
		float width = this.width;
		
		int y = nScrollPos;
		int w = LINE_HEIGHT/2;
		float height = this.height;
		
		if(nSelect==-1) nSelect = 0;
		
		int nMenuCount = 0;
		int nURLCount = 0;
		CtrlBase ctrlEmbedded = null;
		int oldcolor = g.getFontFgColor();
		int oldbgcolor = g.getFontBgColor();
		String msg = null;
		char c = '\0';
		int nBtnStyle = 2;
		int fitRot = FR_CENTER;
		int tx = 0;
		int nRowInc = 0;
		int iw = 0;
		int tail = 0;
		int s = 0;
		float txtWidth = 0;
		// Every button is hidden first; the tags reached below reposition them.
		hideMenus();
		
		// The box is filled in replace mode, so rgbBackground overwrites whatever is behind it,
		// alpha included.
		if(nBGColor >= 0)
		{
			g.setReplaceMode();
			g.setColorA(this.rgbBackground);
			g.fillRect(0, 0, this.width, this.height);
			g.resetMode();
			g.setAlpha(255);
		}
				
		if(this.imgZero!=null) {
			g.drawImage(this.imgZero, this.width/2, this.height/2, 3);
		}
		
		// Each frame reads the scene again from its start.
		txt.nFilePos = _FilePos;

		try {
		while(true) {
			s = 0;
			// the control embedded in the previous line is drawn once that line is done
			if(ctrlEmbedded!=null) {
				ctrlEmbedded.bVisible = ctrlEmbedded.OnEmbededDraw(g, ctrlEmbedded.x, ctrlEmbedded.y);
			}
			msg = txt.readNextLine();			
			if(msg==null) break;
			
			// A picture's height carries its indent over the following lines: each line subtracts
			// one line height while more than a line remains. For example, a 51 px picture with 17
			// px lines keeps iw for the next two lines, and then iw resets.
			if(nRowInc>LINE_HEIGHT) {
				nRowInc-=LINE_HEIGHT;
			} else {
				iw = 0;
				nRowInc = 0;
			}
			txtWidth = 0;
			tail = 0;
			ctrlEmbedded = null;
			
			while(true) {
				s = msg.indexOf('&', s);
				
				if(s==-1) {
					if(tail==0) g.drawString(msg, txtWidth + iw, y+w, 6);
					else 
						g.drawString(msg.substring(tail), txtWidth + iw, y+w, 6);

					y+=LINE_HEIGHT;
					break;
				}
				// Text is skipped once it is wholly above the top edge, y <= -LINE_HEIGHT.
				if(s>0 && tail<s && y>-LINE_HEIGHT)
					txtWidth += g.drawString(msg.substring(tail, s), iw + txtWidth, y+w, 6);
				
				int next = s+1;
				c = msg.charAt(next);
				switch(c) {
				case '&':
					txtWidth += g.drawString("&", iw + txtWidth, y + w, 6);
					break;
				case ',':
					txtWidth += g.drawString("<", iw + txtWidth, y + w, 6);
					break;	
				case '.':
					txtWidth += g.drawString(">", iw + txtWidth, y + w, 6);
					break;
				case '_': { // underline
					tx = pickNumber(msg, s+2);
					g.setColor(g.getFontFgColor());
					// Underline at the bottom of the text row, drawn to the box edge when the
					// number is 0 or less, or to that many HANFONT_WIDTH cells otherwise.
					float lineEnd = tx<=0? this.width: tx*g.HANFONT_WIDTH;
					g.drawLine((int)txtWidth + iw, LINE_HEIGHT/2 + y + w, lineEnd, LINE_HEIGHT/2 + y + w);
					break;
				}
				case '-': { // dotted line
					tx = pickNumber(msg, s+2);
					float lineEnd = this.width;
					// A positive number ends the line at that percent of the width. A negative one
					// counts back from the right, e.g. -20 ends it at 80%.
					if(tx>0) lineEnd = this.width * tx / 100f;
					else if(tx<0) lineEnd = this.width * (tx+100) / 100f;
					g.setColor(g.getFontFgColor());
					float my = y + w;
					g.drawDotLine(iw + txtWidth, my, lineEnd, my);
					break;
				}
				case 'y':
					// Reserves n rows, keeping the current indent for the following lines in the
					// same way a picture height does.
					nRowInc = pickNumber(msg, s+2)*LINE_HEIGHT;
					break;
				case 'C': { //Center
					tx = pickNumber(msg, s+2);
					float cx;
					// Centres the rest of the line on the midpoint, or on tx percent of the width.
					// For example, with a width of 200 and 40 px of text after the tag, the text
					// starts at 80.
					if(tx==0) cx = this.width/2f - iw;
					else cx = this.width * tx / 100f - iw;
					txtWidth = cx - getLinePixelWidth(msg, s+2, true)/2f;
					break;
				}
				case 'c':
					tx = pickNumber(msg, s+2);
					// Centres on pixel x tx, or on the current position when tx is 0.
					if(tx==0) tx = (int)(txtWidth + iw);
					txtWidth = tx - getLinePixelWidth(msg, s+2, true)/2f - iw;
					break;
				case 'e':	
					txtWidth = this.width - pickNumber(msg, s+2) - iw;
					break;
				case 'E':
					// Right-aligns the text after the tag with a margin of n px, e.g. width 200,
					// 50 px of text and margin 10 start it at 140.
					txtWidth = this.width - (getLinePixelWidth(msg, s+2, true) + pickNumber(msg, s+2)) - iw;
					break;
				case 'd':
					// Moves the text centre down: n=0 keeps half a line, and n=1 with 17 px lines
					// gives 17.
					w = LINE_HEIGHT*(pickNumber(msg, s+2)+1)/2;
					break;
				case 'T': // Set Tap Width 
					tx = pickNumber(msg, s+2);
					// A percentage tab. An embedded control placed earlier on this line is
					// stretched to end at the tab, and the indent is cleared.
					txtWidth = this.width*tx/100f;
					if(ctrlEmbedded!=null) {
						ctrlEmbedded.setBounds(ctrlEmbedded.x, ctrlEmbedded.y, txtWidth-ctrlEmbedded.x, ctrlEmbedded.height);
						invalidate();
					}	
					ctrlEmbedded = null;
					iw = 0;
					nRowInc = 0;
					break;
				case 'S':  // Set Tap Width on Pixel
					// A pixel tab that also discards any pending picture or button size.
					txtWidth = pickNumber(msg, s+2);
					width = 0;
					iw = 0;
					height = 0;
					nRowInc = 0;
					break;
				case 's':  // Tap Width inc/dec on Pixel
					tx = pickNumber(msg, s+2);
					if(tx==0) txtWidth = this.width - 1 - iw;
					else txtWidth += tx;
					break;
				case 't': // tab by character width
					if(msg.charAt(s+2)=='&')
						txtWidth = (txtWidth/(g.HANFONT_WIDTH*4)+1f)*4f*g.HANFONT_WIDTH;
					else
						txtWidth = pickNumber(msg, s+2)*g.HANFONT_WIDTH;
					break;
				case '@': //buttonBox type
					// Button style used by later &a and &A buttons.
					nBtnStyle = pickNumber(msg, s+2);
					break;
				case 'h':
					width = pickNumber(msg, s+2);
					break;
				case 'H':
					width = this.width * pickNumber(msg, s+2) / 100f;
					break;
				case 'v':
					height = pickNumber(msg, s+2);
					break;
				case 'V':
					height = this.height * pickNumber(msg, s+2) / 100f;
					break;
				case 'w': //push
					// Indent in pixels. Clearing nRowInc makes the indent last only for this line.
					iw = pickNumber(msg, s+2);
					nRowInc = 0;
					break;
				case 'W': //push as percent
					iw = (int)(this.width * pickNumber(msg, s+2) / 100f);
					nRowInc = 0;
					break;
				case 'i':
					fitRot = pickNumber(msg, s+2);
					break;
				case 'b': //bkColor
					g.setFontBgColor(pickHexNumber(msg, s+2));
					break;
				case 'f':
					g.setFontFgColor(pickHexNumber(msg, s+2));
					break;
				case 'B':
					tx = pickNumber(msg, s+2);
					if(tx>15) g.setFontBgColor(oldbgcolor);
					else if(tx<0) g.setFontBgColor(tx);
					else g.setFontBgColor(registerdColor[tx]);
					break;
				case 'F':
					tx = pickNumber(msg, s+2);
					if(tx>15) g.setFontFgColor(oldcolor);
					else g.setFontFgColor(registerdColor[tx]);
					break;
				case 'I': { // inline icon
					// A square icon one line high, centred on the text centre; the x position
					// moves past it.
					tx = pickNumber(msg, s+2);
					Image img = png.prepareImages(tx%10000/100, tx%100);
					if(img!=null) {
						float ix = iw + txtWidth + LINE_HEIGHT/2;
						img.ensureSize(LINE_HEIGHT, LINE_HEIGHT);
						g.drawImage(img, ix, y + w, 3);
						txtWidth += LINE_HEIGHT;
					}
					break;
				}
				case 'G':
				case 'Z':
				case 'g': {
					// Places a picture of the pending size at the current x; number 0 means no
					// picture, and &Z then draws a rounded rect instead. A number of 10000 or more
					// sets the width as a percent of the box, e.g. 501203 gives 50% and picture
					// (12, 3). The height is rounded up to whole lines, e.g. 40 px with 17 px
					// lines becomes 51. Afterwards the indent moves past the picture and its
					// height carries down.
					tx = pickNumber(msg, s+2);
					if(tx==0) {
						if(c=='Z') {
							g.fillColorRoundRect(iw + txtWidth + width*0.1f, 0.1f*height + y, width*0.8f, height*0.8f, Integer.MIN_VALUE);
						}
					} else {
						Image img = png.prepareImages(tx%10000/100, tx%100);
						if(img==null) throw new RuntimeException("Image not preapred:[" + tx%10000/100 + "," + tx%100);
						if(tx>=10000) { // width in percent, height rounded up to whole lines
							img.forceWidth(this.width * (tx/10000) / 100f);
							width = img.getWidth();
							height = ((int)img.getHeight()/LINE_HEIGHT + 1)*LINE_HEIGHT;
						} else if(fitRot==FR_CENTER) {
							img.ensureSize(width, height);
						} else if(fitRot==FR_FILL) {
							img.ensureFillSize(width, height);
						} else if(fitRot==VR_FILL) {
							img.forceSize(width, height);
						}
						if(y>-height || bForceFullDraw) {
							float imgw = width/2f;
							float imgx = iw + txtWidth + imgw;
							float imgh = height/2f;
							float imgy = y + imgh;
							// The picture centre follows the &d offset so it lines up with shifted
							// text.
							float cy = imgy + w - LINE_HEIGHT/2;
							if(c=='G') {
								float minRadilus = Math.min(imgw, imgh);
								// &G draws the picture as a circle with a white ring whose stroke
								// is 10% of the smaller half-size.
								g.drawImageCircle(img, imgx, cy, 1f, 3);
								g.setColor(0xffffff);
								g.line_paint.setStrokeWidth(0.1f*minRadilus);
								g.drawCircle(imgx, cy, minRadilus*0.95f, g.line_paint);
								g.line_paint.setStrokeWidth(g.defStroke);
							}						
							else if(c=='Z') {
								g.drawImage(img, imgx, cy, 3);
								g.drawBlurRect(imgx-img.getWidth()/2f, imgy-img.getHeight()/2f+w-LINE_HEIGHT/2, img.getWidth(), img.getHeight());
							} else {
								g.drawImage(img, imgx, cy, 3);
							}
						}
					}
					iw = (int)(iw + width);
					nRowInc = (int)height;
					break;
				}
				case 'R': // background picture
					// The picture is loaded only once per scene; after that it is drawn at the
					// start of each frame, before the text.
					if(this.imgZero==null) {
						tx = pickNumber(msg, s+2);
						this.imgZero = png.prepareImages(tx/100, tx%100);
						switch(fitRot)
						{
						case FR_CENTER:
							this.imgZero.ensureSize(this.width, this.height);
							break;
						case FR_FILL:
							this.imgZero.ensureFillSize(this.width, this.height);
							break;
						case VR_FILL:
							this.imgZero.forceSize(this.width, this.height);
							break;
						}
						g.drawImage(this.imgZero, this.width/2, this.height/2, 3);
					}
					break;
				case 'Q': //box with BlurRect
					// Below 10 the number gives a height in lines and the rect spans the rest of
					// the line. Otherwise tx/10 gives pixels wide and tx%10 gives lines tall, e.g.
					// 1203 gives 120 px and 3 lines.
					tx = Math.max(1, pickNumber(msg, s+2));
					if(tx<10) {
						g.drawBlurRect(txtWidth + iw, y + w-LINE_HEIGHT/2, this.width - txtWidth - iw, LINE_HEIGHT*tx);
					}
					else
						g.drawBlurRect(iw + txtWidth, y + w-LINE_HEIGHT/2, tx/10, LINE_HEIGHT*(tx%10)-1);
					break;
				case 'o': // rounded rect
				case 'O': { // filled rect
					// tx/10 is a percent of the width and tx%10 a count of lines, e.g. 502 gives
					// 50% and 2 lines. The default of 1 gives 0%, which means the rest of the
					// line, one line tall. &o rounds the corners with a radius of half the height.
					tx = Math.max(1, pickNumber(msg, s+2));
					g.setColor(g.getFontBgColor());
					float rwidth = this.width*(tx/10)/100f;
					float rheight = LINE_HEIGHT*(tx%10);
					if(rwidth==0) rwidth = this.width - (iw + txtWidth);
					if(c=='o') {
						g.fillRoundRect(iw + txtWidth, y + w - LINE_HEIGHT/2, rwidth, rheight-1, rheight/2f, rheight/2f);
					} else {
						g.fillRoundRect(iw + txtWidth, y + w - LINE_HEIGHT/2, rwidth, rheight-1);
					}
					break;
				}
				case 'L': { // filled background box
					// Defaults to full width and one line. tx%10 sets the lines and, from 10
					// upward, tx/10 sets a percent width. A background colour of -1 clears the
					// area instead of filling it.
					tx = pickNumber(msg, s+2);
					float bwidth = this.width;
					float bheight = LINE_HEIGHT;
					if(tx>0) {
						bheight = tx%10*LINE_HEIGHT;
						if(tx>=10) bwidth = bwidth*(tx/10)/100f;
					}
					int bgColor = g.getFontBgColor();
					if(bgColor==-1) {
						g.setClearMode();
						g.fillRect(iw + txtWidth, y + w - LINE_HEIGHT/2, bwidth, bheight);
						g.resetMode();
					} else {
						g.setColor(bgColor);
						g.fillRect(iw + txtWidth, y + w - LINE_HEIGHT/2, bwidth, bheight);
					}
					break;
				}
				case 'l':
					g.drawGradientVLine(0, y + w, this.width, 0, 0, 0xffffff);
					break;
				case 'X': {
					tx = pickNumber(msg, s+2);
					// On first sight (width 0), the control takes the pending size or stretches to
					// the right edge at its own height. It is then remembered so that a later &T
					// can set its width and it gets drawn after this line. Once it has a width, it
					// draws itself here.
					CtrlBase btn = getChildByID(CTRL_ID+tx);
					if(btn!=null) {
						if(btn.width==0) {
							if(btn.height==0 && width!=0f && height!=0f) {
								btn.setBounds(txtWidth + iw, y+w-LINE_HEIGHT/2, width, height);
								iw = (int)(iw + width);
								nRowInc = (int)height;
								width = 0;
								height = 0;
							} else {
								btn.setBounds(txtWidth + iw, y+w-LINE_HEIGHT/2, this.width - txtWidth - iw, btn.height);
							}
							ctrlEmbedded = btn;
						} else {
							btn.bVisible = btn.OnEmbededDraw(g, iw + txtWidth, y+w-LINE_HEIGHT/2);
						}
					}
					break;
				}
				case '|': {
					// A vertical dotted line reaching up n lines from the bottom of this row; the
					// 2 px advance matches getLinePixelWidth.
					tx = Math.max(1, pickNumber(msg, s+2));
					g.setColor(g.getFontFgColor());
					float lx = (int)txtWidth + iw;
					g.drawDotLine(lx, y+w + LINE_HEIGHT/2, lx, y - tx*LINE_HEIGHT + LINE_HEIGHT/2 - 1 + w);
					txtWidth +=2;
					break;
				}
				case '─':
				case '│':
				case '┌':
				case '┐':
				case '└':
				case '┘':
					txtWidth += drawBox(g, (int)txtWidth + iw, y+w, c);
					break;
				case '#':   // boxed message
				case '~': { // scrolling message
					// The message runs from after this tag to the next '&', and scanning resumes
					// at that '&'. Its width is tx percent of the box, or the whole box when tx is
					// 0. &# records the drawn height as the pending height, and &~ keeps
					// repainting while its text scrolls.
					tx = pickNumber(msg, s+2);
					float maxWidth;
					if(tx==0) maxWidth = this.width;
					else maxWidth = this.width * tx / 100f;
					s = msg.indexOf('&', next)+1;
					tail = msg.indexOf('&', s);
					if(tail<0) tail = msg.length();
					if(c=='#') {
						height = drawBoxedMsg(g, msg.substring(s, tail), iw + txtWidth, y + w - LINE_HEIGHT/2, maxWidth);
					} else if(drawScrollString(g, msg.substring(s, tail), iw + txtWidth, y + w - LINE_HEIGHT/2, maxWidth)) {
						invalidate();
					}
					s = tail;
					continue;
				}
				case '"': // <a> ~ </a> URL Tag
				case 'm': // Menu
				case 'M':
				case 'a':
				case 'A':
				case 'P': {
					CtrlURLButton newBtn;
					if(c=='"') {
						// The URL form is &"url"&label&: the URL sits between the quotes and the
						// label comes after the next '&'.
						newBtn = (CtrlURLButton) getChildByID(BTN_URL_ID + nURLCount);
						s = msg.indexOf('"', next);
						int ee = msg.indexOf('"', s+1);
						newBtn.strURL = msg.substring(s+1, ee);
						s = msg.indexOf('&', ee+1)+1;
						nURLCount++;
					} else {
						newBtn = (CtrlURLButton) getChildByID(BTN_ID + nMenuCount);
						// Menu forms put a number right after the letter, which is kept as
						// nDefaultKey and sizes &a and &A buttons.
						newBtn.nDefaultKey = pickNumber(msg, s+2);
						s = msg.indexOf('&', next)+1;
						nMenuCount++;
					}
					tail = msg.indexOf('&', s);
					if(tail<0) tail = msg.length();
					int ex = (int)txtWidth + iw;
					int bx = ex - 4;
					int by = y - (int)(LINE_HEIGHT*0.25f); 
					// Default size: 1.5 lines tall and the label width plus 8 px.
					newBtn.height = (int)(LINE_HEIGHT*1.5f);
					newBtn.strTitle = msg.substring(s, tail);
					newBtn.width = (int)(_getPixelWidth(newBtn.strTitle) + 8);
					switch(c)
					{
					case 'M': { // set buttonBox
						float bxf = iw + txtWidth;
						newBtn.setBounds(bxf, y, width, height);
						if(newBtn.strTitle!=null) newBtn.strTitle = newBtn.strTitle.trim();
						if(newBtn.strTitle!=null && newBtn.strTitle.length()==0) newBtn.strTitle = null;
						bx = (int)bxf;
						by = y;
						break;
					}
					case 'a': // normal Button
						newBtn.setButtonStyle(nBtnStyle);
						// The number packs the size: /10 gives pixels wide and %10 gives lines
						// tall, e.g. 1202 gives 120 px and 2 lines.
						newBtn.width = newBtn.nDefaultKey/10;
						newBtn.height = LINE_HEIGHT*(newBtn.nDefaultKey%10);
						bx = (int)(iw + txtWidth);
						by = y;
						break;
					case 'A': // button sized in percent of the width
						newBtn.setButtonStyle(nBtnStyle);
						newBtn.height = LINE_HEIGHT*(newBtn.nDefaultKey%10);
						newBtn.width = newBtn.nDefaultKey/10;
						// Same packing, but the width is a percent, e.g. 502 gives 50% and 2
						// lines. A zero width takes the rest of the line and a zero height becomes
						// 2 lines.
						newBtn.width *= this.width/100f;
						if(newBtn.width==0) newBtn.width = this.width - (iw + txtWidth);
						if(newBtn.height==0) newBtn.height = LINE_HEIGHT*2;
						bx = (int)(iw + txtWidth);
						by = y;
						break;
					case 'P': // full-width list item
						newBtn.setButtonStyle(1);
						newBtn.height = LINE_HEIGHT*3;
						newBtn.width = this.width - ex;
						// nMenuCount has already been incremented, so the first list item is odd
						// and takes the lighter shade.
						newBtn.rgbBase = (nMenuCount&1)==0? 0x292E32: 0x414549;
						bx += 4;
						by = y;
						break;
					}
					
					// Transparent buttons are drawn right here; except for &P, the x position and
					// the scan then move past the label.
					if(newBtn.bTransparent) {
						if(c=='P')
						{
							newBtn.strTitle = null;
						} else {
							txtWidth += newBtn.width;
							s = tail;
						}
						newBtn.OnEmbededDraw(g, bx, by);
						tail = s;
					}
					continue;
				}
				default:
					break;
				}
				// move past the closing '&' of this tag
				int e = msg.indexOf('&', next);
				// With no closing '&', scanning continues one character past the tag's '&'.
				if(e==-1) e = s;
				s = tail = e+1;
			}
		}
		} catch(Exception ex) {
			// The text is re-escaped with full-width characters so that the error report does not
			// parse as tags. It is loaded as scene 9999, showing the line, the tag letter and, in
			// palette red, where parsing stopped.
			String strBefore = msg.substring(0, s).replace("&", "＆").replace('<', '＜');
			String strAfter = msg.substring(s).replace("&", "＆").replace('<', '＜');
			txt.setText("<9999>\n&_&Parsing Error \n" + ex.toString()+"\nat line " + y/LINE_HEIGHT+"\n" + "cmd="+c+"\n" + strBefore + "&F11&" + strAfter, false);
			setScene(9999, true);
		}
		
		g.setFontColor(oldcolor, oldbgcolor);
	}
	
	private void hideMenus() {
		for(int i=0; i<=nMaxMenu; i++) {
			getChildByID(BTN_ID+i).bVisible = false;
		}
		for(int i=0; i<=nMaxURL; i++) {
			getChildByID(BTN_URL_ID+i).bVisible = false;
		}
	}

	private void countMenu() {
		countMenu(txt.nTotalChar);
	}
	
	/**
	 * Scans from the scene start to e and adds a button for each M, m, a, A, P or '"' tag in
	 * order, so _paint finds the nth tag's button at index n. Only menu buttons get the click
	 * handler. The scan jumps to each tag's closing '&' and stops at a bare '<'.
	 */
	private void countMenu(int e) {
		removeChildren(BTN_ID, BTN_ID);
		nMaxURL = nMaxMenu = -1;
		StringBuffer buf = txt.getBuffer();
		for(int i=_FilePos; i<e; i++) {
			char c = buf.charAt(i);
			switch(c) {
				case '&':
					c = buf.charAt(++i);
					if(c=='M' || c=='m' || c=='a' || c=='A' || c=='P' || c=='"') {
						CtrlURLButton btn = (CtrlURLButton) addChild(new CtrlURLButton()).setProperty(false, true);
						if(c=='"'){
							btn.setID(BTN_URL_ID+(++nMaxURL));
						} else 
							btn.registerClickHandler(eventHandler)
							.setID(BTN_ID+(++nMaxMenu));
					}
					i = buf.indexOf("&", i);
					if(i<0) return;
					break;
					
				case '\n':
					break;
				case '<':
					return;
			}
		}
	}
	
	/**
	 * Rewinds the cursor to the scene start before returning the first &X control number.
	 */
	public int getFirstXControlID() {
		_xFP = _FilePos;
		return getNextXControlID();
	}
	/**
	 * Returns the next nonzero &X number and leaves the cursor past its closing '&'. It returns 0
	 * at the end, at a bare '<', or when a tag lacks its closing '&', so &X0 can never be
	 * reported.
	 */
	public int getNextXControlID() {
		StringBuffer buf = txt.getBuffer();
		int ID=0;
		while(_xFP < txt.nTotalChar) {
			char c = buf.charAt(_xFP);
			switch(c) {
			case '&':
				if(buf.charAt(_xFP+1)=='X') {
					ID = pickNumber(buf, _xFP+2);
				} 
				_xFP = buf.indexOf("&", _xFP+1);
				if(_xFP<0) return 0;					
				if(ID!=0) {
					_xFP++;
					return ID;
				}
				break;
				
			case '<':
				return 0;
			}
			_xFP++;
		}
		return 0;
	}
	/**
	 * Disables by menu index, i.e. the nth menu tag in the scene.
	 */
	public void enableMenu(int nMenu, boolean bEnable) {
		CtrlBase btn = getChildByID(BTN_ID+nMenu);
		btn.bDisabled = !bEnable;
	}
	
	public boolean OnSelChange( int nSelect) {
		this.nSelect = nSelect;
		invalidate();
		return true;
	}
	
	@Override
	public boolean pointerPressed( int x, int y ) {
		if(inRect(x, y)) {
			bScrollTriggered = false;
			GameView.setDraggingAnchor(this);
			if(scroll.isScrollNeed()) {
				scroll.hold(true, y);
			}
			invalidate();
			return true;
		}
		return false;
	}

	@Override
	public boolean pointerReleased( int x, int y ) {
		if(GameView.IsDragging(this)) {
			GameView.setDraggingAnchor(null);
			if(scroll.isScrollNeed()) {
				scroll.hold(false, y);
			}
			invalidate();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean pointerDragged( int x, int y ) {
		// Drags move the scroll bar with the pointer. The callback gets 0 at most once per press,
		// and only when the scroll bar reports position 1 at that first drag.
		if(GameView.IsDragging(this)) {
			if(scroll.isScrollNeed()) {
				scroll.setScrollPosMotion(y);
			}
			
			if(onScroll!=null && !bScrollTriggered) {
				bScrollTriggered = true;
				if(scroll.getScrolledPosition()==1){
					onScroll.on(0);
				}
			}
			
			invalidate();
			return true;
		}
		return false;
	}
	
	public CtrlRichTextBox registerScrollHandler(ScrollHandler handler) {
		onScroll = handler;
		return this;
	}
	

}
