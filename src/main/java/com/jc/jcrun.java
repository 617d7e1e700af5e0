/*
 * Hosts the native core on Android and serves its Event2Listener requests: asset reads, images,
 * file saves, storage sizes, calls, vibration, and sound through jcmda. setContext must run first,
 * since it creates the sound player and GL view that later calls use and starts the core. The
 * lifecycle methods pause, resume and destroy the core together with sound. The static mFlush,
 * mPause and mTime are read by the renderer each frame: startFlush lets it flush the core's
 * screen, and endFlush stops that and sets the per-frame sleep.
 */
package com.jc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class jcrun 
implements jccvt.Event2Listener
{	
	/**
	 * 0 lets the renderer flush the core each frame and 1 stops it; mTime is the renderer's sleep
	 * per frame in milliseconds.
	 */
	public static int mFlush = 0;
	public static int mPause = 0;
	public static long mTime = 100;
	
	private   Context    		mContext   = null;
	public GLGameSurfaceView 	mGLView	   = null;
	public jcmda				mMda	   = null;
	
	public void setContext ( Context context_ ) 
	{
	    final int MAJOR_VERSION = 1;
	    final int MINOR_VERSION = 0;
	    final int SUB_VERSION = 4;
	    Log.e("jc", "J:setContext  v" + MAJOR_VERSION + "." + MINOR_VERSION + "." + SUB_VERSION);
		
		mContext = context_;
		
		// 사운드 설정
		mMda = new jcmda(mContext);
		mMda.create();

		// 게임코어를 시작한다.
		jccvt.jcOnStart(Math.max(jccvt.nDeviceWidth, jccvt.nDeviceHeight), Math.min(jccvt.nDeviceWidth, jccvt.nDeviceHeight));
		// The core starts paused, with the longer device side as width (a 720 by 1280 size gives
		// 1280, 720), and runs once onResume resumes it.
		jccvt.jcOnPause();

		mGLView = new GLGameSurfaceView(context_);
	}
	
	public void onResume ( ) 
	{
		jccvt.jcOnResume();
		mMda.bgmResume();
	}

	
	public void onPause ( ) 
	{
		jccvt.jcOnPause();
		// stopAll records whether music was playing, so the next onResume replays only that music.
		mMda.stopAll();
	    Log.e("jc", "J:jcRun_Pause");
	}
	
	public void onDestroy ( ) 
	{
		jccvt.jcOnDestroy();
		
		// 렌더러를 파괴한다.
		if( null != mGLView )
		{
			mGLView.onDestroy();
		}
		mGLView = null;
		mMda.destroy();
		mMda = null;
	}
	
	public int knlExit() 
	{
	    Log.d("jc", "J:knlExit" );

		return 1;		
	}

	public int knlGetResource( String fileName ) 
	{
		Log.d("jc", "J:knlGetResource - "+fileName  );
		
	    byte [] buffer= null;
	    int fileSize = 0;
	    
    	try
    	{
	        InputStream is = mContext.getAssets().open( fileName );
	        // available() is taken as the asset's full length, and one read fills the buffer with
	        // it.
	        fileSize = is.available();
	        Log.d("jc", "J:FileSize : " + fileSize );
	        buffer = new byte[fileSize];
	        is.read(buffer, 0, fileSize);
	        is.close(); // 반드시 닫아야 한다.
    	}
		catch (IOException e) 
		{	
    		// On a read failure the core gets no data and the caller sees -1.
    		return -1;
		}
    	jccvt.jcGetResource( buffer, fileSize );
    	buffer  = null;
		
		return fileSize;		
	}	
	
	// 전화번호를 거는 처리
	public void phnCallPlace(String _phnNum) 
	{
	    Log.d("jc", "J:phnCallPlace - "+_phnNum  );
		try
		{
			mContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+_phnNum)));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void grpFlushLcd() 
	{
		// Before setContext creates the view, or after onDestroy clears it, a flush request does
		// nothing.
		if( mGLView != null )
		    mGLView.requestRender();
	}
	
	public void startFlush( ) 
	{
		mFlush =0;
	}
	public void endFlush( int _time ) 
	{
		// The renderer stops flushing and sleeps _time milliseconds per frame; for example, 33
		// gives at most about 30 frames a second.
		mFlush =1;
		mTime = _time;
	}

	public void SAM_bgmLoad( String _fileName ) 
	{
		mMda.bgmLoad( _fileName );
	}
	
	public void SAM_bgmPlay( int _bgmVol, int _loopCount) 
	{
		mMda.bgmPlay( _bgmVol, _loopCount );
	}
	
	public void SAM_sndPlay( String _fileName) 
	{
		mMda.sndPlay( _fileName );
	}
	
	public void SAM_bgmStop() 
	{
		mMda.bgmStop();
	}
	
	public void SAM_bgmVolume( int _bgmVol ) 
	{
		mMda.bgmVolume(_bgmVol);
	}
	
	public void mdaVibrate( int time ) 
	{
		// Get instance of vibrator from current Context
		Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for the given number of milliseconds
		v.vibrate(time);
	}
	
	public int fsTotalSpace() 
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
	
		// Bytes are blocks times block size, e.g. 1000 × 4096 = 4,096,000. The core takes an int, so
		// 2 GiB or more is given as Integer.MAX_VALUE rather than wrapping.
		return (int) Math.min(totalBlocks * blockSize, Integer.MAX_VALUE);
	}
	
	public int fsAvailableSpace() 
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
	
		// Same clamp as fsTotalSpace: free blocks times block size, capped at Integer.MAX_VALUE.
		return (int) Math.min(availableBlocks * blockSize, Integer.MAX_VALUE);
	}
	
	public void userGetPathName()
	{
		File fp;
		fp = mContext.getFilesDir();
		String ret = fp.getAbsolutePath();
		
		// The path goes to the core as bytes in the platform's default charset, together with
		// their count.
		jccvt.jcGetPathName(ret.getBytes(), ret.getBytes().length);		
	}
	
	public void userSaveFile( String _fileName, byte[] buffer )
	{
		Log.d("jc", "J:userSaveFile - "+_fileName  );
		try
		{
			FileOutputStream os = new FileOutputStream( _fileName );
			os.write( buffer );
			os.close();
		}
		catch (IOException e)
		{
		    Log.d("jc", "J:userSaveFile Error" );
		}
	}	

	public void imageLoad ( String _fileName )
	{
		Log.d("jc", "J:imageLoad - "+_fileName  );
		
		Bitmap bitmap = null;
	    int w = 0;
	    int h = 0;
	    int pArray[] = null;
	    
    	try
    	{
    		// 비트맵 파일을 스트림으로 읽는다.
	        InputStream is = mContext.getAssets().open( _fileName );
	        
	        // 비트맵을 디코딩한다.
	        bitmap = BitmapFactory.decodeStream(is);
	        
	        // 가로,세로크기
	        w = bitmap.getWidth();
	        h = bitmap.getHeight();
	        
	        // 배열 크기필요
	        pArray = new int[w*h];
	        
	        // pArray는 int배열로 한 픽셀당 color 자료를 만든다.
	        // offset/ stride/  x(시작위치)/y(시작위치)/ width(한라인 픽셀 갯수) / height(높이 픽셀 갯수)  ==> 원본비트맵에서 
	        bitmap.getPixels(pArray, 0, w, 0, 0, w, h);
	        is.close(); // 반드시 닫아야 한다.
    	}
		catch (IOException e) 
		{
		    // An unreadable asset leaves the core without the image, and no error value is
		    // returned to it.
		    Log.d("jc", "J:imageLoad Error" );
    		pArray	= null;
    		return;
		}
    	
		// The core receives w*h ARGB ints in row order; for example, a 64 by 32 image gives 2048
		// of them.
		jccvt.jcLoadImage(pArray, w, h);

		pArray	= null;
		bitmap.recycle();
	}
}
