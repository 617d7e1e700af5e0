/*
 * Bridges Java and the native jccvt library. The native methods carry lifecycle, touch, screen and
 * loaded data into the core, while the private static methods pass requests on to one of three
 * listeners installed by setListener1, setListener2 and setListener3. Those setters must run
 * before any request arrives, since each forwarder calls its listener without a null check. The
 * static sizes are shared: the renderer writes the device size, userLcdSize writes the core's
 * pixel size, and touch scaling reads both.
 */
package com.jc;

public class jccvt {
    public static int nDeviceWidth;  
    public static int nDeviceHeight;  
    
	static 
	{
        // The library loads when the class is first used, so it is in place before any native
        // method here runs.
        System.loadLibrary("jccvt");
	}
	
    /**
     * jcrun passes the longer side of the device size as width and the shorter side as height.
     */
    public static native void jcOnStart(int width, int height  );
    public static native void jcOnResume();
    public static native void jcOnFlushLcd();
    public static native void jcOnDestroy();
    public static native void jcOnPause();
    /**
     * action is 1 for down, 2 for move, 3 for up and 4 for cancel, as GLGameSurfaceView sends it.
     */
    public static native void jcOnTouchEvent(int index, int action, int x, int y);
    public static native void jcSetupView(int width, int height);
    public static native void jcOnPurchase(int id, int state);
    public static native void jcOnFreeCharge(int state);
    public static native void jcOnEndFreeCharge();

    /**
     * size is the byte count of filename; jcrun passes the bytes of the app's files directory
     * path.
     */
    public static native void jcGetPathName(byte[] filename, int size);
    public static native void jcGetSystemProperty(byte[] property, int size);
    public static native void jcGetResource(byte[] filename, int size);
    /**
     * pArray holds width*height ARGB pixels row by row, as Bitmap.getPixels fills it with stride
     * width.
     */
    public static native void jcLoadImage(int[] pArray, int width, int height);
    public static native void jcOnPopup(int buttonID);
    public static native void jcOnFeedback(int feedbackID);
    
    public static int nPixelWidth;  
    public static int nPixelHeight;  
    
    /**
     * The size set here is the numerator of touch scaling; while both values stay 0, every touch
     * reaches the core as 0,0.
     */
    private static void userLcdSize(int width, int height)
    {
    	nPixelWidth = width;
    	nPixelHeight = height;
    }
    private static void imageLoad(String fileName)
    {
    	evt2listener.imageLoad(fileName);
    }
    
    private static Event2Listener evt2listener = null;

    public interface Event2Listener {
		void phnCallPlace(String _phnNum);
		void mdaVibrate(int _vibrate);
		void userGetPathName();
		void userSaveFile(String path, byte[] data);
		int fsTotalSpace();
		int fsAvailableSpace();
		void grpFlushLcd();
		void startFlush();
		void endFlush(int time);
		int knlGetResource(String fileName);
		
		
		void SAM_bgmLoad(String fileName);
		void SAM_bgmPlay(int bgmVolume, int loopFlag);
		void SAM_bgmStop();
		void SAM_bgmVolume(int bgmVolume);
		void SAM_sndPlay(String fileName);
		void imageLoad(String fileName);
	}
    
    
    public static void setListener2(Event2Listener listener) {
		evt2listener = listener;
	}
    /**
     * jcrun's implementation returns the resource size in bytes, or -1 when the asset cannot be
     * read.
     */
    private static int knlGetResource(String fileName)
    {
    	return evt2listener.knlGetResource(fileName);
    }
    private static void phnCallPlace(String phnNum)
    {
    	evt2listener.phnCallPlace(phnNum);
    }
    private static void grpFlushLcd()
    {
    	evt2listener.grpFlushLcd();
    }
    private static void startFlush()
    {
    	evt2listener.startFlush();
    }
    private static void endFlush(int time)
    {
    	evt2listener.endFlush(time);
    }
    private static void SAM_bgmLoad(String fileName)
    {
    	evt2listener.SAM_bgmLoad(fileName);
    }
    private static void SAM_bgmPlay(int bgmVolume, int loopFlag)
    {
    	evt2listener.SAM_bgmPlay(bgmVolume, loopFlag);
    }
    private static void SAM_sndPlay(String fileName)
    {
    	evt2listener.SAM_sndPlay(fileName);
    }
    private static void SAM_bgmStop()
    {
    	evt2listener.SAM_bgmStop();
    }
    private static void SAM_bgmVolume(int bgmVolume)
    {
    	evt2listener.SAM_bgmVolume(bgmVolume);
    }

    private static void mdaVibrate(int vibrate)
    {
    	evt2listener.mdaVibrate(vibrate);
    }
    private static int fsTotalSpace()
    {
    	return evt2listener.fsTotalSpace();
    }
    private static int fsAvailableSpace()
    {
    	return evt2listener.fsAvailableSpace();
    }
    private static void userGetPathName()
    {
    	evt2listener.userGetPathName();
    }
    private static void userSaveFile(String path, byte[] data)
    {
    	evt2listener.userSaveFile(path, data);
    }  

	private static Event1Listener evt1listener = null;
	

    public interface Event1Listener {
		void userPurchase(String productID, int price, int num);
		void freeCharge(); 
	}
    private  static void userPurchase(String productID, int price, int num)
    {
    	evt1listener.userPurchase(productID, price, num);
    }

    /**
     * Unlike the other forwarders this one is public, so Java code can call it as well.
     */
    public  static void freeCharge()
    {
    	evt1listener.freeCharge();
    }
    
    public static void setListener1(Event1Listener listener) {
		evt1listener = listener;
	}
    
	private static Event3Listener evt3listener = null;

    public interface Event3Listener {
		void openStoreFeedback(int _ID);
		void openKakaolink(); 
	}
    private  static void openStoreFeedback(int id)
    {
    	evt3listener.openStoreFeedback(id);
    }

    private  static void openKakaolink()
    {
    	evt3listener.openKakaolink();
    }
    
    public static void setListener3(Event3Listener listener) {
		evt3listener = listener;
	}
    
    
}
