package com.elviria.sdk.api.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

/**
 * The surface that one video stream is drawn on. The SDK hands it frames with setFrame and asks
 * for a render pass with requestRender. It draws in software: on its surface once that exists,
 * else (as under Robolectric, which has no GL or surfaces) with the view's own canvas.
 */
public class VideoPanel extends GLSurfaceView {

	private Bitmap frame = null;
	private volatile boolean hasSurface = false;

	public VideoPanel(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public VideoPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/** Takes the next frame as ARGB pixels. */
	public synchronized void setFrame(int[] argb, int width, int height) {
		frame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	public synchronized Bitmap getFrame() {
		return frame;
	}

	@Override
	public int getRenderMode() {
		return RENDERMODE_WHEN_DIRTY;
	}

	@Override
	public void requestRender() {
		Bitmap f = getFrame();
		if (f == null) return;
		Canvas canvas = hasSurface ? getHolder().lockCanvas() : null;
		if (canvas != null) {
			drawFrame(canvas, f);
			getHolder().unlockCanvasAndPost(canvas);
		} else {
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap f = getFrame();
		if (f != null) drawFrame(canvas, f);
	}

	private void drawFrame(Canvas canvas, Bitmap f) {
		canvas.drawBitmap(f, null, new Rect(0, 0, getWidth(), getHeight()), null);
	}

	// no GL renderer runs on this surface: the frames are drawn on it in software

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
		requestRender();
	}

	@Override
	public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
		requestRender();
		finishDrawing.run();
	}
}
