package com.fenreren.rasa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts Rasa in Robolectric, its host here (README: the start command), and prints what reached
 * the native core.
 */
@RunWith(RobolectricTestRunner.class)
public class RasaStart {
	@Test
	public void start() throws Exception {
		Host.prepare();
		Robolectric.buildActivity(Rasa.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		for (String line : Host.coreLog())
			System.out.println("core: " + line);
	}
}
