package com.jc;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * One background music player plus a pool of MAX_SOUND_BUFFER (20) effect players, each slot bound
 * to one asset name so repeating a sound reuses its player. State is static, so all instances
 * share it.
 */
public class jcmda
{
	private static Context mContext = null;
	
	// 이펙트사운드 
	private static int 			sndCount	= 0;
	/**
	 * Slot chosen by the latest sndPlay; sndCount is the number of slots in use and never exceeds
	 * 20.
	 */
	private static int 			sndOffset	= 0;
	private static int 			sndIndex	= 0;
	
	private static int 			bgmLoopCheck	= 0;
	/**
	 * Set once a music source loads, and kept by stopAll only while the music plays: bgmResume
	 * replays only music that was playing when the app paused, not music the game stopped.
	 */
	private static int 			bgmLoadCheck	= 0;
    
	private static String[] 	effectSndTxt	= null;
	private static int[] 		effectSndIdx	= null;
	private static MediaPlayer[] 	effectSnd	= null;
	
	// BGM 음악소스
	private static MediaPlayer 		bgm	= null;
	
	private final int MAX_SOUND_BUFFER			= 20;

	
	/**************************************************************************
	 * public jcmda(Context context)
	 * @do       constructor
	 **************************************************************************/
	public jcmda(Context context)
	{
		mContext			= context;
	}

	/**************************************************************************
	 * public void create()
	 * @do       create
	 **************************************************************************/
	public void create()
	{
		bgm = new MediaPlayer();
		effectSnd			= new MediaPlayer[MAX_SOUND_BUFFER];
		effectSndTxt		= new String[MAX_SOUND_BUFFER];
		effectSndIdx		= new int[MAX_SOUND_BUFFER];
		// The state is static: a game started again in the same process begins with empty slots
		// and no music, or it would compare against slots the new arrays no longer hold.
		sndCount			= 0;
		sndOffset			= 0;
		bgmLoadCheck		= 0;
    	for (int i = 0; i < MAX_SOUND_BUFFER; i++)
    	{
    		effectSnd[i] = new MediaPlayer();
    	}
		Log.e("jc", "J:jcmda-create...END");
	}
	
	/**************************************************************************
	 * public void destroy()
	 * @do       destroy
	 **************************************************************************/
	public void destroy()
	{
		Log.e("jc", "J:jcmda-destroy...START");
		// Playback is stopped before the players are released.
		stopAll();
		// BGM을 파괴한다.
		bgm.release();
		bgm = null;
		
		// 이펙트 사운드를 파괴한다.
		for (int i = 0; i < MAX_SOUND_BUFFER; i++)
		{
			effectSnd[i].release();
			effectSnd[i] = null;
			effectSndTxt[i] = null;
		}
		effectSnd = null;
    	
		Log.e("jc", "J:jcmda-destroy...END");
	}

	
	public void bgmResume()
	{
		if(bgmLoadCheck!=0 && bgm!=null)
		{
			try {
				// A stopped player must be prepared again before start; when it is already
				// prepared the thrown exception is swallowed.
				bgm.prepare();
			} catch (Exception e) {
			}
			if(bgmLoopCheck!=0)
				bgm.setLooping(true);
			bgm.start();
		}
	}
	
	public void bgmLoad(String strFileName)
	{
		Log.e("jc", "bgmLoad = "+strFileName);
		 
    	try
    	{
    		// Reset returns the player to idle so a new source can be set; bgmLoadCheck is set
    		// only if every step succeeds.
    		bgm.reset();
    		bgm.setAudioStreamType(AudioManager.STREAM_MUSIC);
    		AssetFileDescriptor afd = mContext.getAssets().openFd(strFileName);
            bgm.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // MediaPlayer keeps its own reference to the descriptor, so closing it here does not
            // end playback.
            afd.close();
            bgmLoadCheck = 1;
    	}
    	catch (Exception e)
    	{
    		// The player was reset: a failed load leaves nothing to replay.
    		bgmLoadCheck = 0;
    	}		
	}
	
	public void bgmPlay(int volume, int loops)
	{
    	if( bgm != null && bgm.isPlaying() )
    	{
    		if( bgm.isLooping() )
    			bgm.setLooping(false);
    		bgm.stop();
    	}
    	
		try
    	{
			bgm.prepare();
    	}
    	catch (Exception e)
    	{
    	}		


		// The core volume is scaled so 6 is full scale; 3 gives 0.5 on both channels.
		bgm.setVolume(volume/6.0f, volume/6.0f);
		bgmLoopCheck = loops;
		if(bgmLoopCheck!=0)
			bgm.setLooping(true);
		bgm.start();
	}
	
	public void bgmStop()
	{
    	if( bgm != null && bgm.isPlaying() )
    	{
			if( bgm.isLooping() )
				bgm.setLooping(false);
    		bgm.stop();
    		Log.e("jc", "bgmStop");
    	}
	}
	
	public void bgmVolume(int volume)
	{
		Log.e("jc", "volume = "+volume);

		bgm.setVolume(volume/6.0f, volume/6.0f);
	}
	
	// 음원파일 로드
    private void sndLoad(String strFileName)
    {
    	try
    	{
    		effectSnd[sndOffset].reset();
    		effectSnd[sndOffset].setAudioStreamType(AudioManager.STREAM_MUSIC);
            AssetFileDescriptor afd = mContext.getAssets().openFd(strFileName);
            effectSnd[sndOffset].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
    	}
    	catch (Exception e)
    	{
    	}		
    }
    
	// Selects the slot for the sound: an existing one with the same file, otherwise a free or replaced one
	private void SAM_checkSound(String strFileName)
	{
		int i;
		int checkVal;
		int checkValTemp;
		int longId;

		Log.e("jc", "sndCount = "+sndCount);
		
		// Pool full: reuse the slot already holding this file, otherwise evict the slot with the
		// largest distance, stopping it before loading.
		if( sndCount == MAX_SOUND_BUFFER )
		{
			longId = 0;
			checkValTemp = 0;
			checkVal = 0;
			for(i=0; i<sndCount; i++)
			{
				if( effectSndTxt[i].compareTo(strFileName) == 0 )
				{
					//재설정
					sndOffset = i;
					return;
				}
				else
				{
					if( effectSndIdx[i] > sndIndex )
						checkValTemp = effectSndIdx[i] - sndIndex;
					else
						checkValTemp = sndIndex - effectSndIdx[i];
					
					if( checkValTemp > checkVal )
					{
						longId = i;
						checkVal = checkValTemp;
					}				
				}
			}
			sndOffset = longId;
			effectSndTxt[sndOffset] = strFileName; 
			stop(sndOffset);
			sndLoad(strFileName);
		}
		else
		{
			// Pool not full: reuse a matching slot, otherwise take the next free one, since i
			// equals sndCount after the loop.
			for(i=0; i<sndCount; i++)
			{
				if( effectSndTxt[i].compareTo(strFileName) == 0 )
				{
					//재설정
					sndOffset = i;
					return;
				}
			}			
			sndOffset = i;
			effectSndTxt[i] = strFileName; 
			sndLoad(strFileName);
			sndCount++;
		}
	}
		
	public void sndPlay(String strFileName)
	{
		// The first sound goes straight into slot 0, which sndOffset already points at.
		if( sndCount > 0) 
		{			
			SAM_checkSound(strFileName);
		}
		else 
		{
			sndLoad(strFileName);
			effectSndTxt[sndCount] = strFileName; 
			sndCount++;
		} 
		// Each play marks its slot as just used: a full pool evicts the slot used longest ago.
		effectSndIdx[sndOffset] = ++sndIndex;
		
		if( effectSnd[sndOffset] != null && effectSnd[sndOffset].isPlaying() )
		{
			Log.e("jc", effectSndTxt[sndOffset]+" = sndStop");
			// A sound that is still playing restarts from the beginning instead of being prepared
			// again.
			effectSnd[sndOffset].seekTo(0);
		}
		else
		{
			try
	    	{
				// Fails on a player already prepared or finished; the exception is swallowed and
				// start still runs.
				effectSnd[sndOffset].prepare();
	    	}
	    	catch (Exception e)
	    	{
	    	}		

			effectSnd[sndOffset].start();
		}
	}
		
	public void stop(int idx)
	{
		Log.e("jc", "snd_stop = "+idx);

		// Indices outside the pool are ignored.
		if( (idx < 0) || (idx >= MAX_SOUND_BUFFER) )
			return;
	
		if( effectSnd[idx] != null && effectSnd[idx].isPlaying() )
		{
			effectSnd[idx].stop();
			Log.e("jc", "snd_stop_end");
		}
	}
		
	public void stopAll()
	{
		bgmLoadCheck = (bgm != null && bgm.isPlaying()) ? 1 : 0;
		bgmStop();
		
		int i;
		// Only slots in use are stopped.
		for(i=0; i<sndCount; i++)
			stop(i);
	}
}
