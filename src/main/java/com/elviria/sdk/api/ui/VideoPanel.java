package com.elviria.sdk.api.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The surface that one video stream is drawn on. The SDK hands it frames with setFrame and
 * asks for a render pass with requestRender; without a GL renderer the frame is drawn with
 * the view's own canvas.
 */
public class VideoPanel extends GLSurfaceView {

	private Bitmap frame = null;
	private int renderCount = 0;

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

	public synchronized int getRenderCount() {
		return renderCount;
	}

	@Override
	public int getRenderMode() {
		return RENDERMODE_WHEN_DIRTY;
	}

	@Override
	public void requestRender() {
		synchronized (this) {
			if (frame == null) return;
			renderCount++;
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap f = getFrame();
		if (f != null)
			canvas.drawBitmap(f, null, new android.graphics.Rect(0, 0, getWidth(), getHeight()), null);
	}
}
