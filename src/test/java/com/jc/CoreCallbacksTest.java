/*
 * Builds Rasa, takes its GLGameSurfaceView from the content frame, and calls jccvt's private
 * static callbacks by reflection through core, as the native core would call them. Effects are
 * read from Robolectric shadows, from jccvt and jcmda fields, and from Host.coreLog, which the
 * deletion at the end of setUp limits to each test's own calls. setUp also gives every media
 * source a 1000 ms duration with no preparation delay, so music and effect loads can proceed
 * without real audio. The tests cover frame flushing, touch scaling, assets and images, music and
 * effect slots, and device services such as vibration, calls, storage and saving.
 */
package com.jc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.fenreren.rasa.Host;
import com.fenreren.rasa.Rasa;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Each callback is called as the core calls it: through jccvt's private static forwarders. */
@RunWith(RobolectricTestRunner.class)
public class CoreCallbacksTest {
	private Rasa rasa;
	private GLGameSurfaceView view;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Every media source gets a 1000 ms duration and no preparation delay, so loads succeed
		// without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		rasa = Robolectric.buildActivity(Rasa.class).setup().get();
		view = (GLGameSurfaceView) ((ViewGroup) rasa.findViewById(android.R.id.content)).getChildAt(0);
		Host.CORE_LOG.delete();
	}

	/**
	 * Calls a private static callback on jccvt by name and returns its result cast to the type the
	 * caller expects.
	 */
	private static <T> T core(String callback, ClassParameter<?>... args) {
		return ReflectionHelpers.callStaticMethod(jccvt.class, callback, args);
	}

	@Test
	public void framesFlushTheCoreOnlyBetweenStartAndEndFlush() throws Exception {
		// The surface size goes into nDeviceWidth and nDeviceHeight and is reported as jcSetupView
		// on the next frame, together with a flush.
		view.mRenderer.onSurfaceChanged(null, 800, 480);
		assertEquals(800, jccvt.nDeviceWidth);
		assertEquals(480, jccvt.nDeviceHeight);
		core("startFlush");
		view.mRenderer.onDrawFrame(null);
		assertEquals(Arrays.asList("jcSetupView 800 480", "jcOnFlushLcd"), Host.coreLog());

		// After endFlush(150) the next frame waits at least 150 ms and adds nothing to the log.
		core("endFlush", from(int.class, 150));
		long start = System.currentTimeMillis();
		view.mRenderer.onDrawFrame(null);
		assertTrue(System.currentTimeMillis() - start >= 150);
		assertEquals(2, Host.coreLog().size());
	}

	/**
	 * Takes x, y pairs as pointers with ids 0, 1 and so on, and hands the built event to the view.
	 */
	private boolean touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return view.onTouchEvent(MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchesReachTheCoreInGamePixels() throws Exception {
		// The core runs at 480 by 320 on a 960 by 640 surface, so coordinates are halved: 96, 64
		// becomes 48, 32.
		jccvt.jcOnStart(480, 320);
		view.mRenderer.onSurfaceChanged(null, 960, 640);
		Host.CORE_LOG.delete();
		// Places pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
		// second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, 96, 64);
		touch(MotionEvent.ACTION_MOVE, 192, 128);
		touch(MotionEvent.ACTION_POINTER_DOWN | second, 192, 128, 480, 320);
		assertFalse(touch(MotionEvent.ACTION_MOVE, 200, 130, 490, 330));
		touch(MotionEvent.ACTION_POINTER_UP | second, 200, 130, 490, 330);
		touch(MotionEvent.ACTION_UP, 200, 130);
		touch(MotionEvent.ACTION_CANCEL, 200, 130);
		// Each entry reads pointer, then code (1 down, 2 move, 3 up, 4 cancel), then x, y; the
		// two-pointer move adds none, and cancel reports 0 0.
		assertEquals(Arrays.asList("jcOnTouchEvent 0 1 48 32", "jcOnTouchEvent 0 2 96 64", "jcOnTouchEvent 1 1 240 160",
				"jcOnTouchEvent 1 3 245 165", "jcOnTouchEvent 0 3 100 65", "jcOnTouchEvent 0 4 0 0"), Host.coreLog());
	}

	@Test
	public void assetsAndImagesReachTheCore() throws Exception {
		// level.dat holds 10 bytes, so 10 is returned and logged; a missing asset returns -1.
		assertEquals(10, (int) core("knlGetResource", from(String.class, "level.dat")));
		assertEquals(-1, (int) core("knlGetResource", from(String.class, "missing.dat")));
		core("imageLoad", from(String.class, "title.png"));
		core("imageLoad", from(String.class, "missing.png"));
		// Missing files add nothing to the log, so only level.dat and title.png appear.
		assertEquals(Arrays.asList("jcGetResource [10] 10", "jcLoadImage [12] 4 3"), Host.coreLog());
	}

	/**
	 * Reads jcmda's private background player.
	 */
	private static MediaPlayer bgm() {
		return ReflectionHelpers.getStaticField(jcmda.class, "bgm");
	}

	@Test
	public void musicPlaysOnAScaleOfSixAndReplaysOnResume() {
		core("SAM_bgmLoad", from(String.class, "music.ogg"));
		// Volume 3 on a scale of 6 gives 0.5, and 6 gives 1.0; the second argument 1 turns looping
		// on.
		core("SAM_bgmPlay", from(int.class, 3), from(int.class, 1));
		assertTrue(bgm().isPlaying());
		assertTrue(bgm().isLooping());
		assertEquals(0.5f, shadowOf(bgm()).getLeftVolume(), 0.001f);
		core("SAM_bgmVolume", from(int.class, 6));
		assertEquals(1f, shadowOf(bgm()).getRightVolume(), 0.001f);

		// Pausing stops the music and resuming restarts it while the game has it playing.
		rasa.onPause();
		assertFalse(bgm().isPlaying());
		rasa.onResume();
		assertTrue(bgm().isPlaying());
		core("SAM_bgmStop");
		assertFalse(bgm().isPlaying());
		// Music the game stopped stays stopped when the app comes back.
		rasa.onPause();
		rasa.onResume();
		assertFalse(bgm().isPlaying());
	}

	@Test
	public void effectsReuseTheirSlotAndEvictTheLeastRecentlyUsedWhenAllTwentyAreTaken() {
		// Holds the file name of each effect slot, so eviction can be seen by slot.
		String[] names = ReflectionHelpers.getStaticField(jcmda.class, "effectSndTxt");
		// These files are missing: the players report an error, as a device's do, and stay idle.
		for (MediaPlayer player : (MediaPlayer[]) ReflectionHelpers.getStaticField(jcmda.class, "effectSnd"))
			shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		core("SAM_sndPlay", from(String.class, "a.ogg"));
		core("SAM_sndPlay", from(String.class, "b.ogg"));
		// Playing a.ogg again reuses its slot instead of taking a new one.
		core("SAM_sndPlay", from(String.class, "a.ogg"));
		assertEquals(0, (int) ReflectionHelpers.getStaticField(jcmda.class, "sndOffset"));
		for (int i = 2; i < 20; i++)
			core("SAM_sndPlay", from(String.class, "s" + i + ".ogg"));
		assertEquals(20, (int) ReflectionHelpers.getStaticField(jcmda.class, "sndCount"));
		core("SAM_sndPlay", from(String.class, "new.ogg"));
		assertEquals(20, (int) ReflectionHelpers.getStaticField(jcmda.class, "sndCount"));
		// b.ogg was played longest ago (a.ogg again after it).
		assertEquals("a.ogg", names[0]);
		assertEquals("new.ogg", names[1]);

		// A game started again in the same process begins with empty slots, not the old count.
		Robolectric.buildActivity(Rasa.class).setup();
		core("SAM_sndPlay", from(String.class, "music.ogg"));
		assertEquals(1, (int) ReflectionHelpers.getStaticField(jcmda.class, "sndCount"));
	}

	@Test
	public void deviceServicesAnswerTheCore() throws Exception {
		core("mdaVibrate", from(int.class, 200));
		// The vibration length reaches the vibrator unchanged, in milliseconds.
		assertEquals(200, shadowOf((Vibrator) rasa.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		core("phnCallPlace", from(String.class, "0101234"));
		Intent call = shadowOf(rasa).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number is placed as a tel: URI on an ACTION_CALL intent.
		assertEquals("tel:0101234", call.getDataString());

		// Registers 1000 blocks with 300 available; both answers are block counts times
		// BLOCK_SIZE.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
		assertEquals(1000 * ShadowStatFs.BLOCK_SIZE, (int) core("fsTotalSpace"));
		assertEquals(300 * ShadowStatFs.BLOCK_SIZE, (int) core("fsAvailableSpace"));
		// 4 GiB is more than an int holds: the core is given the largest int, not a wrapped one.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 0, 1 << 20);
		assertEquals(Integer.MAX_VALUE, (int) core("fsTotalSpace"));
		assertEquals(Integer.MAX_VALUE, (int) core("fsAvailableSpace"));

		core("userGetPathName");
		int length = rasa.getFilesDir().getAbsolutePath().length();
		// Logs the files directory path as its length in brackets followed by the length again.
		assertEquals("jcGetPathName [" + length + "] " + length, Host.coreLog().get(0));

		File save = new File(rasa.getFilesDir(), "save.dat");
		// Writes the byte array to the given path, replacing the file's contents.
		core("userSaveFile", from(String.class, save.getPath()), from(byte[].class, new byte[] {1, 2, 3}));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(save.toPath()));
	}
}
