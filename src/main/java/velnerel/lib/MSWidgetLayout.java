package velnerel.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * An Android view laid over the game screen, in the activity's content. CtrlEdit keeps its hidden
 * edit box here so that the soft keyboard has a real text view to type into. The view is touched
 * on the UI thread only; calls from the game thread are posted there.
 */
public class MSWidgetLayout {
	public interface EventHandler {
		void OnCreated(View v);
	}

	public volatile View instance = null;
	final Class<? extends View> cls;
	// Place and size in screen pixels. A size given below 0 (WRAP_CONTENT, MATCH_PARENT) is
	// replaced by the size passed to setMargins; a fixed size stays.
	final int wFixed, hFixed;
	int x, y, w, h;
	EventHandler handler = null;

	public MSWidgetLayout(Class<? extends View> cls, int x, int y, int w, int h) {
		this.cls = cls;
		this.x = x;
		this.y = y;
		this.w = wFixed = w;
		this.h = hFixed = h;
	}

	public void registerEventHandler(EventHandler handler) {
		this.handler = handler;
	}

	/** Creates the view on first use and lays it over the game, then calls OnCreated; later shows it again. */
	public void activate() {
		final Activity act = (Activity) GameView.mContext;
		act.runOnUiThread(new Runnable() {
			public void run() {
				if (instance != null) {
					instance.setVisibility(View.VISIBLE);
					return;
				}
				View v;
				try {
					java.lang.reflect.Constructor<? extends View> c = cls.getDeclaredConstructor(Context.class);
					c.setAccessible(true);
					v = c.newInstance(act);
				} catch (Exception e) {
					throw new IllegalStateException("cannot create " + cls.getName(), e);
				}
				instance = v;
				act.addContentView(v, makeParams());
				if (handler != null) handler.OnCreated(v);
			}
		});
	}

	public void deactivate() {
		setVisibility(View.GONE);
	}

	public void setVisibility(final int visibility) {
		((Activity) GameView.mContext).runOnUiThread(new Runnable() {
			public void run() {
				if (instance != null) instance.setVisibility(visibility);
			}
		});
	}

	/** Places the view at x, y (and sizes it w x h unless its size is fixed) in game coordinates. */
	public void setMargins(float x, float y, float w, float h) {
		this.x = (int) (x / GameView.rX);
		this.y = (int) (y / GameView.rY);
		if (wFixed < 0) this.w = (int) (w / GameView.rX);
		if (hFixed < 0) this.h = (int) (h / GameView.rY);
		((Activity) GameView.mContext).runOnUiThread(new Runnable() {
			public void run() {
				if (instance != null) instance.setLayoutParams(makeParams());
			}
		});
	}

	FrameLayout.LayoutParams makeParams() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.LEFT | Gravity.TOP);
		lp.leftMargin = x;
		lp.topMargin = y;
		return lp;
	}
}
