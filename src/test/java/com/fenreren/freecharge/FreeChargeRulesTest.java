/*
 * Robolectric tests of the stored-data rules behind free charge: IODatas writes each value as one
 * encrypted line that any instance reads back, the reward list stops at its first incomplete
 * entry, a game-list reply without notices keeps both caches, and the installed-game record
 * follows the launchable packages the server knows. Each test starts from Host.prepare and a fresh
 * IODatas on the Robolectric application.
 */
package com.fenreren.freecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.fenreren.freecharge.encryption.AES256Crypto;
import com.fenreren.freecharge.info.Reward;
import com.fenreren.rasa.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FreeChargeRulesTest {
	private Application app;
	private IODatas data;

	@Before
	public void setUp() {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		data = new IODatas(app);
	}

	@Test
	public void storedValuesAreOneEncryptedLineThatReadsBack() throws Exception {
		data.fileInput("mbrSeq.txt", "회원 42");
		// The file is read raw to check its format: exactly one line, no plain text, and
		// decryptable with the same key.
		List<String> lines = Files.readAllLines(new File(Host.DATA, "mbrSeq.txt").toPath(), StandardCharsets.UTF_8);
		assertEquals(1, lines.size());
		assertFalse(lines.get(0).contains("42"));
		assertEquals("회원 42", new AES256Crypto("YOUR_AES_KEY").decrypt(lines.get(0)));
		// A new IODatas reads the value back, so nothing depends on the instance that wrote it.
		assertEquals("회원 42", new IODatas(app).fileOutput("mbrSeq.txt"));
		// A value never stored reads as empty and is created.
		assertEquals("", data.fileOutput("never.txt"));
		assertTrue(new File(Host.DATA, "never.txt").exists());

		// With another app in front (a push arriving, say) the values are still this app's.
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
		// The shadowed ActivityManager now reports another app's task on top; writes and reads
		// must still use this app's files.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(other));
		data.fileInput("mbrSeq.txt", "43");
		assertEquals("43", data.fileOutput("mbrSeq.txt"));
		assertEquals("43", new AES256Crypto("YOUR_AES_KEY").decrypt(Files.readAllLines(new File(Host.DATA, "mbrSeq.txt").toPath()).get(0)));
	}

	@Test
	public void rewardsStopAtABadEntry() {
		FreeCharge fc = new FreeCharge(app);
		// The second entry has only itemSeq, and parsing stops there, so the complete third entry
		// (itemSeq 8) is dropped as well and one reward, 7, is left.
		data.fileInput("reward.json", "{\"heartList\":[{\"itemSeq\":\"7\",\"itemNm\":\"a\",\"gameNm\":\"g\",\"pkg\":\"p\"},"
				+ "{\"itemSeq\":\"9\"},{\"itemSeq\":\"8\",\"itemNm\":\"b\",\"gameNm\":\"g\",\"pkg\":\"p\"}]}");
		List<Reward> rewards = fc.getRewards();
		assertEquals(1, rewards.size());
		assertEquals(7, rewards.get(0).getItemSeq());
		assertEquals("p", rewards.get(0).getGamePkg());
		fc.removeRewardsAll();
		assertTrue(fc.getRewards().isEmpty());
	}

	@Test
	public void aGameListWithoutNoticesLeavesBothCachesUnchanged() throws Exception {
		data.fileInput("gameList.json", "old games");
		data.fileInput("bbsList.json", "old notices");
		// A local server answers every path with an empty game list and no notice list; stopping
		// it in finally frees the port even when the assertion fails.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"gameList\":[]}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			assertFalse(new FreeCharge(app).getGameListData());
		} finally {
			server.stop(0);
		}
		// The false result left both earlier cached values untouched.
		assertEquals("old games", data.fileOutput("gameList.json"));
		assertEquals("old notices", data.fileOutput("bbsList.json"));
	}

	@Test
	public void installedGamesAreTheLaunchableOnesTheServerLists() throws Exception {
		ResolveInfo game = new ResolveInfo();
		game.activityInfo = new ActivityInfo();
		game.activityInfo.packageName = "com.example.puzzlebox";
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Only launcher-resolvable activities count, so the package enters the PackageManager
		// shadow through the MAIN/LAUNCHER intent.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, game);
		Host.Server server = new Host.Server();
		try {
			Initialization init = new Initialization(app);
			// Against nothing stored, the game is new; stored now, it is unchanged.
			assertFalse(init.validInstalledGame());
			// Stored as package names each followed by a comma, in query order.
			assertEquals("com.example.puzzlebox,", data.fileOutput("installedGame.txt"));
			assertTrue(init.validInstalledGame());
			ResolveInfo second = new ResolveInfo();
			second.activityInfo = new ActivityInfo();
			second.activityInfo.packageName = "com.example.kartrace";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, second);
			// A second launchable package changes the set, so the check fails once and the record
			// gains it at the end.
			assertFalse(init.validInstalledGame());
			assertEquals("com.example.puzzlebox,com.example.kartrace,", data.fileOutput("installedGame.txt"));
		} finally {
			server.stop();
		}
		// With the server down the package list is unknown, and nothing counts as installed.
		assertFalse(new Initialization(app).validInstalledGame());
		// Without the server the stored record is cleared to empty.
		assertEquals("", data.fileOutput("installedGame.txt"));
	}
}
