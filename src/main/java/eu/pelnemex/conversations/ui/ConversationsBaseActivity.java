package eu.pelnemex.conversations.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.colntok.voicecall.R;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.persistence.DatabaseBackend;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.BadgeDrawable;
import eu.pelnemex.conversations.ui.threebytes.NativeAdManager;

/**
 * Base of the app's list screens: binds XmppConnectionService and calls onServiceReady once it is
 * bound, keeps the friend-requests badge of the options menu current, opens the requests screen,
 * and offers the ad hooks and the Facebook login prompt. The binder is the service's XmppBinder.
 */
public abstract class ConversationsBaseActivity extends Activity {

	/** Broadcast when a friend request comes in; open screens refresh their badge. */
	public static String friendRequestAction = "eu.pelnemex.conversations.FRIEND_REQUEST";

	/**
	 * Activities started from within the app and not yet left: starting one adds one, the user
	 * leaving a screen takes one off. Reaching -1 means the user left the app itself.
	 */
	public static int activityResultCount = 0;

	/** Firebase push-id characters in the order of their value. */
	private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

	public XmppConnectionService xmppService;
	protected boolean xmppConnectionServiceBound = false;

	/** Native ads placed in the lists (ContactAdapter renders them). */
	public NativeAdManager.NativeAd adSlotA, adSlotB, adSlotC,
			adSlotD, adSlotE;

	private NativeAdManager interstitialAds;
	/** An interstitial asked for while leaving a screen; shown by the screen that comes back. */
	private static boolean interstitialPending = false;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			xmppService = ((XmppConnectionService.XmppBinder) service).getService();
			xmppConnectionServiceBound = true;
			onServiceReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			xmppConnectionServiceBound = false;
		}
	};

	private final BroadcastReceiver friendRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			invalidateOptionsMenu();
			onUiRefresh();
		}
	};

	/** Called on the main thread each time the service has been bound. */
	abstract void onServiceReady();

	/** Called when a friend request has come in, after the menu was refreshed. */
	void onUiRefresh() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		interstitialAds = new NativeAdManager(this, 1, null, NativeAdManager.AdPlacement.FIREBASE_LIST);
		interstitialAds.load();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, XmppConnectionService.class);
		startService(intent);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/** Redraws the friend-requests badge, which may have changed while another screen was in front. */
	@Override
	protected void onResume() {
		super.onResume();
		invalidateOptionsMenu();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(friendRequestReceiver, new IntentFilter(friendRequestAction), RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(friendRequestReceiver, new IntentFilter(friendRequestAction));
		if (interstitialPending && canShowAdNow(true))
			interstitialPending = false;
	}

	@Override
	protected void onPause() {
		unregisterReceiver(friendRequestReceiver);
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (xmppConnectionServiceBound) {
			unbindService(serviceConnection);
			xmppConnectionServiceBound = false;
		}
		super.onStop();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		activityResultCount++;
		super.startActivityForResult(intent, requestCode, options);
	}

	@Override
	protected void onUserLeaveHint() {
		activityResultCount--;
		if (activityResultCount == -1) {
			setOffline(this);
			activityResultCount = 0;
		}
	}

	/** The user left the app: the connection service stops until a screen or a message starts it again. */
	public static void setOffline(Context context) {
		context.stopService(new Intent(context, XmppConnectionService.class));
	}

	public SharedPreferences getDefaultPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_friend_requests) {
			startActivity(new Intent(this, PendingInviteContactActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Shows the number of friend requests received and not yet answered on the item's icon. */
	public void updateMenuBadge(MenuItem item, Context context) {
		int count = DatabaseBackend.getInstance(context).getRequests(true).size();
		LayerDrawable icon = (LayerDrawable) item.getIcon().mutate();
		Drawable badge = icon.findDrawableByLayerId(R.id.ic_badge);
		if (!(badge instanceof BadgeDrawable))
			badge = new BadgeDrawable(context);
		((BadgeDrawable) badge).setCount(count);
		icon.setDrawableByLayerId(R.id.ic_badge, badge);
		item.setIcon(icon);
	}

	/** The last-seen time a user-list key stands for: a push id's first 8 characters hold its ms. */
	public long getSeenTime(String key) {
		if (key == null || key.length() < 8)
			return 0;
		long time = 0;
		for (int i = 0; i < 8; i++) {
			int value = PUSH_CHARS.indexOf(key.charAt(i));
			if (value < 0)
				return 0;
			time = time * 64 + value;
		}
		return time;
	}

	public void switchToConversation(Conversation conversation) {
		Intent intent = new Intent(this, ConversationActivity.class);
		intent.putExtra(ConversationActivity.CONVERSATION, conversation.getUuid());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/** Asks for a Facebook login; on confirm the landing screen opens its Facebook login. */
	public void showFacebookLoginDialog(View caller) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Login");
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setMessage("You need Facebook login to continue chat/call.");
		builder.setNeutralButton(this.getString(R.string.cancel), null);
		builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				Intent intent = new Intent();
				intent.setClassName(ConversationsBaseActivity.this,
						"eu.pelnemex.conversations.ui.threebytes.LandingActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("fourceFBLogin", true);
				startActivity(intent);
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Whether an interstitial is loaded; with show, it is shown at once and the next one loads.
	 */
	public boolean canShowAdNow(boolean show) {
		if (!interstitialAds.isLoaded())
			return false;
		if (show) {
			NativeAdManager.NativeAd ad = interstitialAds.getNativeAd();
			FrameLayout frame = new FrameLayout(this);
			interstitialAds.getAdView(ad, frame, (ViewGroup) getWindow().getDecorView(), this);
			new AlertDialog.Builder(this).setView(frame).setPositiveButton("Close", null).show();
			interstitialAds.load();
		}
		return true;
	}

	/**
	 * Shows a loaded interstitial; when leaving, the screen the user returns to shows it. Returns
	 * whether one is shown, so the caller knows this screen stops for it.
	 */
	public boolean maybeShowInterstitial(boolean leaving) {
		if (!leaving)
			return canShowAdNow(true);
		if (!interstitialAds.isLoaded())
			return false;
		interstitialPending = true;
		return true;
	}
}
