/*
 * Starts Rasa and checks that the core's first call carries the display's long side, then its
 * short side, that a GLGameSurfaceView becomes the first content child, and that pausing and
 * resuming reach the core in that order.
 */
package com.fenreren.rasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.jc.GLGameSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RasaTest {
	@Before
	public void setUp() {
		Host.prepare();
	}

	@Test
	public void startsTheCoreWithTheDisplayAndShowsItsView() throws Exception {
		ActivityController<Rasa> controller = Robolectric.buildActivity(Rasa.class).setup();
		DisplayMetrics dm = controller.get().getResources().getDisplayMetrics();
		int longSide = Math.max(dm.widthPixels, dm.heightPixels), shortSide = Math.min(dm.widthPixels, dm.heightPixels);

		// For an 800 by 480 display in either orientation, the expected entry reads "jcOnStart 800
		// 480".
		assertEquals("jcOnStart " + longSide + " " + shortSide, Host.coreLog().get(0));
		ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof GLGameSurfaceView);

		// Emptying the log makes the indices below count from the pause.
		Host.CORE_LOG.delete();
		controller.pause().resume();
		assertEquals("jcOnPause", Host.coreLog().get(0));
		assertEquals("jcOnResume", Host.coreLog().get(1));
	}
}
