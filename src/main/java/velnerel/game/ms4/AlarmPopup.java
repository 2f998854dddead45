/*
 * Shows a local alarm or pushed message as a sound or vibration, a status-bar notification and,
 * unless the game screen is up, a small dialog over the lock screen. Callers describe the alarm as
 * a JSON string in the "json" extra, using the JSON_ keys below. buildIntent wraps that JSON into
 * a PendingIntent for AlarmManager, while GcmIntentService sends one directly. onCreate parses the
 * JSON and drops it if its category is switched off. showDialog then plays the effect, posts the
 * notification and builds the dialog, and the activity closes itself after ten seconds, on either
 * button, or on any failure.
 */
package velnerel.game.ms4;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import velnerel.game.ms4.Google.MainActivity;
import velnerel.game.ms4.Google.R;
import velnerel.lib.GameView;

import org.json.JSONException;
import org.json.JSONObject;

/** Alarm message handler
 *
 */
public class AlarmPopup extends Activity{
	/**
	 * Keys of the alarm JSON: icon and sound hold drawable and raw resource IDs read with getInt,
	 * When holds epoch milliseconds, and Category holds one of the GcmIntentService TYPE_ bits,
	 * also read as an int.
	 */
	public static final String JSON_RID = "RID";	//int
	public static final String JSON_TITLE = "title";	//String
	public static final String JSON_MSG = "message";	//String
	public static final String JSON_WHEN = "When";	//long
	public static final String JSON_ICON = "icon";	//int
	public static final String JSON_SOUND = "sound";
	public static final String JSON_CAT = "Category";
	
	/** create start intent for the given alarm
	 * @param context
	 * @param reqCode
	 * @param json
	 * @return
	 */
	public static PendingIntent buildIntent(Context context, int reqCode, JSONObject json) {
		// Extras do not count when PendingIntents are matched, so the request code is what keeps
		// alarms with different IDs apart. FLAG_ONE_SHOT lets each one fire only once, and
		// FLAG_UPDATE_CURRENT puts the new extras into an alarm of the same ID still pending.
		return PendingIntent.getActivity(context, reqCode, 
				new Intent(context, AlarmPopup.class).putExtra("json", json.toString()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView add content,
		// otherwise requestWindowFeature throws; the theme is switched while the keyguard is up so
		// the popup fills the screen.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE); 
		if(km != null && km.inKeyguardRestrictedInputMode()) { 
			setTheme(android.R.style.Theme_NoTitleBar_Fullscreen); //自動鍵盤鎖定中
		} 
	    // These flags let the popup appear over a locked screen, wake the display and keep it on
	    // while the popup lasts, and dim whatever lies behind it.
	    getWindow().addFlags(
		      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD     // 強制鍵盤解鎖
		      |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED     // 開啟螢幕
		      |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
		      |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		      |WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    // Colour 0 is fully transparent ARGB, so only the dialog layout and the dim behind it are
	    // visible.
	    getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		super.onCreate(savedInstanceState);		
		JSONObject json;
		try {
			Bundle extras = getIntent().getExtras();
			json = new JSONObject(extras.getString("json"));
			// The category is tested against the same bitmask the player sets through
			// setNotificationType, so a switched-off category ends here with no sound,
			// notification or dialog; a missing key throws and also ends the activity.
			if(GcmIntentService.IsEnabled(this, json.getInt(JSON_CAT))==false) {
				finish(); return;	//check selection
			}
		} catch (JSONException e) {
			e.printStackTrace();
			finish(); return;	//no dialog for remains
		}

		// showDialog throws on any missing icon, sound, title or message key, and any such failure
		// simply closes the activity.
		try {
			showDialog(json);
		} catch(Exception ce) {
			finish(); //no dialog for quit
			return;
		}
		
		// The timer runs only when showDialog returned normally, including the case where it
		// already finished the activity because the game screen is showing.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				finish();
		}}, 10000);	//auto quit after 10 seconds
	}
	
	/** Display Dialog
	 * @param json
	 * @throws Exception 
	 */
	void showDialog(JSONObject json) throws Exception {
		// Effect and notification come before the game-screen check, so a player inside the game
		// still hears the alarm and gets the notification, and only the dialog is skipped.
		int icon = json.getInt(JSON_ICON);
		int sound = json.getInt(JSON_SOUND);
		final String title = json.getString(JSON_TITLE);
		final String message = json.getString(JSON_MSG); 
		doEffect(sound); //sound effect
		showNotification(icon, title, message);
		
		if(MainActivity.mGameView != null) {	/// if game screen, do not display dialog
			finish();
			return;
		}
		setContentView(R.layout.alarm);
		//set dialog
		TextView tv =(TextView)findViewById(android.support.v4.R.id.title);
		tv.setText(title);
		tv =(TextView)findViewById(android.support.v4.R.id.text);
		tv.setText(message);
		ImageView img = (ImageView)findViewById(R.id.image);
		if(img!=null) img.setImageResource(icon);
		Button b = (Button)findViewById(R.id.dialogButtonOK);
		if(b!=null) b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The notification was posted with the message as tag and the icon resource as ID,
				// so the same pair removes exactly that one before the game is brought forward;
				// REORDER_TO_FRONT moves a running MainActivity to the front instead of stacking a
				// new one.
				if(mNotificationManager!=null)
					mNotificationManager.cancel(message, icon);	//cancel notification panel
				startActivity(new Intent(AlarmPopup.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				finish();		
			}
		});

		b = (Button)findViewById(R.id.dialogButtonCancel);
		if(b!=null) b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();			
			}
		});
	}
	
	/**
	 * Fetched lazily by showNotification; the OK button relies on it being set, which showDialog
	 * ensures by calling showNotification before the buttons exist.
	 */
	NotificationManager mNotificationManager=null;
	void showNotification(int icon, String title, String message) {
		if(mNotificationManager==null)
			mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    // Tapping the notification opens MainActivity; request code 0 with FLAG_CANCEL_CURRENT
	    // replaces whatever earlier content intent used that code.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	            new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(icon)
	    .setContentTitle(title)
	    .setStyle(new NotificationCompat.BigTextStyle()
	    .bigText(message))
	    .setContentText(message);
	    mBuilder.setContentIntent(contentIntent);
	    // Tag and ID together identify the notification: two alarms with the same message and icon
	    // replace each other, while different messages stack, e.g. two mail pushes with different
	    // texts give two entries.
	    mNotificationManager.notify(message, icon, mBuilder.build());    
	}
	
	public static void RemoveAllNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();		
	}
	
	/**
	 * Only a normal ringer mode plays the sound; vibrate mode runs a one-shot pattern, silent mode
	 * does nothing, and any exception is swallowed so the popup still shows.
	 */
	void doEffect(int soundRid) {
        AudioManager am= (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        try {
			switch(am.getRingerMode()){
			case AudioManager.RINGER_MODE_NORMAL:
				GameView.playEffect(this, soundRid, 100);
				break;
			// 靜音+震動
			case AudioManager.RINGER_MODE_VIBRATE:
				// The pattern starts at once (0 ms delay), then alternates on and off: 300 on, 100
				// off, 200 on, 100 off, 100 on, about 0.8 s in all; repeat index -1 plays it once.
				long [] pattern = {0, 300, 100, 200, 100, 100};   // 停止 開啟 停止 開啟
				vibrator.vibrate(pattern, -1);
				break;	
			// 安靜模式
			case AudioManager.RINGER_MODE_SILENT:
				break;	
			}
		} catch(Exception e) {/*no feed back*/}
	}
}
