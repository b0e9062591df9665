/*
 * Shows one user's profile from intent extras and steps through their pictures by index. onCreate
 * reads the extras, and on the own profile the stored name and id, works out the picture count and
 * draws the first picture. Swipes on the picture move picIndex and redraw through showPicture. On
 * the own profile a tap starts the camera with a file path that survives recreation, and a
 * successful result stores that path as DEFAULT_PICTURE, which showPicture then prefers over every
 * other source.
 */
package eu.pelnemex.conversations.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.colntok.voicecall.R;

import java.io.File;
import java.util.Arrays;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.Custom_CameraActivity;

/**
 * A user's profile: name, country or city, last seen and pictures, which swipes on the picture
 * step through. On the own profile a tap on the picture takes a new one with the camera, and that
 * picture becomes the user's DEFAULT_PICTURE.
 */
public class MyProfileDetailsActivity extends Activity {

	static final int REQUEST_TAKE_PICTURE = 1;
	private static final String GRAPH_PICTURE = "https://graph.facebook.com/v2.5/%s/picture?type=large";

	private boolean ownProfile;
	private String profileId;
	private String profileFbId;
	private int picCount;
	/**
	 * Zero-based index of the shown picture, kept between 0 and picCount - 1 by the swipe
	 * handlers.
	 */
	private int picIndex = 0;
	/**
	 * Set just before the camera starts and saved with the instance state, so the result can still
	 * be stored if this screen is recreated meanwhile.
	 */
	private String takenPicturePath;

	private ImageView pictureView;
	private TextView pictureIndexView;

	/** Turns swipes and taps on a view into onSwipeLeft, onSwipeRight and onTap. */
	public class SwipeTouchListener implements View.OnTouchListener {
		private static final int SWIPE_DISTANCE = 100;
		private static final int SWIPE_VELOCITY = 100;

		private final GestureDetector gestureDetector;

		public SwipeTouchListener(Context context) {
			gestureDetector = new GestureDetector(context, new GestureListener());
		}

		public void onSwipeLeft() {
		}

		public void onSwipeRight() {
		}

		public void onTap() {
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event makes the detector's onTouchEvent return true, so the
				// view keeps receiving the rest of the gesture; otherwise no fling or tap would be
				// seen.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// Only a mostly horizontal fling counts: for example dx = -150, dy = 20 and
				// velocityX = -800 passes and is a left swipe, while dx = 80 fails the 100-pixel
				// distance.
				if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < SWIPE_DISTANCE
						|| Math.abs(velocityX) < SWIPE_VELOCITY)
					return false;
				if (dx > 0)
					onSwipeRight();
				else
					onSwipeLeft();
				return true;
			}
		}
	}

	/**
	 * Forwards swipe and tap gestures to the owning profile screen. The swipe handlers are passed a
	 * null view.
	 */
	static class PictureTouchListener extends SwipeTouchListener {
		final MyProfileDetailsActivity profileActivity;

		PictureTouchListener(MyProfileDetailsActivity activity, Context context) {
			// The superclass is an inner class of the activity, so its constructor needs an
			// enclosing instance, which this qualified super call supplies.
			activity.super(context);
			this.profileActivity = activity;
		}

		@Override
		public void onSwipeLeft() {
			profileActivity.onSwipeLeftProfile(null);
		}

		@Override
		public void onSwipeRight() {
			profileActivity.onSwipeRightProfile(null);
		}

		@Override
		public void onTap() {
			profileActivity.handleTap();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile_details);
		pictureView = (ImageView) findViewById(R.id.profile_picture);
		pictureIndexView = (TextView) findViewById(R.id.profile_picture_index);
		pictureView.setOnTouchListener(new PictureTouchListener(this, this));

		if (savedInstanceState != null)
			takenPicturePath = savedInstanceState.getString("takenPicturePath");
		Intent intent = getIntent();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		ownProfile = intent.getBooleanExtra("ownProfile", false);
		profileId = intent.getStringExtra("profileId");
		String name = intent.getStringExtra("profileName");
		if (ownProfile) {
			name = preferences.getString("USER_NAME", null);
			profileFbId = preferences.getString("USER_FB_ID", null);
			findViewById(R.id.profile_hint).setVisibility(View.VISIBLE);
		} else {
			profileFbId = intent.getStringExtra("profileFbId");
		}
		// The count may arrive as a number or as a digit string; anything else, or a count below
		// 1, gives one picture, and so does the own profile. For example "3" gives 3 and "x" gives
		// 1.
		Object count = intent.getExtras() == null ? null : intent.getExtras().get("profilePicCount");
		picCount = count instanceof Number ? ((Number) count).intValue() : 1;
		if (count instanceof String && ((String) count).matches("\\d+"))
			picCount = Integer.parseInt((String) count);
		if (ownProfile || picCount < 1)
			picCount = 1;

		((TextView) findViewById(R.id.profile_name)).setText(name);
		String location = intent.getStringExtra("profileCountry");
		// country_code and country_name are parallel arrays: a code found at position p is shown
		// as the name at p, otherwise the raw value is kept; a city is then prefixed as "city,
		// location".
		int position = Arrays.asList(getResources().getStringArray(R.array.country_code)).indexOf(location);
		if (position > -1)
			location = getResources().getStringArray(R.array.country_name)[position];
		if (intent.getStringExtra("profileCity") != null)
			location = intent.getStringExtra("profileCity") + ", " + location;
		((TextView) findViewById(R.id.profile_location)).setText(location);
		String lastSeen = intent.getStringExtra("profileLastSeen");
		if (lastSeen != null)
			((TextView) findViewById(R.id.profile_last_seen)).setText("Last seen "
					+ DateUtils.getRelativeTimeSpanString(Long.parseLong(lastSeen)));
		showPicture();
	}

	/** The picture at picIndex: the own taken picture, a URL, a Facebook picture or the avatar. */
	private void showPicture() {
		// The counter reads, for example, "2 / 3" at picIndex 1 of 3 pictures, and is empty when
		// there is only one.
		pictureIndexView.setText(picCount > 1 ? (picIndex + 1) + " / " + picCount : "");
		String defaultPicture = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("DEFAULT_PICTURE", null);
		// On the own profile a picture taken on this device wins, whatever the index.
		if (ownProfile && defaultPicture != null) {
			Glide.with(this).load(new File(defaultPicture)).placeholder(R.drawable.profile_placeholder)
					.centerCrop().into(pictureView);
			return;
		}
		// Index 0 tries the Facebook id first; an empty or missing id, and every later index,
		// falls back to the avatar of profileId, or of profileId + "_" + index, e.g. "abc_2" for
		// the third picture.
		String picture = picIndex == 0 ? profileFbId : null;
		if (picture == null || picture.equals(""))
			picture = XmppConnectionService.getAvatarUrl(picIndex == 0 ? profileId : profileId + "_" + picIndex,
					getApplicationContext(), "large");
		if (picture == null) {
			pictureView.setImageResource(R.drawable.profile_placeholder);
			return;
		}
		// A value that is not already a web address is taken as a Facebook id and put into the
		// graph picture address.
		if (!picture.startsWith("http"))
			picture = String.format(GRAPH_PICTURE, picture);
		Glide.with(this).load(picture).placeholder(R.drawable.profile_placeholder).centerCrop().into(pictureView);
	}

	/** The next picture. */
	public void onSwipeLeftProfile(View view) {
		if (picIndex + 1 < picCount) {
			picIndex++;
			showPicture();
		}
	}

	/** The previous picture. */
	public void onSwipeRightProfile(View view) {
		if (picIndex > 0) {
			picIndex--;
			showPicture();
		}
	}

	/** On the own profile, a tap on the picture takes a new one. */
	void handleTap() {
		if (!ownProfile)
			return;
		// A timestamped name in the app's private files directory gives each capture its own file;
		// the camera screen receives the path under the extra "uri".
		takenPicturePath = new File(getFilesDir(), "profile_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
		Intent intent = new Intent(this, Custom_CameraActivity.class);
		intent.putExtra("uri", takenPicturePath);
		startActivityForResult(intent, REQUEST_TAKE_PICTURE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("takenPicturePath", takenPicturePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture or a lost path leaves DEFAULT_PICTURE unchanged.
		if (requestCode == REQUEST_TAKE_PICTURE && resultCode == RESULT_OK && takenPicturePath != null) {
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
					.putString("DEFAULT_PICTURE", takenPicturePath).apply();
			showPicture();
		}
	}
}
