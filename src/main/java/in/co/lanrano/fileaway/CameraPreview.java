/*
 * Shows a live camera preview on a SurfaceView and draws red corner brackets over it. The camera
 * is opened elsewhere and handed in. The SurfaceHolder callbacks then drive it in order.
 * surfaceCreated sizes the drawing area from the shared screen size and attaches the camera to the
 * surface. surfaceChanged reads and adjusts the camera parameters and starts the preview, and
 * surfaceDestroyed stops the preview and drops the camera reference. Screen size, single-pane mode
 * and the background cancellation flag are shared through the FaAppShadow singleton.
 */
package in.co.lanrano.fileaway;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import in.co.lanrano.fileaway.core.FaAppShadow;

import java.io.IOException;
import java.util.List;

public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback 
{
	/**
	 * Public so callers can reach the holder; the constructor registers this view as its callback.
	 */
	public SurfaceHolder surfaceHolder;
	private Context context;
	/**
	 * Must be set before surfaceCreated runs, since that is the only place it is read into
	 * actualHeight.
	 */
	public int previewBottomMargin; //subtracted from the screen height for the frame
	/**
	 * Filled from the camera in surfaceChanged, edited there, and only reaches the camera through
	 * setParameters.
	 */
	public Camera.Parameters parameters;
	/**
	 * Raw lists of Camera.Size objects and focus mode strings, read in surfaceChanged and null
	 * until then.
	 */
	public List supportedFocusModes,supportedPictureSizes;
	/**
	 * Drawing area for the brackets, computed once in surfaceCreated; both are zero before that.
	 */
	private int actualWidth,actualHeight;
	private Rect frameRect;
	/**
	 * Set to null in surfaceDestroyed, after which surfaceChanged returns early.
	 */
	private Camera camera;
	/**
	 * Red, six pixels wide and stroke only, so the brackets come out as plain lines.
	 */
	private Paint paint = new Paint();
	
	public CameraPreview(Context _context, Camera _camera) //_camera is the actually acquired camera
	{
		super(_context);
		
		context=_context;
		camera=_camera;
		
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this); //installing the SurfaceHolder.Callback interface handlers
		// Required before Honeycomb for camera preview surfaces; later versions set the type
		// themselves and ignore this call.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		paint.setColor(getResources().getColor(R.color.FARed));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
	}

	@Override
	protected final void onDraw(Canvas canvas)
	{
	    super.onDraw(canvas);
	    Log.v("FILEAWAY","onDraw");
	    
	    //corner brackets of the frame, two lines per corner
	    canvas.drawLine(25, 25, 125, 25, this.paint);
	    canvas.drawLine(25, 25, 25, 125, this.paint);
	    // Each bracket arm is 100 pixels long and the top corners sit 25 pixels inside the edges,
	    // e.g. with actualWidth 720 this arm runs from x 695 back to 595 and the next one down
	    // from y 25 to 125.
	    canvas.drawLine(actualWidth-25, 25, actualWidth-25-100, 25, this.paint);
	    canvas.drawLine(actualWidth-25, 25, actualWidth-25, 125, this.paint);
 
	    // The bottom brackets sit on actualHeight itself rather than 25 pixels above it.
	    canvas.drawLine(25, actualHeight, 125, actualHeight, this.paint);
	    canvas.drawLine(25, actualHeight, 25, actualHeight-100, this.paint);
	    canvas.drawLine(actualWidth-25, actualHeight, actualWidth-100-25, actualHeight, this.paint);
	    canvas.drawLine(actualWidth-25, actualHeight, actualWidth-25, actualHeight-100, this.paint);
	}
	
	/**
	 * Changes nothing unless Build.MODEL matches GT-I9082 ignoring case. It reads parameters, so
	 * it must run after surfaceChanged has filled them.
	 */
	private void fixPreviewSize() //On GT-I9082 the preview size is set from the screen size
	{
		  String model=Build.MODEL;
		  if(model.equalsIgnoreCase("GT-I9082"))
		  {
			  Log.v("FILEAWAY",">>setPreviewSize: Model is " + model);
		      Camera.Size curSize = this.parameters.getPreviewSize();
		      Log.v("FILEAWAY",">>setPreviewSize: Current preview size: " + curSize.width + " * " + curSize.height);

		      //Log all supported sizes
		      for (Camera.Size size : this.parameters.getSupportedPreviewSizes()) 
		      {
		        Log.v("FILEAWAY",">>setPreviewSize: Found size: " + size.width + " * " + size.height);
		      }
		      
		      int screenWidth = FaAppShadow.getInstance().screenWidth;
		      int screenHeight = FaAppShadow.getInstance().screenHeight;

		      // Screen height goes in as the preview width and screen width as the height, the
		      // landscape order that matches the 90-degree display rotation set in surfaceChanged;
		      // a 480 by 800 screen asks for an 800 by 480 preview.
		      this.parameters.setPreviewSize(screenHeight, screenWidth);
		      curSize = this.parameters.getPreviewSize();
		      Log.v("FILEAWAY",">>setPreviewSize: " + "Current preview size: " + curSize.width + " * " + curSize.height);
		  }
	}
	
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) //called immediately after surfaceCreated
	{
		Log.v("FILEAWAY", ">>surfaceChanged");
		
		// Covers a camera that was never handed in and one already dropped by surfaceDestroyed.
		if(this.camera==null)
		{
			Log.v("FILEAWAY",">>surfaceChanged: Camera not be acquired or has been released. Cannot continue.");
			return;
		}
		
	    //get parameters from the existing camera instance (acquired already)
		this.parameters = this.camera.getParameters();
		
		if(this.parameters!=null)
	    {
	    	this.supportedFocusModes=parameters.getSupportedFocusModes();
	    	this.supportedPictureSizes=parameters.getSupportedPictureSizes();
	    }
		
		// Single-pane mode needs exactly 640 by 480; otherwise the size FaAppShadow picks from the
		// supported list is used.
		if(FaAppShadow.getInstance().isSinglePaneMode())
		{
			int desiredWidth=640;
			int desiredHeight=480;
			boolean foundMinSize=false;
			
			int numOfSizes = this.supportedPictureSizes.size();
			Log.v("FILEAWAY",">>surfaceChanged: Number of picture sizes " + numOfSizes);
			for(int i = numOfSizes-1;i>=0;i--) //Loop over all Supported Sizes from the end, looking for 640 * 480
			{ 
				Camera.Size size = (Camera.Size)this.supportedPictureSizes.get(i); 
				Log.v("FILEAWAY",">>surfaceChanged: Found size: " + size.width + " * " + size.height);
				// Only an exact match counts, so 640 by 360 or 800 by 600 are passed over.
				if(size.width==desiredWidth && size.height == desiredHeight)
				{
					parameters.setPictureSize(desiredWidth, desiredHeight);
					Log.v("FILEAWAY",">>surfaceChanged: CHOSEN size " + desiredWidth + " * " + desiredHeight);
					foundMinSize=true;
					break;
				}
			}
			if(foundMinSize==false){
				Log.v("FILEAWAY",">>surfaceChanged: Background Cancellation turned OFF");
			}
			else
			{
				Log.v("FILEAWAY",">>surfaceChanged: Background Cancellation turned ON");	
			}
			// Background cancellation is turned on only when 640 by 480 was found and set, so the
			// flag follows the chosen picture size.
			FaAppShadow.getInstance().setUseBackgroundCancellation(foundMinSize);
		}
		else
		{
			// maxSize holds the width at index 0 and the height at index 1; null leaves the
			// camera's current picture size in place.
			int[] maxSize = FaAppShadow.getInstance().getMaxCameraSize(supportedPictureSizes);
			if (null != maxSize)
			{
				Log.v("FILEAWAY","maxSize width "+maxSize[0]+" height "+maxSize[1]);
				parameters.setPictureSize(maxSize[0], maxSize[1]);
			}
			else
			{
				Log.v("FILEAWAY","camera picture sizes not found");
			}
		}
		
		//Adjust camera focus
		if(supportedFocusModes !=null)
		{
			// Modes are tried in the order continuous picture, macro, auto, and the first
			// supported one wins. If none is supported, the camera keeps its current focus mode.
			if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				//Set the auto-focus mode to "continuous"
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				Log.v("FILEAWAY",">>surfaceChanged: FOCUS_MODE_CONTINUOUS_PICTURE supported and set");
			}
			else if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
			{
				//Set the auto-focus mode to MACRO mode
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
				Log.v("FILEAWAY",">>surfaceChanged: FOCUS_MODE_MACRO supported and set");
			}
			else if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			{
				//Set the auto-focus mode to "auto"
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				Log.v("FILEAWAY",">>surfaceChanged: FOCUS_MODE_AUTO supported and set");
			}
		}
		else
		{
			Log.v("FILEAWAY",">>surfaceChanged: No available Focus modes");
		}
		
		// Every change above was made only on the local parameters object; none reaches the camera
		// until setParameters, which has to come before startPreview.
		fixPreviewSize();
		camera.setParameters(this.parameters);
		camera.setDisplayOrientation(90); //portrait orientation
		camera.startPreview();
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) //called first after surface creation, needed
	{
		Log.v("FILEAWAY", ">>surfaceCreated");
		// SurfaceView skips onDraw by default, so without this the brackets would never appear.
		this.setWillNotDraw(false); //so that onDraw gets called
		
		actualWidth = FaAppShadow.getInstance().screenWidth;
		actualHeight = FaAppShadow.getInstance().screenHeight - this.previewBottomMargin; //finally reduce the screen height to the desired size
		Log.v("FILEAWAY","actualwidth " + actualWidth);
		Log.v("FILEAWAY","actualheight " + actualHeight);
		
		frameRect = new Rect(25, 25, actualWidth-25, actualHeight);

		// The bracket area is computed before this check, so the overlay still has its size when
		// no camera is present.
		if(camera == null)
	    {
	    	Log.v("FILEAWAY",">>surfaceCreated: Could not acquire CAMERA. Returning.");
	    	return;
	    }
				
		try
	    {
			camera.setPreviewDisplay(surfaceHolder); //attach the preview surface
	    } 
		catch (IOException ioe) 
	    { 
			// A failed attach is only logged; surfaceChanged still goes on to set parameters and
			// start the preview.
			ioe.printStackTrace();
			Log.v("FILEAWAY",">>surfaceCreated: Could not set preview.");
	    }
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.v("FILEAWAY", ">>surfaceDestroyed");
		if(camera != null)
		{
			// The preview is stopped and autofocus cancelled before the reference is dropped; the
			// camera is not released here.
			camera.stopPreview();
			camera.cancelAutoFocus();
			camera=null;
		}
	}

}
