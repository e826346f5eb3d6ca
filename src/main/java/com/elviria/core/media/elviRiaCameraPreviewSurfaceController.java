/*
 * Hosts the camera preview in a 1x1 SurfaceView added straight to the WindowManager, and passes
 * surface changes and destruction on to the owning elviRiaCamera. The constructor posts
 * prepareSurface to the main looper, so the view is created and attached after the constructor has
 * returned. clear removes the view and drops every reference, after which the callbacks no longer
 * reach the camera.
 */
package com.elviria.core.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.elviria.core.Utils.LogSdk;

@SuppressLint("NewApi")
public final class elviRiaCameraPreviewSurfaceController 
{
	private Context _context = null;
	private elviRiaCamera camera = null;
	private String TAG = "elviRiaCameraPreviewHolderCreator";
	
	private SurfaceView previewView = null;
	private WindowManager.LayoutParams preview_params = null;
	
	private Handler handler = null;
	
	private static boolean notifyRestoreEvent = false;
	
	/**
	 * Synchronized so that removal does not run in two threads at once; errors such as the view
	 * not being attached are printed and ignored.
	 */
	private synchronized void removePreviewView(){
		try
		{
			if( previewView != null ) {
				WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
				wm.removeView( previewView );
				LogSdk.d(TAG, "elviRiaCamera -> :: removePreviewView");
			}
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@SuppressLint("NewApi")
	private boolean prepareSurface(){
		
		try
		{	
			// Any earlier view is detached first, so repeated calls do not stack extra windows.
			removePreviewView();
			
			// The subclass only wraps onAttachedToWindow to log it and to swallow its exceptions.
			previewView = new SurfaceView(_context){
								@Override 
								protected void onAttachedToWindow() {
									try {
										LogSdk.d(TAG, "SurfaceView -> :: Preview view  :: onAttachedToWindow starting");
										super.onAttachedToWindow();
										LogSdk.d(TAG, "elviRiaCamera -> :: Preview view  :: onAttachedToWindow ending");
									}
									catch( Exception e) {
										LogSdk.d(TAG, "SurfaceView -> :: Preview view  :: onAttachedToWindow ! " + e );
									}
								}
						};
			
			WindowManager.LayoutParams prev_params = new WindowManager.LayoutParams();

			// FLAG_NOT_FOCUSABLE leaves key input with the windows beneath this one.
			prev_params.flags = 	WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
									WindowManager.LayoutParams.FLAG_SCALED;

			// The window is added at the toast layer through the context's WindowManager rather
			// than inside an activity's view tree.
			prev_params.type = WindowManager.LayoutParams.TYPE_TOAST;
			prev_params.gravity = Gravity.START | Gravity.TOP;
			
			// 1x1 pixel window: the surface only exists to host the camera preview
			prev_params.width = 1;
			prev_params.height = 1;
			
			LogSdk.d(TAG, "elviRiaCamera -> New Impl :: attach preview surface on " + previewView);
			
			try
			{
				WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
				
				// The callback is registered before addView so that the first surfaceChanged after
				// attaching is not missed; surfaceCreated does nothing, and the camera hears of
				// the surface only once its format and size are known.
				previewView.getHolder().addCallback(new SurfaceHolder.Callback(){
					
					@Override
					public void surfaceCreated(SurfaceHolder holder) {
					}

					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
						try
						{
							LogSdk.d(TAG, "elviRiaCamera -> :: elviRiaCameraPreviewSurfaceController :: surfaceChanged! " + camera );
							// camera becomes null after clear, while callbacks may still arrive.
							if( camera != null ) {
								camera.previewSurfaceChanged(holder, format, width, height);
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							LogSdk.d(TAG, "elviRiaCamera -> :: surfaceChanged :: !" + e);
						}
					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
						try
						{
							LogSdk.d(TAG, "elviRiaCamera -> :: elviRiaCameraPreviewSurfaceController :: surfaceDestroyed! " + camera );
							if( camera != null ) {
								camera.previewSurfaceDestroyed(holder);
							}
						}
						catch(Exception e)
						{
							LogSdk.d(TAG, "elviRiaCamera -> :: surfaceDestroyed :: !" + e);
						}
					}			
				});
				
				this.preview_params = prev_params;
				
				wm.addView( previewView, preview_params );
			
				LogSdk.d(TAG, "elviRiaCamera -> :: attached preview surface on OK!");
				
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
			// Returns true even when addView failed, because the inner catch swallows that error;
			// false comes only from errors while building the view or its parameters.
			return true;
		}
		catch(Exception e)
		{
			LogSdk.d(TAG, "elviRiaCamera -> :: elviRiaCameraPreviewSurfaceController start error ");
			e.printStackTrace();
			return false;
		}	
	}
	
	elviRiaCameraPreviewSurfaceController(Context context, elviRiaCamera camera){
		this._context = context;
		// Views must be created and added on the UI thread, so the work goes through a handler on
		// the main looper.
		this.handler = new Handler( Looper.getMainLooper());
		this.camera = camera;
		LogSdk.d(TAG, "elviRiaCamera -> :: elviRiaCameraPreviewSurfaceController  created " );
		
		handler.post(new Runnable(){
			@Override
			public void run() {
				prepareSurface();
			}			
		});
	}
	
	void clear(){
		try
		{
			// The view has to be removed before _context is nulled, because removePreviewView uses
			// the context to reach the WindowManager.
			removePreviewView();
	        
	        _context = null;
	        camera = null;
	        previewView = null;
	        preview_params = null;
			
	       	elviRiaCameraPreviewSurfaceController.notifyRestoreEvent = false;
	       	handler = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
