package velnerel.game.ms4.Google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import velnerel.game.ms4.AlarmPopup;
import velnerel.game.ms4.AlarmStarter;
import velnerel.game.ms4.GcmIntentService;
import velnerel.lib.GameView;
import velnerel.lib.GcmHelper;

/** Turn alarm, alarm popup and push messages, with Robolectric's AlarmManager, notifications and activities. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	final Application ctx = RuntimeEnvironment.getApplication();
	Game game;

	@After
	public void tearDown() {
		if (game != null) game.close();
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
	}

	NotificationManager ntf() {
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	void boot() {
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fires the next alarm as AlarmManager would and shows the activity it starts. */
	AlarmPopup fire() {
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		return Robolectric.buildActivity(AlarmPopup.class, shadowOf(ctx).getNextStartedActivity()).setup().get();
	}

	/** Login with 245 turns left sets alarm RID for when the 55 missing turns (3 min each) fill; a boot sets it again. */
	@Test
	public void loginSetsTurnAlarmAndBootRestoresIt() throws Exception {
		ntf().notify(1, new Notification());
		long t0 = System.currentTimeMillis();
		game = new Game(true);
		game.guestLogin();
		game.play.tap(300, 40);	// the nation bar reloads the main menu, whose nation data counts the turns
		game.settle();
		JSONObject json = new JSONObject(ctx.getSharedPreferences("MS4ALARM", 0).getString("ID=" + NationInfo.RID, "{}"));
		assertEquals(GcmIntentService.TYPE_TURN, json.getInt(AlarmPopup.JSON_CAT));
		long when = json.getLong(AlarmPopup.JSON_WHEN);
		assertEquals(t0 + 55 * 180000L, when, 30000);
		ShadowAlarmManager.ScheduledAlarm a = alarms().peekNextScheduledAlarm();
		assertEquals(when, a.getTriggerAtMs());
		assertEquals(AlarmPopup.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(0, shadowOf(ntf()).size());

		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm s : alarms().getScheduledAlarms()) am.cancel(s.operation);
		assertNull(alarms().peekNextScheduledAlarm());
		boot();
		assertEquals(when, alarms().peekNextScheduledAlarm().getTriggerAtMs());
	}

	/** A stored alarm whose time passed while the device was off is dropped at boot. */
	@Test
	public void bootDropsPastAlarm() throws Exception {
		JSONObject json = new JSONObject().put(AlarmPopup.JSON_RID, 5).put(AlarmPopup.JSON_WHEN, System.currentTimeMillis() - 1000);
		ctx.getSharedPreferences("MS4ALARM", 0).edit().putString("ID=5", json.toString()).commit();
		boot();
		assertNull(alarms().peekNextScheduledAlarm());
		assertFalse(ctx.getSharedPreferences("MS4ALARM", 0).contains("ID=5"));
	}

	/**
	 * With no game screen the alarm shows its popup (vibrating in vibrate mode) and a notification,
	 * with the text of its latest registration; OK brings the game forward.
	 */
	@Test
	public void alarmPopupShowsAndOkOpensGame() {
		((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		AlarmStarter.RegisterAlarm(ctx, 9, GcmIntentService.TYPE_TURN, "MS4", "a", 30);
		AlarmStarter.RegisterAlarm(ctx, 9, GcmIntentService.TYPE_TURN, "MS4", "턴이 다 찼습니다", 60);
		AlarmPopup p = fire();
		assertFalse(p.isFinishing());
		assertEquals("MS4", ((TextView) p.findViewById(R.id.title)).getText().toString());
		assertEquals("턴이 다 찼습니다", ((TextView) p.findViewById(R.id.text)).getText().toString());
		assertEquals(R.drawable.app_icon, shadowOf(((ImageView) p.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
		assertArrayEquals(new long[] {0, 300, 100, 200, 100, 100}, shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertEquals(1, shadowOf(ntf()).size());

		p.findViewById(R.id.dialogButtonOK).performClick();
		assertEquals(0, shadowOf(ntf()).size());
		Intent i = shadowOf(p).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(p.isFinishing());
	}

	/** Cancel closes the popup, and one left alone closes itself after 10 s. */
	@Test
	public void popupClosesOnCancelAndAfterTenSeconds() {
		AlarmStarter.RegisterAlarm(ctx, 9, GcmIntentService.TYPE_TURN, "MS4", "a", 60);
		AlarmPopup p = fire();
		p.findViewById(R.id.dialogButtonCancel).performClick();
		assertTrue(p.isFinishing());
		AlarmStarter.RegisterAlarm(ctx, 9, GcmIntentService.TYPE_TURN, "MS4", "a", 60);
		p = fire();
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertFalse(p.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(p.isFinishing());
	}

	/** Over a game screen the popup leaves only the notification; a category switched off closes it at once. */
	@Test
	public void popupOverGameOrSwitchedOff() throws Exception {
		game = new Game(false);
		AlarmStarter.RegisterAlarm(ctx, 9, GcmIntentService.TYPE_TURN, "MS4", "a", 60);
		AlarmPopup p = fire();
		assertTrue(p.isFinishing());
		assertNull(p.findViewById(R.id.title));
		assertEquals(1, shadowOf(ntf()).size());
		GcmIntentService.setNotificationType(ctx, true, true, false);
		AlarmStarter.RegisterAlarm(ctx, 9, GcmIntentService.TYPE_TURN, "MS4", "a", 60);
		assertTrue(fire().isFinishing());
		assertEquals(0, shadowOf(ntf()).size());
	}

	Intent push(String key, String text) {
		ctx.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("collapse_key", key).putExtra("text", text));
		shadowOf(Looper.getMainLooper()).idle();
		Intent svc = shadowOf(ctx).getNextStartedService();
		Robolectric.buildIntentService(GcmIntentService.class, svc).create().handleIntent();
		return shadowOf(ctx).getNextStartedActivity();
	}

	/**
	 * The login URL carries the push registration id; a push goes through the receiver and the
	 * service to the popup, unless its kind is switched off in Options.
	 */
	@Test
	public void pushIdAtLoginAndPushOpensPopup() throws Exception {
		game = new Game(true);
		game.toLogin();
		game.play.tap(game.button(GameView.getString(R.string.GuestLogin)));
		game.play.until(() -> game.net().strNextURL != null, 100);
		assertFalse(GcmHelper.regid.isEmpty());
		assertTrue(game.net().strNextURL.contains("&GCM=" + GcmHelper.regid + "&"));
		game.toMain();
		Intent i = push("Mail", "MS4\\n새 편지\\n하북에서 편지가 왔습니다");
		JSONObject json = new JSONObject(i.getStringExtra("json"));
		assertEquals("새 편지", json.getString(AlarmPopup.JSON_TITLE));
		assertEquals("하북에서 편지가 왔습니다", json.getString(AlarmPopup.JSON_MSG));
		assertEquals(GcmIntentService.TYPE_MAIL, json.getInt(AlarmPopup.JSON_CAT));

		game.play.tap(ReplayTest.find(game.net().mvMenu, "설정"));
		game.settle();
		game.play.tap(ReplayTest.find(game.net().mvMenu, "환경 설정"));
		game.settle();
		game.play.tap(ReplayTest.find(game.net().window, GameView.getString(R.string.opt_NTF_Mail)));
		game.settle();
		assertNull(push("Mail", "MS4\\n새 편지\\n또 왔습니다"));
		assertNotNull(push("War", "MS4\\n전쟁\\n하북이 쳐들어왔습니다"));
	}
}
