package velnerel.lib;

/**
 * A button embedded in a rich text box for a menu tag (&m&, &M&, &a&, &A&, &P&) or a link tag
 * (&"url"&title). The box places and paints it in its text with OnEmbededDraw; it takes taps
 * while that left some of it in view. A link with no handler of its own opens strURL.
 */
public class CtrlURLButton extends CtrlButton {
	public String strURL;

	public CtrlURLButton() {
		rgbBase = 0x292E32;
		registerClickHandler(new ClickHandler() {
			@Override
			public boolean onClick(CtrlBase ctrl) {
				if (strURL == null) return false;
				GameView.goURL(strURL);
				return true;
			}
		});
	}

	@Override
	public boolean OnEmbededDraw(Graphics g, float px, float py) {
		return bVisible = super.OnEmbededDraw(g, px, py);
	}
}
