/*
 * Reveals a new image scene by scene over a cover image. setNextImage scales the next image and a
 * point image to the same size. Every four points of the point image define one quadrilateral
 * scene. Each paint clips to every scene in turn, draws the next image there with a fade set by
 * fProgress, then draws imgCover on top, so imgCover must be set whenever a next image is given.
 * Progress grows by dV per frame, and the control repaints until every scene is done, then drops
 * the next image and falls back to imgBackground.
 */
package velnerel.game.ms4.Google;

import android.graphics.Path;
import android.graphics.PointF;

import velnerel.lib.CtrlBase;
import velnerel.lib.Graphics;
import velnerel.lib.Image;

public class CtrlImageShow extends CtrlBase {
	public Image imgCover=null;
	Image imgNext=null;
	Image pngx=null;
	int nMaxScene;
	float xN,yN;
	float fProgress;
	float dV=0.05f;
	long tmStart=0, tmPlay=25000;
    Path scene=new Path();
    PointF pt=new PointF();
	public void OnPaint(Graphics g) {

		if(imgNext!=null)
		{
			g.clear(0);
			for(int i=0;i<nMaxScene;i++)
			{
				clipArea(g,i);
				// Scenes not yet reached get a filter with alpha 255, the current scene fades as
				// progress passes through it (progress 2.3 gives scene 2 an alpha of 179), and
				// earlier scenes are drawn with no filter.
				if((int)fProgress<=i)
				{
					int alpha=255;
					if((int)fProgress==i)
						alpha= 255-(int)((fProgress-i)*255);
					g.setImageColorFilter(alpha<<24);
				}
				g.drawImage(imgNext, xN, yN, 20);
				g.resetImageColorFilter();
				g.resetClip();
			}
			imgCover.forceSize(width,height);
			g.drawImage(imgCover, 0, 0, 20);
		}
		else if(imgBackground!=null)
		{
			imgBackground.forceSize(width,height);
			g.drawImage(imgBackground, 0, 0, 20);
		}
		
		// Progress moves per frame, not per elapsed time: 0.05 takes 20 frames per scene, and fast
		// mode's 0.15 takes about 7.
		fProgress+=dV;
		if(fProgress<nMaxScene)
			invalidate();
		else
		{
			imgNext=null;
			nMaxScene=0;
		}
	}
    /**
     * The corner points are num_scene*4 through num_scene*4+3, offset by the same xN and yN used
     * to draw the next image.
     */
    void clipArea(Graphics g,int num_scene)	//clip to the quadrilateral of the given scene
    {
    	g.resetClip();
    	int nPoints=4;
    	scene.reset();
    	for(int i=0;i<nPoints;i++)
    	{
    		pngx.getPoint(num_scene*nPoints+i, pt);
    		if(i==0)
    			scene.moveTo(pt.x, pt.y);
    		else
    			scene.lineTo(pt.x, pt.y);
    	}
    	scene.offset(xN, yN);
    	g.clipPath(scene);
    }
	public void setSpeed(boolean bFast) {
		dV=bFast?0.15f:0.05f;
	}
	public void setNextImage(Image pngx,Image imgNext)
	{
		xN=22;
		yN=23;
		// Both images get the same fixed share of the control, so a control 800 wide gives an
		// image 733 wide and the points line up with the picture.
		imgNext.forceSize(width*733/800,height*374/550);
		pngx.forceSize(width*733/800,height*374/550);
		// Points beyond the last full group of four are ignored; 10 points give 2 scenes.
		nMaxScene=pngx.getPointCount()/4;
		tmStart=System.currentTimeMillis();
		fProgress=0;
		this.pngx=pngx;
		this.imgNext=imgNext;
		invalidate();
	}
}
