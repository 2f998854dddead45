package velnerel.lib;

import android.os.Bundle;

/**
 * A check box with its title. A tap offers the other state to onStateChanged, which keeps it by
 * returning true. In a form it sends "1" or "0"; with ensureCheck an unchecked box sends nothing,
 * so a link that needs it is refused.
 */
public class CtrlCheckButton extends CtrlButton {
	boolean bChecked;
	boolean bReported;	// the state isChecked(Bundle) last reported
	boolean bEnsure;

	public CtrlCheckButton(String strTitle, boolean bChecked) {
		this.strTitle = strTitle;
		this.bChecked = bReported = bChecked;
	}

	public CtrlCheckButton ensureCheck(boolean bEnsure) {
		this.bEnsure = bEnsure;
		return this;
	}

	/** 4 puts the box at the left, 8 the title at the right, anything else centres them. */
	public CtrlCheckButton setAlign(int nAlign) {
		this.nAlign = nAlign;
		invalidate();
		return this;
	}

	public void setChecked(boolean bChecked) {
		this.bChecked = bChecked;
		invalidate();
	}

	/** The state; b's "modified" becomes true when it changed since the last call. */
	public boolean isChecked(Bundle b) {
		if (bChecked != bReported) {
			bReported = bChecked;
			b.putBoolean("modified", true);
		}
		return bChecked;
	}

	/** Called with the state a tap asks for; it is kept when this returns true. */
	public boolean onStateChanged(boolean bCheck) {
		return true;
	}

	@Override
	public String toString() {
		return bChecked ? "1" : bEnsure ? "" : "0";
	}

	@Override
	public boolean pointerReleased(int x, int y) {
		if (bPushed && inRect(x, y) && onStateChanged(!bChecked))
			setChecked(!bChecked);
		return super.pointerReleased(x, y);
	}

	@Override
	public void OnPaint(Graphics g) {
		float fs = g.getFontSize();
		g.setFontSize(defkey.FONT_SIZE);
		float box = Math.min(height - 4, defkey.FONT_SIZE + 4);
		float tw = strTitle == null ? 0 : g.getStringPixelLength(strTitle) + 8;
		float bx;
		if ((nAlign & 4) == 4) bx = 2;
		else if ((nAlign & 8) == 8) bx = width - box - tw - 2;
		else bx = (width - box - tw) / 2;
		float by = (height - box) / 2;
		g.setColor(bChecked ? 0x2ABA60 : 0x292E32);
		g.fillRoundRect(bx, by, box, box, 3, 3);
		g.setColor(bPushed ? rgbFocus : 0xa0a0a0);
		g.drawRoundRect(bx, by, box, box);
		if (bChecked) {
			g.setColor(0xffffff);
			g.line_paint.setStrokeWidth(3);
			g.drawLine(bx + box * .2f, by + box * .5f, bx + box * .42f, by + box * .75f);
			g.drawLine(bx + box * .42f, by + box * .75f, bx + box * .8f, by + box * .25f);
			g.line_paint.setStrokeWidth(g.defStroke);
		}
		if (strTitle != null) {
			g.saveFontColor();
			g.setFontColor(bDisabled ? 0x808080 : 0xffffff, -7);
			g.drawString(strTitle, bx + box + 8, height / 2, 6);
			g.restoreFontColor();
		}
		g.setFontSize(fs);
	}
}
