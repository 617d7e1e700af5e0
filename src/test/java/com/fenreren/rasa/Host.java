package com.fenreren.rasa;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Robolectric leaves to the device: the running task that IODatas asks for,
 * an empty data folder, and the log that the native core stand-in writes (JCCVT_LOG).
 */
public final class Host {
	public static final File CORE_LOG = new File(System.getenv("JCCVT_LOG"));
	public static final File DATA = new File("/data/data/com.fenreren.rasa/fenreren");

	public static void prepare() {
		Context context = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(context, Rasa.class);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		File[] stored = DATA.listFiles();
		for (int i = 0; stored != null && i < stored.length; i++)
			stored[i].delete();
		CORE_LOG.delete();
	}

	/** The calls that reached the core since the last prepare or clear. */
	public static List<String> coreLog() throws Exception {
		return CORE_LOG.exists() ? Files.readAllLines(CORE_LOG.toPath()) : new ArrayList<String>();
	}
}
