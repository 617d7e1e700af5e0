/*
 * Hosts the GL renderer and turns Android touch events into core touch calls. onTouchEvent picks
 * which pointer index each action reports, and mTouchEvent scales that pointer's device
 * coordinates to the core's pixel size. The core then gets action code 1 for down, 2 for move, 3
 * for up, and 4 for cancel or outside.
 */
package com.jc;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

public class GLGameSurfaceView extends GLSurfaceView {

    public GLGameRenderer mRenderer = null;
    
    public GLGameSurfaceView(Context context) {
    	super(context);

		// 렌더러 설정하기
		mRenderer = new GLGameRenderer();
		setRenderer(mRenderer);
		Log.e("jc", "mThread_start:");
	}
	
	public void onDestroy() { 
		mRenderer = null;
	}
    
	// Converts device coordinates to game pixel coordinates and forwards the touch to the core
	private void mTouchEvent(int index, int stat, float x, float y)
	{
    	switch(stat)
    	{
		case MotionEvent.ACTION_UP: 
		case MotionEvent.ACTION_POINTER_UP:
			// Scaling maps device pixels to the core's: with nPixelWidth 480, nDeviceWidth 1080
			// and x 540.0, the core gets 480*540/1080 = 240.
			jccvt.jcOnTouchEvent(index, 3, (int)(jccvt.nPixelWidth*x/jccvt.nDeviceWidth), (int)(jccvt.nPixelHeight*y/jccvt.nDeviceHeight));
			break;
		case MotionEvent.ACTION_DOWN: 
		case MotionEvent.ACTION_POINTER_DOWN:
			jccvt.jcOnTouchEvent(index, 1,(int)(jccvt.nPixelWidth*x/jccvt.nDeviceWidth) , (int)(jccvt.nPixelHeight*y/jccvt.nDeviceHeight));
			break;
    	case MotionEvent.ACTION_MOVE: 
			jccvt.jcOnTouchEvent(index, 2, (int)(jccvt.nPixelWidth*x/jccvt.nDeviceWidth), (int)(jccvt.nPixelHeight*y/jccvt.nDeviceHeight));
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE: 
			jccvt.jcOnTouchEvent(index, 4, 0, 0);
			break;
			
    	}
	}

    public boolean onTouchEvent(MotionEvent event)
    {
        int pointerCount = event.getPointerCount();
        if (pointerCount >= 1)
        {
        	int action = event.getAction();
        	int stat = action & MotionEvent.ACTION_MASK;
    		// Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
    		// whichever finger caused them.
    		switch(stat)
    		{
			case MotionEvent.ACTION_UP: 
			case MotionEvent.ACTION_DOWN: 
			{
				int pointerId = event.getPointerId(0);
				int pointerIndex = event.findPointerIndex(pointerId);
				float x = event.getX(pointerIndex);
				float y = event.getY(pointerIndex);
				mTouchEvent(pointerIndex, stat, x,  y);
			}
				break;
    		case MotionEvent.ACTION_MOVE: 
    			// Moves reach the core only while a single pointer is down; with two or more, the
    			// event is refused by returning false.
    			if( pointerCount <= 1)
    			{
				for (int i = 0; i < pointerCount; i++) 
				{
					int pointerId = event.getPointerId(i);
					int pointerIndex = event.findPointerIndex(pointerId);
					float x = event.getX(pointerIndex);
					float y = event.getY(pointerIndex);
					mTouchEvent(pointerIndex, stat, x,  y);
				}
    			}
    			else
    				return false;
    			break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				// Cancel and outside end the gesture: the core hears 4 for the first pointer.
				mTouchEvent(0, stat, 0, 0);
				break;
			case MotionEvent.ACTION_POINTER_UP: 
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				// The bits above the shift hold the index of the finger that went up or down:
				// action 0x0105 gives stat 5 (POINTER_DOWN) and index 1.
				int pointerIndex = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				float x = event.getX(pointerIndex);
				float y = event.getY(pointerIndex);
				mTouchEvent(pointerIndex, stat, x,  y);
			}
				break;
    		}
    		// Returning true claims the gesture, so its later events are delivered here.
    		return true;
        }
        return false;
    }
}
