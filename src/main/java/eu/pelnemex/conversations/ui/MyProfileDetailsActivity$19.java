package eu.pelnemex.conversations.ui;

import android.content.Context;

/**
 * Forwards swipe and tap gestures to the owning profile screen. The swipe handlers are passed a
 * null view.
 */
class MyProfileDetailsActivity$19 extends MyProfileDetailsActivity.SwipeTouchListener {
	final MyProfileDetailsActivity profileActivity;

	MyProfileDetailsActivity$19(MyProfileDetailsActivity activity, Context context) {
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
