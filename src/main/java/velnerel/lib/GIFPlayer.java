package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.RectF;
import android.os.SystemClock;

/**
 * Plays a GIF entry of a chunk file into a rectangle. Where Movie can't decode it, the first frame
 * stands still in its place.
 */
public class GIFPlayer {
	Movie movie;
	Bitmap bmpFrame;
	boolean bLoop;
	long tStart;
	RectF rc = new RectF();

	public void Load(MSR res, int n) {
		movie = null;
		bmpFrame = null;
		byte[] data = res.getPicture(n);
		if (data == null) return;
		movie = Movie.decodeByteArray(data, 0, data.length);
		if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
			movie = null;
			bmpFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
	}

	/** Starts from the first frame; without bLoop it stops on the last. */
	public void play(boolean bLoop) {
		this.bLoop = bLoop;
		tStart = SystemClock.uptimeMillis();
	}

	public void prepare(float x, float y, float w, float h) {
		rc.set(x, y, x + w, y + h);
	}

	public void draw(Graphics g) {
		if (movie != null) {
			int dur = movie.duration();
			long t = SystemClock.uptimeMillis() - tStart;
			movie.setTime(dur <= 0 ? 0 : (int) (bLoop ? t % dur : Math.min(t, dur)));
			int n = g.save();
			g.translate(rc.left, rc.top);
			g.scale(rc.width() / movie.width(), rc.height() / movie.height());
			movie.draw(g, 0, 0);
			g.restoreToCount(n);
		} else if (bmpFrame != null) {
			g.drawBitmap(bmpFrame, null, rc, null);
		}
	}
}
