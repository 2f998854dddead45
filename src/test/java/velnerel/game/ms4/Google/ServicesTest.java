package velnerel.game.ms4.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import google.billing.util.PaidForTests;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlStatic;
import velnerel.lib.CtrlWindow;
import velnerel.lib.GameView;
import velnerel.lib.Image;

/** Purchases, ads, game services, sharing, pictures and blocked processes, mostly from MM_Main. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	Game game;

	@After
	public void tearDown() {
		PaidForTests.set(false);
		GameView.blockingMacro.clear();
		if (game != null) game.close();
	}

	MainActivity act() {
		return game.activity.get();
	}

	/** Logs in and opens MM_Main (menu 1093). */
	void services(boolean bGoogle) throws Exception {
		game = new Game(true);
		if (bGoogle) {
			game.toLogin().play.tap(game.button(GameView.getString(R.string.SignWithGP)));
			game.toMain();
		} else {
			game.guestLogin();
		}
		menu(1090, 1093);
	}

	/** Opens menu entries, going back to the top menu first when the first is not in view. */
	void menu(int... ids) {
		for (int i = 0; i < 3 && game.net().mvMenu.getChildByID(ids[0]) == null; i++) {
			act().onBackPressed();
			game.settle();
		}
		for (int id : ids) {
			game.play.tap(game.net().mvMenu.getChildByID(id));
			game.settle();
		}
	}

	/** Taps menu item n of the page. */
	void item(int n) {
		game.play.tap(game.net().window.getChildByID(BattleNet.BN_PAGE).getChildByID(CtrlRichTextBox.BTN_ID + n));
		game.settle();
	}

	String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	String msg() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	int dialogs() {
		return ShadowDialog.getShownDialogs().size();
	}

	Intent started() {
		game.play.frame();
		return shadowOf(act()).getNextStartedActivity();
	}

	/** 888 in the shop: the store stand-in answers unpaid, the player is told, the proxy closes unpaid. */
	@Test
	public void purchaseUnpaidFails() throws Exception {
		game = new Game(true).guestLogin();
		menu(1090, 1091);
		item(0);
		assertEquals("In-Apps billing failed.\r\nTry again later,please.", msg());
		assertEquals("구매하지 않았습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("상점", game.net().window.strTitle);
	}

	/** Paid (a test only): the purchase is consumed and its receipt goes to the server by the 888 link. */
	@Test
	public void paidPurchaseSendsReceipt() throws Exception {
		PaidForTests.set(true);
		game = new Game(true).guestLogin();
		menu(1090, 1091);
		item(0);
		assertEquals("MRK_BuyDone.asp", game.net().window.strTitle);
		assertTrue(game.net().src.toString().contains("\"productId\":\"ms4_cash_1100\""));
		assertEquals(0, dialogs());
	}

	/** 42 shows the banner and fits the page below it; MM_Ads (42 off, 996 on) hides it until 996 is off. */
	@Test
	public void bannerAndAdsFree() throws Exception {
		services(false);
		item(4);
		assertEquals(View.VISIBLE, act().mBanner.getVisibility());
		assertTrue(MainActivity.getBannerHeight() > 0);
		assertEquals(MainActivity.getBannerHeight(), game.net().window.y, 0);
		item(11);
		assertEquals(View.GONE, act().mBanner.getVisibility());
		assertEquals(0, game.net().window.y, 0);
		game.closePage();
		item(4);
		assertEquals(View.GONE, act().mBanner.getVisibility());
		assertEquals(0, dialogs());
		item(6);
		item(4);
		assertEquals(View.VISIBLE, act().mBanner.getVisibility());
	}

	/** One is readied at login (due), 31 shows it now, 40 readies the next, 41 with 1 shows it at the next page. */
	@Test
	public void interstitials() throws Exception {
		services(false);
		item(1);
		assertEquals(1, dialogs());
		item(2);
		item(12);
		assertEquals(1, dialogs());
		game.closePage();
		assertEquals(2, dialogs());
	}

	/** 892 plays a video; blocked in Options none loads at the next start, 1093 says so and 892 tells there is none. */
	@Test
	public void videoUnlessBlocked() throws Exception {
		services(false);
		assertTrue(game.net().src.toString().contains("동영상 광고 1"));
		item(5);
		assertEquals(1, dialogs());
		menu(1100, 1106);
		game.play.tap(game.net().window.getChildByID(1035));
		game.closePage();
		game.close();
		services(false);
		assertTrue(game.net().src.toString().contains("동영상 광고 0"));
		item(5);
		assertEquals(GameView.getString(R.string.warning_noVideo_message), ShadowToast.getTextOfLatestToast());
	}

	/** A guest is asked to sign in first. */
	@Test
	public void gameServicesNeedSignIn() throws Exception {
		services(false);
		item(9);
		assertEquals(GameView.getString(R.string.GPGSRequired), ShadowToast.getTextOfLatestToast());
	}

	/** MM_Main's scene 7 submits a score (14) and unlocks one (16); 17, menu 1055, LEADERBOARD: and 15 show them. */
	@Test
	public void achievementsAndLeaderboards() throws Exception {
		services(true);
		item(9);
		assertEquals("업적 (1): ms4_first_visit\n", alert());
		item(8);
		assertEquals("ms4_power: Local Tester: 1200", alert());
		menu(1050);
		CtrlBase m = game.net().mvMenu.getChildByID(1055);
		assertEquals("업적(1)", m.strTitle);
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		menu(1055);
		assertNotSame(last, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("업적 (1): ms4_first_visit\n", alert());
		menu(1056);
		assertEquals("순위표", game.net().window.strTitle);
		assertEquals("ms4_power: Local Tester: 1200", alert());
	}

	/** 32 asks (1303) and shares the store link; 777, 778 and an https link start their intents. */
	@Test
	public void shareAndLinks() throws Exception {
		services(false);
		item(7);
		assertEquals(1303, game.app.nQScene);
		CtrlWindow q = game.app.qwindow;
		CtrlBase yes = q.child.getNext();
		game.play.tap(yes.x + q.x + 20, yes.y + q.y + yes.height / 2);
		Intent share = started();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals("MS4 https://play.google.com/store/apps/details?id=velnerel.game.ms4.Google",
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		item(14);
		assertEquals("market://details?id=velnerel.game.ms4.Google", started().getDataString());
		item(15);
		assertEquals("market://search?q=MS4", started().getDataString());
		item(16);
		assertEquals("https://www.example.com/ms4", started().getDataString());
	}

	/** The UI handler's device jobs: phone call, keyboard, picture, message box, wait dialog, KakaoLink. */
	@Test
	public void deviceHandlerCodes() throws Exception {
		game = new Game(false).toLogin();
		GameView.callPhone("0212345678");
		assertEquals("tel:0212345678", started().getDataString());
		GameView.showKeyboard(null);
		game.play.frame();
		assertTrue(shadowOf(act().getSystemService(InputMethodManager.class)).isSoftInputVisible());
		Uri[] got = new Uri[1];
		GameView.takePicture(uri -> got[0] = uri);
		game.play.frame();
		IntentForResult r = shadowOf(act()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
		shadowOf(act()).receiveResult(r.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		assertNotNull(Image.createImage(got[0], 8, 8));
		GameView.showMessageBox("편지");
		game.play.frame();
		assertEquals("편지", msg());
		GameView.showWaitDialog(true);
		game.play.frame();
		assertTrue(act().mWaitDialog.isShowing());
		GameView.showWaitDialog(false);
		game.play.frame();
		assertFalse(act().mWaitDialog.isShowing());
		PackageInfo kakao = new PackageInfo();
		kakao.packageName = MainActivity.KAKAOTALK;
		shadowOf(act().getPackageManager()).installPackage(kakao);
		GameView.kakaoLink("초대");
		assertEquals(MainActivity.KAKAOTALK, started().getPackage());
	}

	/** The account's photo (a file here) is the face on the main screen; SET_Photo's 33 puts the new one there. */
	@Test
	public void photoIsTheFace() throws Exception {
		services(true);
		CtrlStatic face = BattleNet.myFace;
		assertTrue(game.app.dlg.hasChild(face));
		assertTrue(game.play.until(() -> face.imgStatic != null, 200));
		item(10);
		assertEquals("http://images.example/ms4/7.jpg", NationInfo.urlPhoto);
		assertFalse(game.app.dlg.hasChild(face));
		assertTrue(game.app.dlg.hasChild(BattleNet.myFace));
	}

	/** Guild_Mark: own emblem from the cache, another filled by reqgi.asp's 1001, the ruler (X200); 101 picks, 102 uploads and caches. */
	@Test
	public void guildEmblem() throws Exception {
		services(false);
		item(13);
		CtrlBase rtb = game.net().window.getChildByID(BattleNet.BN_PAGE);
		CtrlStatic own = (CtrlStatic) rtb.getChildByID(133554433);
		Image cached = BattleNet.imgGuild.loadCachedImage(1);
		assertSame(cached, own.imgStatic);
		assertSame(BattleNet.imgGuild.loadCachedImage(2), ((CtrlStatic) rtb.getChildByID(133554434)).imgStatic);
		assertNotNull(BattleNet.imgGuild.loadCachedImage(2));
		assertNotNull(((CtrlStatic) rtb.getChildByID(233554433)).imgStatic);
		item(0);
		IntentForResult pick = shadowOf(act()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File f = new File(act().getCacheDir(), "emblem.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(act()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		Image picked = own.imgStatic;
		assertNotSame(cached, picked);
		item(1);
		assertTrue(game.net().strNextURL.startsWith("reqgi.asp?up=1&id=1&img="));
		assertSame(picked, BattleNet.imgGuild.loadCachedImage(1));
	}

	/** A page's scene 21000 names are watched: a touch while one runs shows the macro warning. */
	@Test
	public void blockedProcessWarns() throws Exception {
		services(false);
		shadowOf(act().getSystemService(ActivityManager.class)).setProcesses(List.of(
				new RunningAppProcessInfo("com.example.automacro", 99, new String[] {"com.example.automacro"})));
		item(12);
		game.play.tap(240, 700);
		assertTrue(game.play.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 200));
		assertEquals(GameView.getString(R.string.warning_macro) + "\r\ncom.example.automacro",
				msg());
	}
}
