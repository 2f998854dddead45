package velnerel.lib;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The graphics of the GL surface. Its own bitmap only measures text; the composed screen and the
 * wait cursor reach the surface as textures drawn in logical coordinates, scaled by scale2Screen.
 */
public class GLGraphics extends Graphics {
	public static GL10 gl;
	public static int width, height;

	float sx = 1.f, sy = 1.f;
	int[] tex = new int[1];
	FloatBuffer vtx = buffer(8), uv = buffer(8);

	public GLGraphics(Bitmap bmp) {
		super(bmp);
	}

	public static void setGL10(GL10 g) {
		gl = g;
	}

	static FloatBuffer buffer(int n) {
		return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/** Logical units to surface pixels. */
	public void scale2Screen(float sx, float sy) {
		this.sx = sx;
		this.sy = sy;
		Graphics.rX = sx;
		Graphics.rY = sy;
	}

	/** Draws bmp as a textured quad: (x, y, w, h) in logical units, rotated by angle around (cx, cy). */
	void drawTexture(Bitmap bmp, float x, float y, float w, float h, float cx, float cy, float angle) {
		if (gl == null || bmp == null) return;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, width, height, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glScalef(sx, sy, 1);
		gl.glTranslatef(x + cx, y + cy, 0);
		gl.glRotatef(angle, 0, 0, 1);
		gl.glTranslatef(-cx, -cy, 0);

		if (tex[0] == 0) gl.glGenTextures(1, tex, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);

		vtx.clear();
		vtx.put(new float[] {0, 0, w, 0, 0, h, w, h}).position(0);
		uv.clear();
		uv.put(new float[] {0, 0, 1, 0, 0, 1, 1, 1}).position(0);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vtx);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uv);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	/** The composed screen over the whole viewport. */
	public void drawScreen(Bitmap screen) {
		if (gl != null) gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		drawTexture(screen, 0, 0, GameView.ASW, GameView.ASH, 0, 0, 0);
	}

	/** img centred on (x, y), turned by angle degrees around its point (cx, cy). */
	public void drawImageGLRotate(Image img, float x, float y, float cx, float cy, float angle) {
		if (img == null) return;
		drawTexture(img.bmp, x - cx, y - cy, img.width, img.height, cx, cy, angle);
	}
}
