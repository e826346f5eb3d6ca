/*
 * Caches, for each camera index, its CameraInfo, supported preview sizes and preview fps ranges,
 * gathered by opening each camera once during construction and releasing it. The getters only read
 * these cached arrays, except getCameraFacing, which probes again for an index whose info is still
 * null. Failures are logged, not thrown, so any entry can stay null.
 */
package com.elviria.core.media;

import android.hardware.Camera;

import com.elviria.core.Utils.LogSdk;

import java.util.List;

class elviRiaCameraConfig 
{
	private static final String TAG = "elviRiaCameraConfig";

	private int count = 0;
	
	private List<Camera.Size>[] 	preview_sizes 	= null;
	private elviRiaCameraFpsRange[] 	preview_fps		= null;
	private Camera.CameraInfo[]		cam_infos		= null;
	
	elviRiaCameraConfig()
	{
		try
		{
			this.count = Camera.getNumberOfCameras();
			
			// All three arrays are indexed by camera id, from 0 to count - 1.
			this.preview_sizes = new List[count];
			this.preview_fps = new elviRiaCameraFpsRange[count];
			this.cam_infos = new Camera.CameraInfo[count];
			
			for( int i = 0; i < count; i++)
			{
				fillCameraInfo( i );
			}
		}
		catch(Exception e)
		{
			LogSdk.e(TAG, "elviRiaCameraConfig::init error: ", e);
		}
	}
	
	private void fillCameraInfo( int idx)
	{
		try
		{
			// A filled CameraInfo marks the index as already probed, so the camera is not
			// reopened.
			if( this.cam_infos[idx] != null )
			{
				LogSdk.d(TAG, "elviRiaCamera -> Java -> cam info already exists by index " + 
            		idx + ", facing " + cam_infos[idx].facing );
			}
			else
			{
				Camera camera=Camera.open(idx);
				Camera.Parameters cam_param=camera.getParameters();
				
				Camera.CameraInfo cam_info =  new Camera.CameraInfo();
				Camera.getCameraInfo(idx, cam_info );
					
				// The info is stored before sizes and fps are read, so if a later step fails,
				// facing stays available but sizes or fps stay null and the index is not probed
				// again.
				this.cam_infos[idx] = cam_info;

				LogSdk.d(TAG, "elviRiaCamera -> Java -> cam info by index " + idx + ", facing " + cam_infos[idx].facing );
				
				this.preview_sizes[idx] = cam_param.getSupportedPreviewSizes();
				
				List<int[]> fps_r = cam_param.getSupportedPreviewFpsRange();
				
				this.preview_fps[idx] = new elviRiaCameraFpsRange();
				
				// Each int[] from Android is a {min, max} pair scaled by 1000, so {15000, 30000}
				// means 15 to 30 fps.
				for(int i=0; i < fps_r.size(); i++)
				{
					this.preview_fps[idx].add( fps_r.get(i) );
				}
				
				camera.release();
			}			
		}
		catch(Exception e)
		{
			LogSdk.e(TAG, "elviRiaCameraConfig::fillCameraInfo error: ", e);
		}
	}
	
	public int getCamerasCount()
	{
		return count; 
	}
	
	public List<Camera.Size> getSupportedPreviewSize( int idx )
	{	
		List<Camera.Size> res = null;
		
		// Any idx at or above the camera count returns null.
		if( idx < this.preview_sizes.length ) 
			res = this.preview_sizes[idx];
		
		return res; 
	}	

	public elviRiaCameraFpsRange getSupportedPreviewFpsRange( int idx )
	{	
		elviRiaCameraFpsRange res = null;
		
		if( idx < this.preview_fps.length )
			res = this.preview_fps[idx];
		
		return res; 
	}
	
	public int getCameraFacing(int idx)
	{	
		// Returns Camera.CameraInfo facing (back 0, front 1), or -1 when no info can be obtained.
		if( cam_infos != null && idx < cam_infos.length )
		{
			if( this.cam_infos[idx] == null ) this.fillCameraInfo(idx);
			if( this.cam_infos[idx] != null ) return this.cam_infos[idx].facing; 
		}
		return -1;
	}
	
	
}
