/*
 * A touch button control that paints itself in one of several looks and reports presses, clicks
 * and long clicks to the handlers registered through its fluent register methods. The pointer
 * methods set or clear bPushed and call invalidate, and OnPaint reads bPushed and bDisabled to
 * choose colors. The look is chosen by fSubStyle first, then by whether a Drawable, an Image or a
 * title is present. The setBounds override keeps the Drawable's bounds in step with the control's
 * size.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
Button control.
*/
public class CtrlButton extends CtrlBase {
  /**
   * DECO, FLAT and SEETHROUGH are matched exactly by the switches in OnPaint, while FULLDECO and
   * SEETHROUGH are tested as bits in drawButton, so a combined value such as 4|8=12 skips both
   * early returns and reaches drawButton with both bits set.
   */
  public static final int BUTTON_DEFAULT = 0;
  public static final int BUTTON_FLAT = 1;
  public static final int BUTTON_DECO = 2;
  public static final int BUTTON_FULLDECO = 4;
  public static final int BUTTON_SEETHROUGH = 8;

  public int rgbFocus = 0xff942b;
  /**
   * Holds Integer.MIN_VALUE until setKey assigns a key.
   */
  public int nDefaultKey = Integer.MIN_VALUE;
  /**
   * Only the FX layout in OnPaint reads this: bit 4 aligns left, bit 8 aligns right, otherwise the
   * title is centered; the default 3 has neither bit, so it centers.
   */
  public int nAlign = 3;
  protected ClickHandler onClickListener;
  protected ClickHandler onLongClickListener;
  protected PressHandler onPressListener;

  /**
   * Set when a press lands inside the bounds and cleared on release or by a handled long click;
   * OnPaint uses it for the pushed colors.
   */
  protected boolean bPushed = false;
  protected boolean bCircle = false;
  /**
   * ARGB filter color for the Drawable in the SEETHROUGH style when the button is neither disabled
   * nor pushed; opaque white by default.
   */
  int rgbaDrawable = 0xffffffff;
  protected Image imgSrc;
  protected Drawable drSrc;
  int rgbFlow1;
  int rgbFlow2;
  int[] st = new int[3];

  public interface ClickHandler {
    boolean onClick(CtrlBase ctrl);
  }
  public interface PressHandler {
    boolean onPress(CtrlBase ctrl, boolean on);
  }
  public CtrlButton() {
  }
  /**
   * Create Circle Control
   * @param x
   * @param y
   * @param radius
   */
  public CtrlButton(int x, int y, int radius) {
	  // Bounding square centered on (x, y), e.g. x=100, y=50, radius=20 gives left 80, top 30,
	  // size 40x40.
	  setBounds(x - radius, y - radius, radius * 2, radius * 2);
	  strTitle = null;
	  bCircle = true;
  }
  /**
   * Create Empty Control
   * @param x
   * @param y
   * @param width
   * @param height
   */
  public CtrlButton(int x, int y, int width, int height) {
    setBounds(x, y, width, height);
    strTitle = null;
  }
  /**
   * Create Text Button
   * @param x
   * @param y
   * @param title
   * @param width
   */
  public CtrlButton(int x, int y, String title, int width) {
    // Text buttons default to a height of 30.
    createButton(x, y, title, width, 30);
  }
  /**
   * Create Text Button
   */
  public CtrlButton(int x, int y, String title, int width, int fixed_height) {
    createButton(x, y, title, width, fixed_height);
  }
  /**
   * Create Image Button
   * @param x
   * @param y
   * @param imgSrc
   */
  public CtrlButton(int x, int y, Image imgSrc) {
    this.imgSrc = imgSrc;
    // With a null image no bounds are set here.
    if (imgSrc!=null)
      setBounds(x, y, (int)imgSrc.getWidth(), (int)imgSrc.getHeight());
    rgbFlow1 = 0x200000;
    rgbFlow2 = 0x00ffff00;
    fSubStyle = BUTTON_DEFAULT;
    fStyle = Integer.MIN_VALUE;
  }
  /**
   * @param x                X position
   * @param y                Y position
   * @param imgSrc           Button background image.
   * @param rgbFlow1
   * @param rgbFlow2
   */
  public CtrlButton(int x, int y, Image imgSrc, int rgbFlow1, int rgbFlow2) {
    this.imgSrc = imgSrc;
    if (imgSrc!=null)
      setBounds(x, y, (int)imgSrc.getWidth(), (int)imgSrc.getHeight());
    this.rgbFlow1 = rgbFlow1;
    this.rgbFlow2 = rgbFlow2;
    fSubStyle = BUTTON_DEFAULT;
    fStyle = Integer.MIN_VALUE;
  }
  /**
   * @param drSrc 			Button Drawable Object.
   * @param strTitle 	Button title, or null.
   * @param bTransparent Don't set focus to ever-draggable button.
   */
  public CtrlButton(Drawable drSrc, String strTitle, boolean bTransparent) {
	  // Drawable constructors set no bounds, so drSrc is sized only once setBounds or setDrawable
	  // runs.
	  this.drSrc = drSrc;
	  this.bTransparent = bTransparent;
	  this.strTitle = strTitle;
	  fSubStyle = BUTTON_DEFAULT;
	  fStyle = Integer.MIN_VALUE;
  }
  /**
   * @param drSrc 			Button Drawable Object.
   * @param bTransparent Don't set focus to ever-draggable button.
   */
  public CtrlButton(Drawable drSrc, boolean bTransparent) {
	  this.drSrc = drSrc;
	  this.bTransparent = bTransparent;
	  fSubStyle = BUTTON_DEFAULT;
	  fStyle = Integer.MIN_VALUE;
  }
  private void createButton(int x, int y, String strTitle, int width, int fixed_height) {
    // A width of 0 sizes the button to its title: the text's pixel length plus 16, e.g. 60 px of
    // text gives 76.
    int w = width!=0 ? width : (int)GameView.mGameCanvas.getStringPixelLength(strTitle) + 16;
    this.strTitle = strTitle;
    setBounds(x, y, w, fixed_height);
    rgbFlow1 = 0x0080ff;
    rgbFlow2 = 0;
  }
  /**
  @brief 버튼의 스타일을 변경.
  */
  public CtrlButton setButtonStyle(int subStyle) {
    fSubStyle = subStyle;
    return this;
  }
  /**
  @brief 버튼에 클릭 이벤트가 일어났을 때 호출될 함수 등록.
  */
  public CtrlButton registerClickHandler(ClickHandler listener) {
    onClickListener = listener;
    return this;
  }
  /**
  @brief 버튼이 롱클릭 됐을 때 호출될 함수 등록.
  */
  public CtrlButton registerLongClickHandler(ClickHandler listener) {
    onLongClickListener = listener;
    return this;
  }
  /**
  @brief 버튼이 클릭되었을 때와 계속 눌리는 중에 호출될 함수 등록.
  */
  public CtrlButton registerPressHandler(PressHandler listener) {
    onPressListener = listener;
    return this;
  }
  /**
  @brief Drawable에 적용할 색상 지정.
  */
  public CtrlButton setDrawableColor(int rgba) {
    rgbaDrawable = rgba;
    return this;
  }
  public void setKey(int nDefaultKey) {
    this.nDefaultKey = nDefaultKey;
  }
  public void drawButton(Graphics g, String strTitle, float x, float y, float width, float height, boolean bPush, boolean bDisabled) {
    g.save();
    if((fSubStyle&BUTTON_FULLDECO)==BUTTON_FULLDECO) {
      // Pushed FULLDECO buttons shift 3 px right and down and shrink the shadow from 6 to 0, which
      // looks like a pressed-in key.
      float gone = bPush? 6.0f : 0f;
      x += gone/2;
      y += gone/2;
      if((fSubStyle&BUTTON_SEETHROUGH)!=BUTTON_SEETHROUGH) {
        png.prepareImages("imgCommon", 35).forceSize(width, height);
        g.drawShadow(png.prepareImages("imgCommon", 35), x, y, 6-gone, 20);
      }
      g.setFontColor(0, -1);
    } else {
      if((fSubStyle&BUTTON_SEETHROUGH)!=BUTTON_SEETHROUGH) {
        g.setColor(bPush? 0x007f00 : 0x000000);
        g.fillRect(x, y, width, height);
      }
      g.setColor(bPush? 0x00ff00 : 0xa0a0a0);
      g.drawRect(x+2, y+2, width-4, height-4);
      g.setFontColor(bPush? 0x00ff00 : 0xffffff, -7);
    }
    if(strTitle!=null) {
      float h = height;
      g.setFontSize(defkey.FONT_SIZE);
      int scanpos = strTitle.indexOf('\n');
      // A single line is drawn at the center with anchor 3; a multi-line title takes the branch
      // below.
      if(scanpos<0) g.drawString(strTitle, x+width/2, y+h/2, 3);
      else {
        // h starts at the vertical center; nLine ends as the newline count plus one, e.g. "A\nB"
        // gives 2, and h is then raised by half the block height so the lines center as a group.
        h = y + h/2;
        int nLine = 1;
        int pos = 0;
        while(scanpos>=0) {
          scanpos = strTitle.indexOf('\n', scanpos+1);
          nLine++;
        }
        h -= nLine * g.FNT_HEIGHT/2;
        // scanpos is -1 on entry, so the search restarts from index 0; each pass draws the text up
        // to the next newline, or the rest of the string when none is left.
        do {
          scanpos = strTitle.indexOf('\n', scanpos+1);
          if(scanpos==-1) g.drawString(strTitle.substring(pos), width/2+x, h, 17);
          else g.drawString(strTitle.substring(pos, scanpos), width/2+x, h, 17);
          pos = scanpos+1;
          h += g.FNT_HEIGHT;
        } while(scanpos>=0);
      }
    }
    // Pairs with the save at the top, undoing the FULLDECO offset and any state changes.
    g.restore();
  }
  /**
  @brief 버튼의 크기에 따라 drawable 영역을 설정한다.
  */
  void setDrawableSize() {
    if (drSrc != null) {
      // Wide buttons (width over twice the height) get a FONT_SIZE-square icon at the left edge,
      // vertically centered and offset by the control's own x and y; e.g. height 40 with a font
      // size of 20 gives a gap of 10.
      if (width > height*2) {
        // FX 버튼
        float iconSize = defkey.FONT_SIZE;
        float gap = (height-iconSize)/2f;
        drSrc.setBounds((int)(x+0), (int)(y+gap), (int)(x+0+iconSize), (int)(y+gap+iconSize));
      } else {
        int h = (int)height;
        // Other buttons stretch the Drawable over the whole control, leaving 10 px at the bottom
        // for a title.
        if (strTitle != null)
          h -= 10;
        drSrc.setBounds(0, 0, (int)width, h);
      }
    }
  }
  public void setDrawable(Drawable dr) {
    drSrc = dr;
    setDrawableSize();
    invalidate();
  }
  @Override
  public CtrlBase setBounds(float x, float y, float w, float h) {
    // The super call must come first so that setDrawableSize reads the new width and height.
    super.setBounds(x, y, w, h);
    setDrawableSize();
    return this;
  }
  @Override
  public void OnPaint(Graphics gc) {
    // Fires on every repaint while pushed; the branches below that call invalidate while pushed
    // keep repainting, which turns this into a continuous "still pressed" callback.
    if (bPushed && onPressListener != null)
      onPressListener.onPress(this, true);
    // DECO and FLAT return here, skipping the Drawable and Image paths and the outer font color
    // save.
    switch (fSubStyle) {
    case BUTTON_DECO:
      CtrlMenu.drawFlatButton(gc, strTitle, 0, 0, width, height, rgbBase, bPushed);
      return;
    case BUTTON_FLAT:
      gc.setColor(bPushed? 0 : rgbBase);
      // Flat body leaves a 2 px bottom strip, which is then filled with color 0.
      gc.fillRect(0,0,width,height-2);
      gc.setColor(0);
      gc.fillRect(0,height-2,width,2);
      gc.saveFontColor();
      gc.setFontColor(0xffffff, -1);
      gc.drawString(strTitle, width/2, height/2, 3);
      gc.restoreFontColor();
      return;
    }
    // Saved here and restored at the end of this method, so the font colors set below do not leak
    // into other controls.
    gc.saveFontColor();
    if (drSrc != null) {
      switch (fSubStyle) {
      case BUTTON_SEETHROUGH: {
	    if (imgRender != null)
		    gc.clearA(0);
        if (bDisabled)
          drSrc.setColorFilter(0xff202020, PorterDuff.Mode.SRC_ATOP);
        else if (bPushed) {
          // A pushed see-through button tints green and requests another repaint, so the press
          // callback above keeps firing.
          drSrc.setColorFilter(0xff00ff00, PorterDuff.Mode.SRC_ATOP);
          invalidate();
        } else
          drSrc.setColorFilter(rgbaDrawable, PorterDuff.Mode.SRC_ATOP);
        drSrc.setAlpha(255);
      } break;
      default: {
        // In the default style a disabled button gets a translucent gray filter on a light fill;
        // otherwise the filter is cleared and the fill is dark, or 0 when pushed.
        if (bDisabled) {
          drSrc.setColorFilter(0x40808080, PorterDuff.Mode.SRC_ATOP);
          gc.setColor(0xc0c0c0);
        } else {
          drSrc.clearColorFilter();
          gc.setColor(bPushed ? 0 : 0x292e32);
        }
        gc.fillRoundRect(0, 0, width, height, 3, 3);
      } break;
      }
      if (strTitle == null) {
        drSrc.draw(gc);
      } else {
        float fontSize = gc.getFontSize();
        if (width > height*2) {
          // FX 버튼
          if (bDisabled)
            gc.setFontColor(0xc0c0c0, -3);
          else {
	        if(fSubStyle == BUTTON_SEETHROUGH)
		        gc.setFontColor(bPushed ? 0x00FF00 : 0xFFFFFF, -7);
	        else
            gc.setFontColor(0xffffff, -1);
          }
          gc.setFontSize(defkey.FONT_SIZE);
          // tw is the text width plus 1.318 font sizes of room for the icon and gap; e.g. width
          // 200 and tw 120 center the group at x=40, with the text starting 1.318 font sizes
          // further right.
          float tw = gc.getStringPixelLength(strTitle) + defkey.FONT_SIZE*1.318f;
          float x = 0;
          if ((nAlign&4) == 4)
            x = 0;
          else if ((nAlign&8) == 8)
            x = width-tw;
          else
            x = (width-tw)/2f;
          gc.drawString(strTitle, x+defkey.FONT_SIZE*1.318f, height/2f, 6);
          float gap = (height-defkey.FONT_SIZE)/2f;
          // This replaces the bounds from setDrawableSize with coordinates relative to the
          // control's origin, since painting here is local.
          drSrc.setBounds((int)(x), (int)(gap),
                          (int)(x+defkey.FONT_SIZE), (int)(gap+defkey.FONT_SIZE));
          drSrc.draw(gc);
        } else {
          // ToolBar 버튼 (Title과 아이콘이 따로 출력된다.
          drSrc.draw(gc);
          gc.setFontSize(10f);
          if (bDisabled)
            gc.setFontColor(0x808080, -3);
          else
            gc.setFontColor(0xffffff, -1);
          // The toolbar layout keeps the bounds from setDrawableSize (height less 10) and draws a
          // 10-point title anchored at the bottom center (anchor 33).
          gc.drawString(strTitle, width/2f, height-2f, 33);
        }
        // Restores the size read before the FX or toolbar branch changed it.
        gc.setFontSize(fontSize);
      }
    } else {
      if (strTitle == null) {
        if (imgSrc != null) {
          gc.drawImage(imgSrc, width/2, height/2, 3);
          if (bPushed)
            drawAura(gc, imgSrc, width/2 - imgSrc.getWidth()/2, height/2 - imgSrc.getHeight()/2);
        } else {
          if (bPushed) {
            if(bCircle) {
              // The radial gradient goes from opaque white at the center to transparent at radius
              // width/2; the shader is cleared right after so later fills on default_paint stay
              // solid.
              gc.default_paint.setShader(new RadialGradient(width/2, height/2, width/2, 0xffffffff, 0x00ffffff, Shader.TileMode.CLAMP));
              gc.fillArc(width/2, height/2, width/2);
              gc.default_paint.setShader(null);
            } else {
              gc.setAlpha(128);
              gc.setColor(0xff942b);
              gc.fillRoundRect(0, 0, width, height, 5, 5);
              gc.setAlpha(255);
            }
            // Repainting while pushed keeps the glow and the press callback going until release.
            invalidate();
          }
        }
      } else {
        if (imgSrc != null) {
          gc.drawImage(imgSrc, width/2, height/2, 3);
          if (bDisabled)
            gc.setFontColor(0x808080, -3);
          else
            gc.setFontColor(0xffffff, -1);
          gc.drawString(strTitle, width/2, height/2, 3);
          if (bPushed)
            drawAura(gc, imgSrc, width/2 - imgSrc.getWidth()/2, height/2 - imgSrc.getHeight()/2);
        } else {
	        // With no Drawable and no image, a titled button falls back to the drawn rectangle
	        // style.
	        drawButton(gc, strTitle, 0, 0, width, height, bPushed, bDisabled);
        }
      }
    }
    gc.restoreFontColor();
  }
  public void drawAura(Graphics gc, Image img, float x, float y) {
    // Draws the image's alpha mask, blurred, in translucent white over the image rect, then resets
    // the blur so later drawing is sharp.
    Bitmap ex = img.extractAlpha();
    float w = img.width;
    float h = img.height;
    gc.setBlurDrawFilter(3f);
    gc.default_paint.setColor(0x60ffffff);
    gc.drawBitmap(ex, null, new RectF(x, y, w+x, h+y), gc.default_paint);
    gc.resetBlurFilter();
  }

  @Override
  public boolean pointerPressed(int x, int y) {
    if (inRect(x, y)) {
      bPushed = true;
      invalidate();
      // A non-transparent button claims the drag anchor and consumes the event; a transparent one
      // returns false so other controls also see the press.
      if (!bTransparent) {
        GameView.setDraggingAnchor(this);
        return true;
      }
    }
    return false;
  }
  @Override
  public boolean pointerDragged(int x, int y) { // Drag 현상 보정처리
    boolean bWasPushed = bPushed;
    if (bTransparent) {
      // A transparent button drops its pushed state once a real drag is under way, so a scroll
      // gesture does not end in a click.
      if (bPushed) bPushed = !isActualDragging();
    }
    if (GameView.IsDragging(this)) {
      // While this button holds the anchor, pushed follows whether the pointer is still inside,
      // and a repaint is requested only when that changes.
      bPushed = inRect(x, y);
      if (onPressListener != null) onPressListener.onPress(this, bPushed);
      if (bWasPushed != bPushed)
        invalidate();
      if (bTransparent)
        return false;
      return true;
    } else {
      if (onPressListener != null) onPressListener.onPress(this, bPushed);
      if (bWasPushed != bPushed)
        invalidate();
    }
    return false;
  }
  @Override
  public boolean pointerReleased(int x, int y) {
    if (bPushed) {
      bPushed = false;
      // The anchor is released before the callbacks, and a click fires only when the release is
      // inside, so sliding out before lifting cancels the click.
      if (GameView.IsDragging(this)) GameView.setDraggingAnchor(null);
      if (onPressListener != null) onPressListener.onPress(this, false);
      if (inRect(x, y) && onClickListener != null)
        onClickListener.onClick(this);
      invalidate();
      if (bTransparent)
        return false;
      return true;
    }
    return false;
  }
  @Override
  protected boolean pointerLongPressed(int x, int y) {
    if (bPushed && inRect(x, y) && onLongClickListener != null) {
      if (GameView.IsDragging(this))
        GameView.setDraggingAnchor(null);
      // Only a handler that returns true clears bPushed; because pointerReleased acts only while
      // bPushed is set, a handled long click suppresses the normal click.
      if (onLongClickListener.onClick(this)) {
        bPushed = false;
        invalidate();
        return true;
      }
    }
    // Unhandled long presses fall through to the base control.
    return super.pointerLongPressed(x, y);
  }
}
