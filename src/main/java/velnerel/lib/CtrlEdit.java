/*
 * A text-input control drawn on the game canvas, backed by one hidden Android EditText
 * (FakeEditText) that lives in a static MSWidgetLayout shared by every instance. A tap, handled by
 * pointerPressed and then pointerReleased, calls beginEdit(mx, my). That method maps the tap to a
 * character index, makes this control the static curEdit and moves the layout over it. It then
 * either activates the layout or shows it again, and OnCreated or setVisibility(VISIBLE) calls
 * beginEdit() to configure the EditText and request the soft keyboard. While bActivated is set,
 * FakeEditText copies its text and selection into strTitle and posCursor, and OnPaint draws them
 * itself with wrapping, ruled lines and a blinking cursor. Done or Back ends the edit.
 */
package velnerel.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CtrlEdit extends CtrlBase
{
    /**
     * Horizontal padding in pixels, used for the EditText padding, the hint and text x offset, and
     * the extra height given to the layout margins.
     */
    static final int H_Margin		= 12;

	/**
	 * Keyboard kinds stored in nKeyboardType by resultReceiver and compared in
	 * onSwitchingKeyboard.
	 */
	static final int KBD_SOFT		= 0;
	static final int KBD_HARD		= 1;
	static final int KBD_MY			= 2;	public int nKeyboardType = KBD_SOFT;



	/**
	 * Created once by the first createWidget and shared by all controls; its instance field holds
	 * the FakeEditText once the view exists and is null before that.
	 */
	protected static MSWidgetLayout keyboard;
	/**
	 * The control that currently owns the shared EditText; every FakeEditText callback routes its
	 * work here.
	 */
	protected static CtrlEdit curEdit;



    @Override public void finalize()
    {
        // Only the owning control hides the keyboard, so collecting an idle control leaves another
        // control's edit alone.
        if (curEdit == this)
        {
            removeVirtualKeyboard();
        }
        super.finalize();
    }



    /**
     * Hides the IME using the EditText's window token when the view exists, then deactivates the
     * layout whether or not the view exists.
     */
    public void removeVirtualKeyboard()
    {
       InputMethodManager mgr = (InputMethodManager)GameView.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
       if (mgr != null)
       {
            FakeEditText kbd_tmp = (FakeEditText) keyboard.instance;
            if (kbd_tmp != null)
				mgr.hideSoftInputFromWindow(kbd_tmp.getWindowToken(), 0);
       }
       keyboard.deactivate();
    }



	public void beginEdit()
	{
		FakeEditText kbd_tmp = (FakeEditText) keyboard.instance;
		// Cleared before setText below, so the onTextChanged that setText fires does not copy text
		// back into strTitle while the EditText is being reconfigured.
		bActivated = false;

		// Dividing by GameView.rX converts the game-unit font size into screen pixels.
		kbd_tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, defkey.FONT_SIZE / GameView.rX);

		float linespace = (defkey.FONT_SIZE + 3.0f) / GameView.rX;
		// Line-spacing multiplier chosen so each EditText line matches the canvas line height
		// scaled by rY.
		float fSpacing = GameView.FNT_HEIGHT / GameView.rY / linespace;
		kbd_tmp.setLineSpacing(3f, fSpacing);

		int PADDING_X = H_Margin;
		int PADDING_T = (int)(8.0f / GameView.rY);
		int PADDING_B = 3;
		kbd_tmp.setPadding(PADDING_X, PADDING_T, PADDING_X, PADDING_B);

		kbd_tmp.setGravity(0);
		kbd_tmp.setHorizontallyScrolling(false);

		kbd_tmp.setInputType(nInputType | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// The EditText is shared, so without a limit the filter array is emptied to drop filters
		// left over from a previous owner.
		if(nMaxLength > 0) {
			kbd_tmp.setFilters(new InputFilter[] { new InputFilter.LengthFilter(nMaxLength), NoDoubleEnter });
		} else {
			kbd_tmp.setFilters(new InputFilter[] { });
		}
		kbd_tmp.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		kbd_tmp.setSingleLine(false);

		kbd_tmp.setText(strTitle);
		// setSelection throws when posCursor lies beyond the text set just above, for example when
		// strTitle is shorter than a stored cursor, so the cursor falls back to 0.
		try
		{
			kbd_tmp.setSelection(posCursor);
		}
		catch(IndexOutOfBoundsException e)
		{
			posCursor = 0;
			kbd_tmp.setSelection(posCursor);
		}
		kbd_tmp.requestFocus();
		InputMethodManager mgr = (InputMethodManager)GameView.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr != null)
		{
			// bActivated is switched on later, inside resultReceiver, once the IME reports back.
			mgr.showSoftInput(kbd_tmp, InputMethodManager.SHOW_IMPLICIT, resultReceiver);
		}
		invalidate();
	}



	/** Blocks entering a newline right after another newline. */
	InputFilter NoDoubleEnter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Returns "" to reject an insertion that starts with a newline right after an existing
			// newline, and null to keep the input as typed. Example: dest "ab\n" with dstart 3 and
			// source "\n" is rejected.
			if(dstart > 0 && dest.length() > 0 && dest.charAt(dstart-1) == '\n')
			{
				if(end > 0 && source.charAt(start) =='\n')
					return "";
			}
			return null;
		}
	};



	/** For CJK limit length counter */
	InputFilter LimitLengthEnter = new InputFilter() {
		// Counts ASCII characters as 1 and all others as 2, covering dest before dend plus the
		// inserted source. The whole insertion is rejected when the total exceeds nMaxLength.
		// Example: with nMaxLength 5, "abc" plus one CJK character gives 5 and is kept, but a
		// second CJK character would give 7 and is rejected.
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			int nLen = 0, i;
			for ( i = 0; i < dend; i++) {
				char ch = dest.charAt(i);
				if(ch < 0x80) nLen++;
				else nLen+=2;
			}
			for ( i = start; i < end; i++) {
				char ch = source.charAt(i);
				if(ch < 0x80) nLen++;
				else nLen+=2;
			}

			if(nLen > nMaxLength)
				return "";
			return null;
		}
	};



	/**
	 * str is null when the trimmed input was blank. Returning false keeps str in strTitle; an
	 * override that returns true makes onEditorAction clear strTitle and posCursor.
	 */
	public boolean onEditDone(String str)
	{
		strTitle = str;
		keyboard.deactivate();
		invalidate();
		return false;
	}



	@Override public String toString() {
		return strTitle;
	}

	/** Hint text shown while the textbox is empty. */
	public String strHint = "";

	/** The maximum length of the text. */
	public int nMaxLength = -1;



	/** Font size of the text. */
    public int nFntSize = defkey.FONT_SIZE;



	/** The input type of the textbox. */
    public int nInputType = InputType.TYPE_CLASS_TEXT;



	/** No ENTER support */
	public boolean bNoEnter = true;



    public boolean bShadow = true;



	/** Activate the textbox for reading characters. */
	public boolean bActivated = false;



	/** The position of cursor */
	public int posCursor = 0;



	public void setFontSize(int nSize)
	{
		nFntSize = nSize;
	}



	ResultReceiver resultReceiver = new ResultReceiver(null) {
		protected void onReceiveResult(int nResultCode, Bundle resultData)
		{
			InputMethodManager mgr = (InputMethodManager)GameView.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			// When the IME is fullscreen, or no manager is available, the control stays inactive
			// and is marked as using a hardware keyboard.
			if (mgr != null && !mgr.isFullscreenMode())
			{
				nKeyboardType = KBD_SOFT;
				bActivated = true;
				invalidate();
			}
			else
			{
			    bActivated = false;
			    nKeyboardType = KBD_HARD;
			}
			super.onReceiveResult(nResultCode, resultData);
		}
	};



    public CtrlEdit(String szTitle, int nMaxLen)
    {
        strTitle = szTitle;
        nMaxLength = nMaxLen;
        createWidget();
    }



    public CtrlEdit(String szTitle, int nMaxLen, int nIType)
    {
        strTitle = szTitle;
        nMaxLength = nMaxLen;
        nInputType = nIType;
		// Masks the variation bits, so TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD gives true;
		// the two-argument constructor keeps bPassword false.
		bPassword = (nInputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
        createWidget();
    }



	public int nLineHeight;
	/**
	 * Every construction makes the new control curEdit, but the layout is built only once. It
	 * wraps its content when the device has no hardware keys and is 1 by 1 otherwise. OnCreated
	 * puts the cursor at the end of the text and runs beginEdit for whichever control is current
	 * when the view appears.
	 */
	private void createWidget()
	{
		strHint = "";
		// Initial value only; OnPaint recomputes it from the active font size.
		nLineHeight = GameView.mGameCanvas.FNT_HEIGHT + 3;

		curEdit = this;
		if (keyboard == null)
		{
			boolean bNoHWKeyboard = GameView.mContext.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS;
			if(bNoHWKeyboard)
			{	// No hardware keyboard: let the edit box size itself.
				keyboard = new MSWidgetLayout(FakeEditText.class, 0, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			else {
				keyboard = new MSWidgetLayout(FakeEditText.class, 0, 0, 1, 1);
			}
			keyboard.registerEventHandler(
					new MSWidgetLayout.EventHandler()
					{
						public void OnCreated(View V)
						{
							if (curEdit != null)
							{
								if (curEdit.strTitle != null)
									curEdit.posCursor = curEdit.strTitle.length();
								curEdit.beginEdit();
							}
						}
					});
		}
	}



	/** EditText for real editable but silent use. */
	static class FakeEditText extends EditText
	{
		@Override
		public void setVisibility(int visibility)
		{
			super.setVisibility(visibility);

			// Showing the existing view again re-runs beginEdit for the new owner without
			// recreating it; hiding it ends activation.
			if(visibility == View.VISIBLE && curEdit != null)
				curEdit.beginEdit();

			if(visibility == View.GONE && curEdit != null)
				curEdit.bActivated = false;
		}

		@Override
		public boolean onKeyDown (int keyCode, KeyEvent event)
		{
			if (curEdit != null)
			{
				curEdit.invalidate();
				// Enter acts as Done when bNoEnter is set, which is the default, instead of
				// inserting a newline.
				if (keyCode == KeyEvent.KEYCODE_ENTER && curEdit.bNoEnter)
				{
					this.onEditorAction(EditorInfo.IME_ACTION_DONE);
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		}


		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event)
		{
			if (curEdit != null)
			{
				curEdit.invalidate();
			}
			// Back ends editing without calling onEditDone, so strTitle keeps whatever
			// onTextChanged last copied.
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				// Close the software keyboard
				curEdit.bActivated = false;
				curEdit.invalidate();
				keyboard.deactivate();
			}
			return super.onKeyPreIme(keyCode, event);
		}


		@Override
		public void draw(Canvas canvas)
		{
			// super.draw is never called, so the EditText paints nothing. Each frame only pulls
			// its text and selection into the control, which lets the canvas cursor follow IME
			// cursor moves.
			if (curEdit != null && curEdit.bActivated)
			{
				String strTemp = this.getText().toString();
				if(strTemp.length() == 0) strTemp = "";
				curEdit.posCursor = this.getSelectionStart();
				curEdit.strTitle = strTemp;
			}
		}

		@Override
		protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
		{
			// Guarded by bActivated so the setText inside beginEdit cannot overwrite strTitle.
			if (curEdit != null && curEdit.bActivated)
			{
				if (text == null)
					curEdit.strTitle = null;
				else
					curEdit.strTitle = text.toString();
				curEdit.invalidate();
			}
			super.onTextChanged(text, start, lengthBefore, lengthAfter);
		}


		@Override
		public void onEditorAction(int actionCode)
		{
			if (actionCode == EditorInfo.IME_ACTION_DONE)
			{
				// Trimmed text goes to onEditDone, with null standing for blank input.
				String str = this.getText().toString().trim();
				if (str.length() == 0)
					str = null;

				if (curEdit.onEditDone(str))
				{
					curEdit.strTitle = null;
					curEdit.posCursor = 0;
				}
				curEdit.bActivated = false;
				keyboard.deactivate();
			}
			super.onEditorAction(actionCode);
		}



		public FakeEditText(Context context)
		{
			super(context);
		}
	}; // class



	protected boolean bPassword = false;
    @Override
    public void OnPaint(Graphics g)
    {
		// The Graphics font state is saved here and restored at the end, so other controls painted
		// later are unaffected.
		float bak_fontsize = g.getFontSize();
		int bak_frontcolor = g.getFontFgColor();
		int bak_backcolor = g.getFontBgColor();

		g.setFontSize(nFntSize);
		nLineHeight = g.FNT_HEIGHT + 3;
		// Cached so getCharPixelLength, which is used by getHotItem on a tap, measures with the
		// paint of the last frame.
		fp = g.fnt_paint;

		int nLen = 0;
		if (strTitle != null)
			nLen = strTitle.length();

		// Centres the whole lines vertically. Example: height 50 and nLineHeight 16 give 3 lines
		// (48), leaving 2; half of that is 1, plus 2 gives py = 3.
		int py = (int)((height - ((int)(height / nLineHeight) * nLineHeight)) / 2.0f) + 2;

		_rc.set(0, 0, width, height);

		int nBorderColor = 0xa0ff;
		g.default_paint.setColor(0xffffffff);
		if (curEdit == this && bActivated)
		{	// if edit is activated
			g.drawRoundRect(_rc, 5, 5, g.default_paint);
			// The border switches to a second colour once the text reaches nMaxLength.
			g.drawFocusedBox(0, 0, width, height,  nMaxLength > 0 && nLen >= nMaxLength ? 0xa00000 : nBorderColor);
		}
		else
		{	// Not activating
			g.fillTitleRect(0, 0, width, height, 0xffffff);
		}

		// The hint shows only when the text is empty and the control is not being edited; an empty
		// active box goes through drawBoxedMsg so the cursor still appears.
		if (nLen <= 0 && (curEdit != this || !bActivated))
		{	// Draw hint message
			g.setFontColor(0xffffff, -4);
			g.drawString(strHint, H_Margin, py, 20);
			g.setFontBgColor(-1);
		}
		else
		{	// Draw the TITLE string.
			g.setFontColor(0, -1);
			drawBoxedMsg(g, strTitle, H_Margin, py, (int)width - H_Margin*2, (int)height - 8);

		}
		if (bak_fontsize != nFntSize) g.setFontSize(bak_fontsize);
		g.setFontColor(bak_frontcolor, bak_backcolor);
		// Requesting a repaint on every paint keeps frames coming so the cursor can blink.
		invalidate();
    }



	Paint fp;
	RectF _rc = new RectF();
	RectF _rcView = new RectF();
	char []_szChar = new char[1];

	private DashPathEffect _pe = new DashPathEffect(new float[] {3, 3}, 2);

	/** Draw boxed message. */
	int drawBoxedMsg(Graphics g, String szMsg, int x, int y, int nWidth, int nHeight)
	{
		float mw;
		int sy;

		_rcView.set(x, y, x + nWidth, y + nHeight);

		int h = nLineHeight;

		float cx = g.getCharPixelLength('*');

		// Uses the control height rather than nHeight, drawing cnt - 1 separators between the
		// lines.
		int cnt = (int)(height/h) ;

		g.setColor(0xa0a0a0);
		for(int i = 1; i < cnt; i++)
		{
			g.line_paint.setPathEffect(_pe);
			g.drawLine(_rcView.left,y+i*h-1, _rcView.right,  y+i*h-1);
			g.line_paint.setPathEffect(null);
		}

		mw = 0.0f; sy = 0;
		g.setColor(0);

		int i = 0;
		if(szMsg != null)
		for( ; i < szMsg.length(); i++)
		{
			char ch = szMsg.charAt(i);
			// In password mode every character takes the width of '*', so the layout matches the
			// masked glyphs.
			float chlen = bPassword ? cx : g.getCharPixelLength(ch);

			// The break is applied before the cursor check, so a cursor sitting on a newline index
			// is drawn at the start of the following line.
			if((mw + chlen) > nWidth || ch == '\n')
			{
				mw = 0.0f;
				sy += h;
			}
			if(bPassword) ch = '*';

			if(posCursor == i)
				drawCursor(g, _rcView.left+mw, y+sy);

			if(ch == '\n') continue;
			g.drawChar(ch, _rcView.left+mw, y+sy, 20);
			mw += chlen;
		}

		// Covers a cursor after the last character, and a null text where i stays 0.
		if(posCursor >= i)
			drawCursor(g, _rcView.left+mw, y+sy);

		return Math.max(sy, h);
	}



	/** Draw cursor when drawing */
	void drawCursor(Graphics g, float x, float y)
	{
		// Only the active owner draws a cursor; invalidate requests the next frame for the blink.
		if (curEdit != this  || !bActivated)	return;
		this.invalidate();


		long t = mGameView.tLastTime;
		// Blink: hidden every other 500 ms
		if(t/500 % 2 == 1) return;

		int h = g.FNT_HEIGHT ;
		g.setColor(0);
		g.line_paint.setStrokeWidth(2);
		g.drawLine(x, y, x, y + h -1 );
		g.line_paint.setStrokeWidth(1);
	}



	/** Get the character index at the given point. */
	int getHotItem(float x, float y)
	{
		boolean bPass = (nInputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
		if(strTitle == null || strTitle.length() == 0)
			return 0;

		float mw, sy = _rcView.top;
		int h = nLineHeight;

		float cx = getCharPixelLength('*');


		float chlen;
		mw = 0.0f;
		for(int i  = 0; i < strTitle.length(); i++)
		{
			char ch = strTitle.charAt(i);

			chlen = bPass ? cx : getCharPixelLength(ch);

			if (x >= mw && x < mw + chlen && y >= sy && y < sy + h)
                return i;

			if (mw > _rcView.width() || ch == '\n')
			{
				if (y >= sy && y < sy + h)
					return i;
				mw = 0.0f;
				sy += h;
			}
			if(ch == '\n')
				continue;

			mw += chlen;
		}
		return strTitle.length();
	}



	/** Get the character pixel length of a character */
	public float getCharPixelLength(char ch)
	{
		// Reuses a one-character buffer; returns 0 until OnPaint has supplied a paint.
		_szChar[0] = ch;
		if (fp != null)
			return fp.measureText(_szChar, 0, 1);
		return 0;
	}



	/** Switch the keyboards if necessary */
	public void onSwitchingKeyboard(CtrlEdit cur)
	{
		// The keyboard is torn down only when the outgoing and incoming controls use different
		// keyboard kinds.
		if (nKeyboardType != cur.nKeyboardType)
		{
			removeVirtualKeyboard();
		}
	}



    public void beginEdit(int mx, int my)
    {
		// Null until the layout has created its view; the branch below relies on that.
		FakeEditText kbd_tmp = (FakeEditText) keyboard.instance;
        posCursor = getHotItem(mx, my);
        nSelect = -1;

		if (curEdit != null && curEdit != this)
		{
			curEdit.onSwitchingKeyboard(this);
		}
		curEdit = this;

		// The layout is placed over the control, H_Margin taller than it.
		keyboard.setMargins(getScreenX(x), getScreenY(y), width, height + H_Margin);

		// Call activate to call back onCreated() to beginEdit().
		if (kbd_tmp == null)
			keyboard.activate();
		else
		{
			// With no view yet, activate triggers OnCreated, which moves posCursor to the end of
			// the text. An existing view is shown again instead, and setVisibility then calls
			// beginEdit() with the tapped cursor.
			kbd_tmp.forceLayout();
			keyboard.setVisibility(View.VISIBLE);
		}

	}



	/** Indicate that pointer event is inside the clickable area */
	private boolean bClickable = false;



    @Override
    protected boolean pointerPressed(int mx, int my)
    {
        if (inRect(mx, my))
        {
			bClickable = true;

			// Only non-transparent controls take the dragging anchor on press.
			if (!bTransparent)
	            GameView.setDraggingAnchor(this);
            return true;
        }
		return false;
	}



    @Override
    protected boolean pointerDragged(int mx, int my)
    {
		if (bTransparent && bClickable)
		{
            // A transparent control loses its pending click once real dragging starts.
            bClickable = !isActualDragging();
		}
		return bClickable;
	}



    @Override
    protected boolean pointerReleased(int mx, int my)
    {
        if (GameView.IsDragging(this))
        	GameView.setDraggingAnchor(null);

        // Editing starts only if both the press and the release were inside the control.
        if (inRect(mx, my) && bClickable)
        {
			invalidate();
			beginEdit(mx, my);

            return true;

        }
        return false;
    }

};
