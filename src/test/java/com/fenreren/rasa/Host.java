package com.fenreren.rasa;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Robolectric leaves to the device: the running task that FreeCharge.init
 * asks for, an empty data folder, the log that the native core stand-in writes (JCCVT_LOG), and
 * the stand-in server of stubs/server.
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

	/** Runs the main looper until the condition holds, as work posted from other threads lands. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The stand-in server, started fresh; lines holds what it recorded. */
	public static final class Server {
		private final Process process;
		public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

		public Server() throws IOException {
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandInServer.java")
					.redirectErrorStream(true).start();
			final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			String first = out.readLine();
			if (first == null || !first.startsWith("listening"))
				throw new IOException("stand-in server: " + first);
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = out.readLine()) != null; )
						lines.add(line);
				} catch (IOException e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		public boolean recorded(String prefix) {
			synchronized (lines) {
				for (String line : lines)
					if (line.startsWith(prefix))
						return true;
			}
			return false;
		}

		public void stop() throws InterruptedException {
			process.destroy();
			process.waitFor();
		}
	}
}
