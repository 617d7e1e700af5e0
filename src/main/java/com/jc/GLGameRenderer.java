/*
 * Paces the native core from the GL render thread: each frame asks the core to flush its screen
 * while jcrun's mFlush and mPause are both 0, then sleeps jcrun.mTime milliseconds; a resize
 * records the device size that touch scaling divides by.
 */
package com.jc;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GLGameRenderer implements GLSurfaceView.Renderer {

	public void onDrawFrame(GL10 gl) {
        try
        {
	    	if( jcrun.mFlush == 0 && jcrun.mPause == 0 )
	    		jccvt.jcOnFlushLcd();

        	// A negative mTime makes sleep throw IllegalArgumentException, which the catch
        	// swallows, so that frame gets no delay.
        	Thread.sleep( jcrun.mTime );
        }
        catch( InterruptedException e ) {
		} catch( IllegalArgumentException e ) {
		}
        catch( RuntimeException e ) {
		}
	}

    public synchronized void waitDrawingComplete() {
    }	

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d("jc", "J:onSurfaceChanged-W:" + width + ",H:" + height);
        jccvt.nDeviceWidth = width;  
        jccvt.nDeviceHeight = height;  
        jccvt.jcSetupView(width, height);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}
}
