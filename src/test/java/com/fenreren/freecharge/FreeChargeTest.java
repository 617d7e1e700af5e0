/*
 * Robolectric walkthroughs of the free-charge screens against the fake server Host.Server, started
 * fresh for each test and stopped after it. They follow a player from the core's free-charge call
 * through consent and check-in to the menu, the game list with paged notices, the store choice for
 * a download and the item list. They end with rewards reaching the core when the game activity
 * resumes. Helpers turn the next started intent into a checkable string, check in, and open the
 * game list after its data is fetched.
 */
package com.fenreren.freecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenreren.freecharge.encryption.AES256Crypto;
import com.fenreren.rasa.Host;
import com.fenreren.rasa.R;
import com.fenreren.rasa.Rasa;
import com.jc.jccvt;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FreeChargeTest {
	private Host.Server server;
	private IODatas data;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		server = new Host.Server();
		data = new IODatas(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * Pops the next started intent: an explicit one gives its class name, an implicit one such as
	 * a market link gives its data URI, and none gives null; since each is consumed, the next call
	 * sees the start after it.
	 */
	private static String started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
	}

	private void checkIn() {
		// Check-in stores the member number that the menu and downloads need; the fake server
		// hands out 1.
		assertTrue(new Initialization(RuntimeEnvironment.getApplication()).checkIn());
	}

	private WebViewGameList openGameList() {
		// The list is fetched and cached first, so the activity is built after its data is stored.
		assertTrue(new FreeCharge(RuntimeEnvironment.getApplication()).getGameListData());
		return Robolectric.buildActivity(WebViewGameList.class).setup().get();
	}

	@Test
	public void theCoreOpensConsentThenTheMenuOnceAgreed() {
		Rasa rasa = Robolectric.buildActivity(Rasa.class).setup().get();
		// The core's free-charge call opens the consent popup while nothing is stored, and opens
		// the menu once infoAgree.txt holds Y.
		jccvt.freeCharge();
		assertEquals(PopupInfoAgree.class.getName(), started(rasa));
		data.fileInput("infoAgree.txt", "Y");
		jccvt.freeCharge();
		assertEquals(PopupFreeCharge.class.getName(), started(rasa));
	}

	@Test
	public void agreeingChecksInAndOpensTheMenu() throws Exception {
		PopupInfoAgree agree = Robolectric.buildActivity(PopupInfoAgree.class).setup().get();
		View check = agree.findViewById(R.id.fenreren_fc_btn_agreeCheck);
		// Each click on the box flips its background between the checked (_p) and unchecked (_n)
		// drawables.
		check.performClick();
		assertEquals(R.drawable.fenreren_fc_btn_infoagree_check_p, shadowOf(check.getBackground()).getCreatedFromResId());
		check.performClick();
		assertEquals(R.drawable.fenreren_fc_btn_infoagree_check_n, shadowOf(check.getBackground()).getCreatedFromResId());

		// Unticked, OK asks first; confirming ticks the box and goes on.
		agree.findViewById(R.id.fenreren_fc_btn_infoAgreeOK).performClick();
		// OK with the box unticked only raises a confirmation dialog, and nothing is stored yet.
		assertEquals("", data.fileOutput("infoAgree.txt"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Check-in runs off the UI thread, so the test waits until the next activity has started
		// rather than asserting at once.
		Host.waitFor(() -> shadowOf(agree).peekNextStartedActivity() != null);

		assertEquals(R.drawable.fenreren_fc_btn_infoagree_check_p, shadowOf(check.getBackground()).getCreatedFromResId());
		assertEquals("Y", data.fileOutput("infoAgree.txt"));
		// Agreeing stores Y, the member number from check-in and a recorded addInstalledGame call
		// before the menu opens with RESULT_OK.
		assertEquals("1", data.fileOutput("mbrSeq.txt"));
		assertTrue(server.recorded("addInstalledGame mbrSeq=1"));
		assertEquals(PopupFreeCharge.class.getName(), started(agree));
		assertEquals(Activity.RESULT_OK, shadowOf(agree).getResultCode());
	}

	@Test
	public void consentWithTheServerDownSaysSoAndCancelStoresTheRefusal() throws Exception {
		// With the server stopped before consent, check-in fails; a toast appears and no screen
		// starts.
		server.stop();
		PopupInfoAgree agree = Robolectric.buildActivity(PopupInfoAgree.class).setup().get();
		agree.findViewById(R.id.fenreren_fc_btn_agreeCheck).performClick();
		agree.findViewById(R.id.fenreren_fc_btn_infoAgreeOK).performClick();
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("서버와의 연결이 원활하지 않습니다.\n잠시 후 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());
		assertNull(started(agree));

		PopupInfoAgree refuse = Robolectric.buildActivity(PopupInfoAgree.class).setup().get();
		// Cancel stores the refusal as N and finishes with result 0, which is RESULT_CANCELED.
		refuse.findViewById(R.id.fenreren_fc_btn_infoAgreeCancle).performClick();
		assertEquals("N", data.fileOutput("infoAgree.txt"));
		assertTrue(refuse.isFinishing());
		assertEquals(0, shadowOf(refuse).getResultCode());
	}

	@Test
	public void theMenuNeedsAMemberAndOpensTheLists() throws Exception {
		PopupFreeCharge noMember = Robolectric.buildActivity(PopupFreeCharge.class).setup().get();
		// Before check-in no member number is stored, so the menu closes itself at once with a
		// toast.
		assertTrue(noMember.isFinishing());
		assertEquals("사용자 등록 작업이 제대로 진행되지 않았습니다.\n잠시 후 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());

		checkIn();
		PopupFreeCharge menu = Robolectric.buildActivity(PopupFreeCharge.class).setup().get();
		assertFalse(menu.isFinishing());
		menu.findViewById(R.id.fenreren_fc_btn_webGameList).performClick();
		// The game-list button fetches the list in the background before starting its screen,
		// hence the wait; the item-list button starts its screen directly.
		Host.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		assertEquals(WebViewGameList.class.getName(), started(menu));
		assertTrue(data.fileOutput("gameList.json").contains("Dragon Run"));
		menu.findViewById(R.id.fenreren_fc_btn_webItemList).performClick();
		assertEquals(WebViewItemList.class.getName(), started(menu));
		menu.findViewById(R.id.fenreren_fc_btn_popCancle).performClick();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void theGameListShowsGamesAndPagesOfNotices() throws Exception {
		checkIn();
		WebViewGameList list = openGameList();
		ListView games = list.findViewById(R.id.fenreren_fc_lv_gameList);
		// The fake server's list has three games; the first is not yet downloaded, so it shows the
		// download image, and its picture has loaded from its URL.
		assertEquals(3, games.getAdapter().getCount());
		View row = games.getAdapter().getView(0, null, games);
		assertEquals("Dragon Run", ((TextView) row.findViewById(R.id.fenreren_fc_txt_gameTitle)).getText().toString());
		assertEquals("하트 5개", ((TextView) row.findViewById(R.id.fenreren_fc_txt_gameDetail)).getText().toString());
		assertEquals(R.drawable.fenreren_fc_img_gamedown, shadowOf(row.findViewById(R.id.fenreren_fc_img_gameListDown).getBackground()).getCreatedFromResId());
		assertTrue(((ImageView) row.findViewById(R.id.fenreren_fc_img_gameListImage)).getDrawable() != null);

		ListView notices = list.findViewById(R.id.fenreren_fc_lv_noticeList);
		View more = list.findViewById(R.id.fenreren_fc_btn_noticeMoreView);
		// The first page holds five notices and the more button is shown with it.
		assertEquals(5, notices.getAdapter().getCount());
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// The page is fetched on a worker thread; the shown list changes only when the UI thread
		// handles the page (before then a layout pass would find the adapter changed under it).
		Handler pageLoaded = ReflectionHelpers.getField(list, "handler");
		// Polls for up to 15 seconds until message 0 is queued on the activity's handler; until
		// the UI thread runs it, the adapter still counts five.
		for (long end = System.currentTimeMillis() + 15000; !pageLoaded.hasMessages(0) && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		assertEquals(5, notices.getAdapter().getCount());
		// Handling the page adds two notices, seven in all, and hides the more button.
		Host.waitFor(() -> more.getVisibility() == View.GONE);
		assertEquals(7, notices.getAdapter().getCount());
		View noticeRow = notices.getAdapter().getView(6, null, notices);
		assertEquals("여름 이벤트", ((TextView) noticeRow.findViewById(R.id.fenreren_fc_txt_noticeTitle)).getText().toString());

		// Clicking the seventh notice (position 6) starts a detail screen showing that notice's
		// title, time and content, and its back button finishes it.
		notices.performItemClick(null, 6, 6);
		Intent detail = shadowOf(list).getNextStartedActivity();
		WebViewNoticeView view = Robolectric.buildActivity(WebViewNoticeView.class, detail).setup().get();
		assertEquals("여름 이벤트", ((TextView) view.findViewById(R.id.fenreren_fc_txt_noticeviewTitle)).getText().toString());
		assertEquals("2012-06-15 10:00", ((TextView) view.findViewById(R.id.fenreren_fc_txt_noticeviewTime)).getText().toString());
		assertEquals("여름 동안 보상이 두 배입니다.", ((TextView) view.findViewById(R.id.fenreren_fc_txt_noticeviewCont)).getText().toString());
		view.findViewById(R.id.fenreren_fc_btn_noticeViewPre).performClick();
		assertTrue(view.isFinishing());

		// The how-to button opens its popup, whose OK button closes it.
		list.findViewById(R.id.fenreren_fc_btn_popFCHowToUsePage).performClick();
		assertEquals(PopupFCHowToUsePage.class.getName(), started(list));
		PopupFCHowToUsePage howTo = Robolectric.buildActivity(PopupFCHowToUsePage.class).setup().get();
		howTo.findViewById(R.id.fenreren_fc_btn_howtouse_ok).performClick();
		assertTrue(howTo.isFinishing());
	}

	@Test
	public void downloadingRecordsTheGameAndOpensItsStore() throws Exception {
		checkIn();
		WebViewGameList list = openGameList();
		((ListView) list.findViewById(R.id.fenreren_fc_lv_gameList)).performItemClick(null, 0, 0);
		Intent choose = shadowOf(list).getNextStartedActivity();
		assertEquals(PopupSelectDownPage.class.getName(), choose.getComponent().getClassName());
		assertEquals(0, choose.getIntExtra("position", -1));

		PopupSelectDownPage stores = Robolectric.buildActivity(PopupSelectDownPage.class, choose).setup().get();
		View android = stores.findViewById(R.id.fenreren_fc_btn_androidMarketDown);
		assertEquals(R.drawable.fenreren_fc_img_androidmarketdown, shadowOf(android.getBackground()).getCreatedFromResId());
		android.performClick();
		// The market button records the download (member 1, game 11) with the server before
		// opening the game's market page.
		assertTrue(server.recorded("gameDown mbrSeq=1 gameSeq=11"));
		assertEquals("market://details?id=com.example.dragonrun", started(stores));

		// No store is installed here: each falls back to its install page, or says so.
		stores.findViewById(R.id.fenreren_fc_btn_tStoreDown).performClick();
		// The first store shows a toast and still opens a market page for installing itself, the
		// second opens its web page, and the third only shows a toast.
		assertEquals("티스토어를 설치해주세요.", ShadowToast.getTextOfLatestToast());
		assertEquals("market://details?id=com.skt.skaf.TSLAUNCHER", started(stores));
		stores.findViewById(R.id.fenreren_fc_btn_ollehStoreDown).performClick();
		assertEquals("http://olleh.kr/m", started(stores));
		stores.findViewById(R.id.fenreren_fc_btn_uPlusMarketDown).performClick();
		assertEquals("U+ 앱마켓이 없습니다.", ShadowToast.getTextOfLatestToast());
		stores.findViewById(R.id.fenreren_fc_btn_popSelectDownPageCancle).performClick();
		assertTrue(stores.isFinishing());

		// A store the game doesn't list keeps no listener.
		Intent second = new Intent(RuntimeEnvironment.getApplication(), PopupSelectDownPage.class).putExtra("position", 1);
		PopupSelectDownPage puzzle = Robolectric.buildActivity(PopupSelectDownPage.class, second).setup().get();
		// performClick returns true only when a click listener ran, so false here shows the button
		// is inert.
		assertFalse(puzzle.findViewById(R.id.fenreren_fc_btn_uPlusMarketDown).performClick());

		// Downloaded now, the game ignores clicks.
		WebViewGameList again = openGameList();
		View row = ((ListView) again.findViewById(R.id.fenreren_fc_lv_gameList)).getAdapter().getView(0, null, null);
		// Row 0 is rebuilt from the freshly fetched list, so the gamedownok image reflects the
		// recorded download.
		assertEquals(R.drawable.fenreren_fc_img_gamedownok, shadowOf(row.findViewById(R.id.fenreren_fc_img_gameListDown).getBackground()).getCreatedFromResId());
		((ListView) again.findViewById(R.id.fenreren_fc_lv_gameList)).performItemClick(null, 0, 0);
		assertNull(started(again));
	}

	@Test
	public void theItemListStoresRewardsThatReachTheCoreOnce() throws Exception {
		checkIn();
		// The core opens free charge, which marks the game to report the end on a later resume;
		// then the game pauses while the free-charge screens take over.
		ActivityController<Rasa> game = Robolectric.buildActivity(Rasa.class).setup();
		jccvt.freeCharge();
		game.pause();

		WebViewItemList none = Robolectric.buildActivity(WebViewItemList.class).setup().get();
		// Without any rewards the item list shows the no-reward image.
		assertEquals(R.drawable.fenreren_fc_img_nogetheart, shadowOf(((ImageView) none.findViewById(R.id.fenreren_fc_img_getheart)).getDrawable()).getCreatedFromResId());

		// Reporting a download of game 11 through setDownClick stores its reward, item 101, for
		// both the item list and the core.
		openGameList().setDownClick("11", "0", "0");
		WebViewItemList items = Robolectric.buildActivity(WebViewItemList.class).setup().get();
		assertEquals(R.drawable.fenreren_fc_img_getheart, shadowOf(((ImageView) items.findViewById(R.id.fenreren_fc_img_getheart)).getDrawable()).getCreatedFromResId());
		ListView list = items.findViewById(R.id.fenreren_fc_lv_itemList);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Dragon Run", ((TextView) row.findViewById(R.id.fenreren_fc_txt_itemTitle)).getText().toString());
		assertEquals("하트 5개", ((TextView) row.findViewById(R.id.fenreren_fc_txt_itemDetail)).getText().toString());
		List<com.fenreren.freecharge.info.Reward> rewards = new FreeCharge(items).getRewards();
		assertEquals(1, rewards.size());
		assertEquals(101, rewards.get(0).getItemSeq());

		Host.CORE_LOG.delete();
		// The core log is cleared so only these calls count: the first resume sends reward 101 and
		// then the end of free charge, while the pause and second resume send neither again
		// because the rewards are removed and the flag is cleared.
		game.resume().pause().resume();
		List<String> core = Host.coreLog();
		assertEquals(1, core.stream().filter(l -> l.equals("jcOnFreeCharge 101")).count());
		assertTrue(core.indexOf("jcOnEndFreeCharge") > core.indexOf("jcOnFreeCharge 101"));
		assertEquals(1, core.stream().filter(l -> l.equals("jcOnEndFreeCharge")).count());
		// The reward file is left empty after delivery.
		assertEquals("", data.fileOutput("reward.json"));
	}
}
