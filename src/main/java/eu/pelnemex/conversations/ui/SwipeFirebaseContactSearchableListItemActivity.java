/*
 * Shows user profiles read from a Firebase Realtime Database path as a swipeable card stack. A
 * right swipe records an invite and creates a contact, a left swipe drops the card, and a tap
 * opens a profile screen. The path in searchType is built from a list kind, a gender filter suffix
 * and, for nearby lists, a country segment. onServiceReady loads the newest page of pageSize users
 * with listeners it removes after the first value event, and loadMoreUsers appends the page of
 * older keys ending at lastKey. The users list is shared with ContactCardAdapter, so changes to it
 * are followed by notifyDataSetChanged, while the static cardCount counts swipes and decides when
 * native or Google ads cover the stack.
 */
package eu.pelnemex.conversations.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.colntok.voicecall.R;
import com.facebook.ads.NativeAdView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.threebytes.callapi.CallService;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.FirebaseUser;
import eu.pelnemex.conversations.ui.threebytes.NativeAdManager;
import eu.pelnemex.conversations.ui.threebytes.UserAgreementDialogFragment;
import eu.pelnemex.conversations.ui.threebytes.tindercard.SwipeCard;
import eu.pelnemex.conversations.ui.threebytes.tindercard.SwipeFlingAdapterView;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shows users from a Firebase list as swipeable cards. Swiping right sends an invite,
 * swiping left skips the user.
 */
public class SwipeFirebaseContactSearchableListItemActivity extends ConversationsBaseActivity implements
                                                                                               NativeAdManager.NativeAdCallback {
    /**
     * Card stack view. It reads cards through adapter and reports swipes and taps to the listeners
     * set up in onCreate.
     */
    private SwipeFlingAdapterView cardStack;
    /**
     * Cards in display order, with index 0 as the top card. This same list object is handed to
     * ContactCardAdapter, so the adapter sees every change once notifyDataSetChanged is called.
     * The first page inserts newer keys at the front, and load-more appends older keys at the end.
     */
    private ArrayList<SwipeCard> users;

    /**
     * Parallel resource arrays: countryNames[i] is the display name for countryCodes.get(i). They
     * turn a stored code into a name on a card and give the country dialog its preselected entry.
     */
    private String[] countryNames;
    private List<String> countryCodes;
    /**
     * Country used by nearby searches. It stays null until setupCountry resolves it or the country
     * dialog sets it.
     */
    private String countryCode = null;

    /**
     * Path below databaseUrl, for example "newff" or "nearbyfm/country/US". applyGenderFilter and
     * setupCountry assemble it.
     */
    private String searchType;
    private int pageLoadCount = 0;
    /**
     * loadedCount counts the children delivered for the current page, including ones later skipped
     * as boundary, roster or duplicate entries. showLoadMoreButton compares it with pageSize to
     * tell whether a full page came back.
     */
    private int unusedCount = 0, loadedCount = 0, pageSize = 40;
    Runnable pendingAction = null;
    /**
     * Index into countryCodes of the selected country. -1 means none is known and leaves the
     * country dialog with no checked entry.
     */
    int countryIndex = -1;
    TextView emptyText;
    Query usersQuery;
    DatabaseReference usersRef;
    /** The account of the first page's cards; older pages use it too while there is no real one. */
    Account usersAccount;
    private String databaseUrl;
    ChildEventListener usersChildListener;
    ValueEventListener usersValueListener;
    FloatingActionMenu filterMenu = null;
    FloatingActionButton newUsersFab, trendingFab, nearbyFab;
    /**
     * Seeded from the stored user agreement flag and set to true after each card the first page
     * adds. Together with loadedCount == 1, it decides whether a page's first card advances
     * cardCount.
     */
    boolean refreshPending = false;
    /**
     * Static, so it is shared by every instance; onCreate and each reload reset it to 0. It counts
     * swipes since the last reset, triggers ads on multiples of 7 and 14, and picks the ad slot in
     * getAdView and showAdOrFallback.
     */
    private static int cardCount = 0;
    /**
     * Key of the oldest child in the last loaded page. loadMoreUsers queries up to and including
     * it, and null means there is nothing to page back from.
     */
    private String lastKey = null;
    /**
     * Preference key of the selected filter, stored as the filter dialog index plus one.
     * applyGenderFilter turns 1 into an "f" suffix and 2 into "m".
     */
    private String filterKey = "selected_filter";
    public boolean ready = false;
    private Button loadMoreButton;
    /**
     * The load-more query and its listeners are kept apart from the first-page ones, so each pair
     * can be detached on its own.
     */
    DatabaseReference loadMoreRef;
    Query loadMoreQuery;
    ChildEventListener loadMoreChildListener;
    ValueEventListener loadMoreValueListener;
    /**
     * Static so that hideCardBackground can reach it. It points to the adapter of the most
     * recently created instance.
     */
    public static ContactCardAdapter adapter;
    /**
     * Holder last bound or created in getView, shared through this static field.
     */
    public static CardViewHolder cardHolder;
    /**
     * Google native express ad built in setupAds. adLoaded turns true only when its listener
     * reports a load, and showAdOrFallback shows the view only then.
     */
    NativeExpressAdView adView = null;
    boolean adLoaded = false;
    ImageView adCancelButton;

    /**
     * Hides the background frame of the card getView inflated last, which the static
     * CardViewHolder.cardBackground holds, and then redraws the stack.
     */
    public static void hideCardBackground () {
        CardViewHolder.cardBackground.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Native ad loader, created lazily in setupAds. onAdFailed and loadMoreUsers set it to null,
     * so the next setupAds call builds and loads a new one.
     */
    public NativeAdManager adManager;
    /**
     * Up to five loaded native ads. onAdLoaded fills them in order, and getAdView and
     * showAdOrFallback pick one by whether cardCount divides evenly.
     */
    public NativeAdManager.NativeAd adSlot1, adSlot2, adSlot3, adSlot4, adSlot5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_contact_firebase_swipe);

        cardStack = (SwipeFlingAdapterView) findViewById(R.id.frame);

        emptyText = (TextView) findViewById(R.id.empty);
        emptyText.setText("Loading users list...");
        loadMoreButton = (Button) findViewById(R.id.loadMoreUsers);

        // The list must exist before the adapter, which stores this reference rather than a copy.
        users = new ArrayList<>();
        adapter = new ContactCardAdapter(users, this);
        cardStack.setAdapter(adapter);

        // Swipe callbacks. The position object comes from the adapter's getItem, which returns the
        // int position, so it is cast back to Integer to index users.
        cardStack.setFlingListener(new SwipeFlingAdapterView.FlingListener () {

            @Override
            public void onCardRemoved () {

            }

            @Override
            public void onLeftExit (Object position) {
                // Skipped when users is empty, as after a reload has cleared it.
                if (users.size() > 0) moveToNextUser(users.get((Integer) position));
            }

            @Override
            public void onRightExit (Object position) {
                // A right exit goes through sendInvite, which keeps the card when login is needed,
                // the card is the user's own, or the invite limit is reached.
                if (users.size() > 0) sendInvite(users.get((Integer) position));
            }

            @Override
            public void onAdapterAboutToEmpty (int i) {

            }

            @Override
            public void onScroll (float scrollProgressPercent) {
                // Negative progress lights the right indicator and fades the nope button; positive
                // progress lights the left indicator and fades the like button. At -0.4 the right
                // indicator gets alpha 0.4 and nopeButton 0.6; at 0.3 the left indicator gets 0.3
                // and likeButton 0.7. Button alphas change only once the magnitude passes 0.1.
                View view = cardStack.getSelectedView();
                if (view != null) {
                    view.findViewById(R.id.background).setAlpha(0);
                    view.findViewById(R.id.item_swipe_right_indicator).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
                    view.findViewById(R.id.item_swipe_left_indicator).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
                    if (Math.abs(scrollProgressPercent) > 0.1) {
                        view.findViewById(R.id.nopeButton).setAlpha(scrollProgressPercent < 0 ? 1 - -scrollProgressPercent : 1);
                        view.findViewById(R.id.likeButton).setAlpha(scrollProgressPercent > 0 ? 1 - scrollProgressPercent : 1);
                    }
                }
            }
        });

        cardStack.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked (int itemPosition, Object dataObject) {

                // A tap opens the tapped card's profile. profileId is the part of the JID before
                // "@". Nearby lists pass the selected country and the card's location as city;
                // other lists pass the location as the country.
                View view = cardStack.getSelectedView();
                if (view != null) {
                    view.findViewById(R.id.background).setAlpha(0);
                    adapter.notifyDataSetChanged();
                    SwipeCard user = users.get(itemPosition);

                    Intent intent = new Intent(SwipeFirebaseContactSearchableListItemActivity.this, MyProfileDetailsActivity.class);
                    intent.setFlags(
                            intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    );

                    intent.putExtra("ownProfile", false);
                    intent.putExtra("profileName", user.getName());
                    intent.putExtra("profileId", user.getJid().substring(0, user.getJid().indexOf("@")));
                    intent.putExtra("profileFbId", user.getPictureId());
                    if (searchType.startsWith("nearby")) {
                        intent.putExtra("profileCountry", countryCode);
                        intent.putExtra("profileCity", user.getLocation());
                    } else {
                        intent.putExtra("profileCountry", user.getLocation());
                    }
                    intent.putExtra("profilePicCount", user.getPicCount());

                    // With a real account, that account's roster contact for the JID supplies the
                    // last seen time. It is passed only when positive.
                    if (xmppService.getAccounts().size() > 0) {
                        Jid jid = null;
                        try {
                            jid = Jid.fromString(user.getJid());
                        } catch (InvalidJidException e) {
                            e.printStackTrace();
                        }
                        Contact contact = xmppService.getAccounts()
                                                     .get(0)
                                                     .getRoster()
                                                     .getContact(jid);
                        if (contact.lastSeenInfo.lastSeen > 0)
                            intent.putExtra("profileLastSeen", String.valueOf(contact.lastSeenInfo.lastSeen));
                    }

                    startActivity(intent);
                }

            }
        });

        countryNames = getResources().getStringArray(R.array.country_name);
        countryCodes = Arrays.asList(getResources().getStringArray(R.array.country_code));

        // The "searchType" extra must be present, because startsWith is called on it. profileliked
        // lists keep the given path unchanged and skip both the gender filter and the country.
        if (getIntent().getStringExtra("searchType").startsWith("profileliked")) {
            getActionBar().setTitle("Likes - " + getIntent().getStringExtra("profileName"));
            searchType = getIntent().getStringExtra("searchType");
        } else {

            // Other kinds get "f" appended and then go through applyGenderFilter, which resets
            // known prefixes to "newf", "trendingf" or "nearbyf" and adds the filter suffix.
            // setupCountry must run after it, because it appends to the rebuilt path.
            searchType = getIntent().getStringExtra("searchType") + "f";
            applyGenderFilter();

            if (searchType.startsWith("nearby")) setupCountry();
        }

        // Fills countryIndex when countryCode was set but not yet looked up. While countryCode is
        // null, indexOf returns -1 and the index stays unset.
        if (countryIndex == -1) {
            int index = countryCodes.indexOf(countryCode);
            if (index > -1) countryIndex = index;
        }

        // The database root is CallService's "firebase" server URL, with a built-in fallback when
        // that returns null. The same string also names the secondary FirebaseApp in
        // getFirebaseApp.
        databaseUrl = CallService.getDefaultInstance()
                                 .getServerUrl("firebase", getApplicationContext());
        if (databaseUrl == null) {
            databaseUrl = "https://users-db.example/";
        }

        // cardCount is static, so each new instance starts the ad cadence from zero.
        cardCount = 0;

        setupFloatingMenu();

        // showUserAgreement also seeds refreshPending, so it must run before the notification
        // check below overrides it.
        showUserAgreement();

        // Opening from a notification clears refreshPending, so the first card loaded does not
        // advance cardCount.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            refreshPending = false;
        }

        adCancelButton = (ImageView) findViewById(R.id.ad_cancel);

        // Closing the ad overlay returns to the card stack and requests a fresh Google ad.
        // adLoaded is cleared first because setupAds builds a new ad view only while it is false.
        adCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View view) {

                adCancelButton.setVisibility(View.GONE);
                cardStack.setVisibility(View.VISIBLE);

                findViewById(R.id.fl_adplaceholder1).setVisibility(View.GONE);
                adLoaded = false;

                setupAds();
            }
        });

        // Setup is marked finished here. The first page is requested by onServiceReady, which this
        // method does not call.
        ready = true;
        setupAds();

    }

    /**
     * Country picker. The chosen code is set before applyGenderFilter and setupCountry, so
     * setupCountry uses it instead of the stored or locale country. users is cleared before
     * onServiceReady because that method returns at once while cards remain.
     */
    private void showCountryDialog () {

        final String[] countries = getResources().getStringArray(R.array.country_name);
        final String[] codes = getResources().getStringArray(R.array.country_code);

        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
        alertdialogbuilder.setTitle("Select Country");

        alertdialogbuilder.setSingleChoiceItems(
                countries, countryIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {
                        countryCode = codes[which];
                        applyGenderFilter();
                        setupCountry();
                        // countryIndex is updated so the next dialog opens on the chosen entry.
                        countryIndex = which;
                        invalidateOptionsMenu();
                        dialog.cancel();
                        users.clear();
                        loadedCount = 0;
                        pageLoadCount = 0;
                        cardCount = 0;
                        setupAds();
                        onServiceReady();
                        // Set after the reload is requested. The first-page listener reads it when
                        // the new page's first card arrives.
                        refreshPending = true;
                    }
                }
        );

        alertdialogbuilder.create().show();

    }

    /**
     * Resolves countryCode once, when unset: from COUNTRY_CODE, or from the device locale when
     * that preference is missing or holds "ZZ". It then appends "/country/<code>", so "nearbyff"
     * becomes "nearbyff/country/US", and detaches both queries. Callers must rebuild the base path
     * with applyGenderFilter first, or the segment is appended twice.
     */
    private void setupCountry () {

        if (countryCode == null) {
            countryCode = getDefaultPreferences().getString("COUNTRY_CODE", "ZZ");
            if (countryCode.equals("ZZ")) {
                countryCode = getResources().getConfiguration().locale.getCountry();
            }
            if (countryIndex == -1) {
                int index = countryCodes.indexOf(countryCode);
                if (index > -1) countryIndex = index;
            }
        }
        searchType += "/country/" + countryCode;
        removeUsersListeners();
        removeLoadMoreListeners();
    }

    /**
     * Menu state follows preferences and searchType. Each search change calls
     * invalidateOptionsMenu so that titles and items refresh.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.firebase_contact, menu);

        MenuItem nearbyItem = menu.findItem(R.id.action_locations);
        nearbyItem.setVisible(false);

        MenuItem notificationItem = menu.findItem(R.id.action_friend_requests);

        // When XMPP_SERVER is unset or equals the "abc.com" default, the friend request item is
        // hidden.
        String xmppHost = getDefaultPreferences().getString("XMPP_SERVER", "abc.com");

        if (xmppHost.equals("abc.com")) {
            notificationItem.setVisible(false);
        }

        MenuItem fbLoginItem = menu.findItem(R.id.action_facebook_login);

        // Facebook login item: shown as an action when neither a Facebook id nor a default picture
        // is stored, and moved to the overflow when only a default picture exists. Otherwise the
        // menu resource decides its state.
        if (getDefaultPreferences().getString("USER_FB_ID", null) == null && getDefaultPreferences().getString(
                "DEFAULT_PICTURE",
                null
        ) == null) {
            fbLoginItem.setVisible(true);
            fbLoginItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        } else if (getDefaultPreferences().getString("USER_FB_ID", null) == null)
        {
            fbLoginItem.setVisible(true);
            fbLoginItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        updateMenuBadge(notificationItem, getApplicationContext());

        ActionBar actionBar = getActionBar();

        // The title is chosen by path prefix. Nearby also shows the country code and reveals the
        // locations item hidden above.
        if (searchType.startsWith("new")) {

            if (actionBar != null) actionBar.setTitle(R.string.title_activity_firebase_contact_new);
        } else if (searchType.startsWith("trending")) {

            if (actionBar != null) {
                actionBar.setTitle(R.string.title_activity_firebase_contact_trending);
            }
        } else if (searchType.startsWith("nearby")) {

            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.title_activity_firebase_contact_nearby) + " - " + countryCode);
            }
            // add nearby menu
            nearbyItem.setVisible(true);
        }

        // Each rebuild closes the floating menu, resets it to its list icon and makes it visible
        // again after onPause or onStop hid it.
        if (filterMenu != null) {

            filterMenu.close(true);
            filterMenu.getMenuIconView().setImageResource(R.drawable.ic_list_white_24dp);
            filterMenu.setVisibility(View.VISIBLE);
        }
        // Filters are hidden for profileliked lists, whose path applyGenderFilter never changes.
        if (searchType.startsWith("profileliked"))
            menu.findItem(R.id.action_filters).setVisible(false);
        else
            menu.findItem(R.id.action_filters).setVisible(true);


        return true;
    }


    /**
     * Every selection first detaches the first-page listeners. Home and Facebook login return
     * before cardCount is reset; the other items zero it.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        removeUsersListeners();
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        } else if (item.getItemId() == R.id.action_facebook_login) {

            askForFacebookLogin();
            return true;
        }

        cardCount = 0;

        if (item.getItemId() == R.id.action_friend_requests) {

            pendingAction = null;

            return super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.action_locations) {

            if (filterMenu != null) filterMenu.close(true);
            showCountryDialog();
        } else if (item.getItemId() == R.id.action_filters) {

            showFilterDialog();
        }

        invalidateOptionsMenu();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stored filter values are the dialog index plus one, so a stored 2 preselects index 1. A
     * missing value reads as -1 and leaves no entry checked, and a stored 0 stays 0.
     */
    private void showFilterDialog () {

        String[] filters = getResources().getStringArray(R.array.interested_in_array_filter);
        String[] filterValues = getResources().getStringArray(R.array.interested_in_array_values);

        int filterValue = (int) getDefaultPreferences().getLong(filterKey, -1);

        if (filterValue > 0) {

            filterValue = (filterValue - 1);
        }

        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
        alertdialogbuilder.setTitle("Interested In");

        alertdialogbuilder.setSingleChoiceItems(
                filters, filterValue,
                new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {

                        // Stores which + 1, so the second entry stores 2 and later yields an "m"
                        // suffix. p_interestin is rewritten only when it already holds a nonzero
                        // value.
                        int filterValue = which + 1;

                        if (filterValue > -1 && getDefaultPreferences().getLong("p_interestin", 0) != 0) {

                            getDefaultPreferences().edit().putLong("p_interestin", filterValue).apply();
                        }

                        getDefaultPreferences().edit().putLong(filterKey, filterValue).apply();

                        // The old listeners are removed before the path changes, so callbacks from
                        // the old path cannot add cards to the cleared list.
                        if (usersQuery != null) {
                            usersQuery.removeEventListener(usersChildListener);
                            if (usersValueListener != null) {
                                usersQuery.removeEventListener(usersValueListener);
                            }
                        }

                        applyGenderFilter();

                        if (searchType.startsWith("nearby")) setupCountry();

                        invalidateOptionsMenu();
                        dialog.cancel();
                        // onServiceReady builds usersRef again once users has been cleared.
                        usersRef = FirebaseDatabase.getInstance(getFirebaseApp())
                                                   .getReferenceFromUrl(databaseUrl + searchType);
                        // Clearing users before onServiceReady is required, because that method
                        // returns immediately while any card remains.
                        users.clear();
                        loadedCount = 0;
                        pageLoadCount = 0;
                        cardCount = 0;
                        adapter.notifyDataSetChanged();
                        onServiceReady();
                    }
                }
        );

        alertdialogbuilder.create().show();
    }


    /**
     * Rebuilds searchType for non-liked lists: a known prefix resets the path to "newf",
     * "trendingf" or "nearbyf", and filter 1 appends "f" while 2 appends "m". The filter comes
     * from selected_filter, else p_interestin, else USER_GENDER. MALE gives 2, swapped to 1, so
     * "newf" becomes "newff"; FEMALE ends at 2, giving "newfm". A previous country segment is
     * dropped.
     */
    private void applyGenderFilter () {

        if (!searchType.startsWith("profileliked")) {

            if (searchType.startsWith("trending")) {

                searchType = "trendingf";
            } else if (searchType.startsWith("nearby")) {

                searchType = "nearbyf";
            } else if (searchType.startsWith("new")) {
                searchType = "newf";
            }

            // When selected_filter is 0, the derived value is written back, even if it is still 0,
            // and the fallback lookup runs again on the next call.
            int filter = (int) getDefaultPreferences().getLong(filterKey, 0);
            if (filter == 0) {

                filter = (int) getDefaultPreferences().getLong("p_interestin", 0);
                if (filter == 0) {

                    String gender = getDefaultPreferences().getString("USER_GENDER", null);

                    if (gender != null && "MALE".equals(gender.toUpperCase())) {
                        filter = 2;
                    } else if (gender != null && "FEMALE".equals(gender.toUpperCase())) {
                        filter = 1;
                    }

                    // Swaps only the value derived from USER_GENDER, so MALE ends as 1 and FEMALE
                    // as 2. A value read from p_interestin is used as is.
                    if (filter == 1) filter = 2;
                    else if (filter == 2) filter = 1;

                }
                getDefaultPreferences().edit().putLong(filterKey, filter).apply();
            }

            if (filter == 1) searchType += "f";
            else if (filter == 2) searchType += "m";
        }
    }

    /**
     * Loads the newest page for the current path, but only when users is empty. It uses the first
     * real account, or a placeholder "dvtemp" account on the preference host when there is no
     * account or the host is the "abc.com" default. Both old queries are detached before a
     * limitToLast(pageSize) query gets a child listener that builds cards and a value listener
     * that ends the load.
     */
    @Override
    void onServiceReady () {

        if (users.size() > 0) {
            return;
        }
        lastKey = null;
        emptyText.setText("Loading users list...");
        emptyText.setVisibility(View.VISIBLE);
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run () {
                        users.clear();
                        loadedCount = 0;
                        adapter.notifyDataSetChanged();
                    }
                }
        );

        // The card JIDs on this page use this preference host. loadMoreUsers uses the account's
        // domain instead.
        final String host = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                             .getString("XMPP_SERVER", "abc.com");

        final Jid placeholderJid;
        final Account account;

        if (xmppService.getAccounts().size() == 0 || host.equals("abc.com")) {

            try {
                // If the placeholder JID cannot be parsed, the load stops with the loading text
                // still shown.
                placeholderJid = Jid.fromString("dvtemp" + "@" + host);
            } catch (final InvalidJidException e) {
                return;
            }

            account = new Account(placeholderJid.toBareJid(), "");
            account.setOption(0, true);
            account.setOption(3, true);
            account.setOption(2, false);
        } else {

            account = xmppService.getAccounts().get(0);
        }
        // Kept so that loadMoreUsers has an account when there is still no real one.
        usersAccount = account;

        removeUsersListeners();
        removeLoadMoreListeners();
        usersRef = FirebaseDatabase.getInstance(getFirebaseApp()).getReferenceFromUrl(databaseUrl + searchType);
        // limitToLast(pageSize) selects the 40 highest keys under the path. Their child events
        // arrive in ascending key order, so the first one delivered is the oldest key of the page.
        usersQuery = usersRef.limitToLast(pageSize);
        loadMoreButton.setVisibility(View.GONE);

        usersChildListener = usersQuery
                .addChildEventListener(new ChildEventListener() {

                    @Override
                    public void onChildAdded (DataSnapshot dataSnapshot, String s) {

                        // A child with no fields ends the load with a message and detaches both
                        // listeners.
                        if (dataSnapshot == null || dataSnapshot.getChildrenCount() == 0) {
                            emptyText.setText("Not enough data to display.");
                            removeUsersListeners();
                            removeLoadMoreListeners();

                            return;
                        }

                        final FirebaseUser user = dataSnapshot.getValue(FirebaseUser.class);
                        Log.i("User", user.id + " " + user.name + " " + user.fbId + " " + user.pc);
                        // The first child delivered, the oldest key in the page, becomes lastKey,
                        // the point loadMoreUsers pages back from.
                        if (loadedCount == 0) {
                            lastKey = dataSnapshot.getKey();
                        }

                        loadedCount++;
                        Jid jid = null;
                        try {
                            jid = Jid.fromString(user.id + "@" + host);
                        } catch (InvalidJidException e) {
                            e.printStackTrace();
                        }
                        // The contact comes from the chosen account's roster. Its name, picture
                        // and nonempty Facebook id are updated before the card copies its JID,
                        // name and picture from it.
                        Contact contact = account.getRoster()
                                                 .getContact(jid);

                        contact.setDisplayName(user.name);
                        contact.setPictureUrl(user.pc);
                        String fbid = user.fbId;
                        if (fbid != null && !fbid.equals("")) {
                            contact.setFacebookId(fbid);
                        }

                        SwipeCard card = new SwipeCard(
                                contact.getJid()
                                       .toBareJid()
                                       .toString(),
                                contact.getDisplayName(),
                                "",
                                contact.getPictureUrl(),
                                user.ge, user.pc
                        );
                        boolean stored = ContactStore.getInstance(getApplicationContext())
                                                     .isStored(jid.toString());

                        // Last seen comes from the child key through getSeenTime. The profile
                        // screen later receives this value as profileLastSeen.
                        contact.lastSeenInfo.lastSeen = getSeenTime(dataSnapshot.getKey());

                        // Only contacts already in ContactStore have their cached picture updated
                        // with the pc value.
                        if (stored && user.pc != null) {
                            xmppService.contactCache.updatePicture(jid.toString(), user.pc);
                        }

                        // Contacts already in the roster are skipped except on liked lists. The
                        // loop below compares bare JID strings, so a user delivered twice keeps
                        // one card.
                        if (!searchType.startsWith("profileliked") && contact.isInRoster()) return;

                        if (users.size() > 0) {
                            for (SwipeCard existing : users) {
                                if (existing.getJid().equals(card.getJid())) {
                                    return;
                                }
                            }
                        }
                        // Inserting at index 0 puts each newer key in front, so once the page is
                        // complete the newest user is the top card.
                        users.add(0, card);

                        // Only the page's first card can advance cardCount, and only when
                        // refreshPending is set and canShowAdNow(false) returns true.
                        // refreshPending is then set for later loads.
                        if (loadedCount == 1 && refreshPending && canShowAdNow(false)) cardCount++;
                        refreshPending = true;
                        adapter.notifyDataSetChanged();
                        if (users.size() != 0) {
                            emptyText.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onChildChanged (DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onChildRemoved (DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved (DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled (DatabaseError databaseError) {
                        Log.i("FirebaseUser", "cancelled" + databaseError.getMessage());
                    }
                });

        // Value events on a query fire after its child events for the same data, so this runs once
        // the page has been delivered. An empty path shows a message and offers an ad. Both
        // listeners are then removed, so the load happens only once.
        usersValueListener = usersQuery
                .addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onDataChange (DataSnapshot dataSnapshot) {

                        if (dataSnapshot.getValue() == null) {

                            Log.i("FirebaseUser", "onDataChange: no data");
                            if (searchType.startsWith("profileliked"))
                                emptyText.setText("Not enough data to display.");
                            else
                                emptyText.setText("Users not found for selected country.");
                            emptyText.setVisibility(View.VISIBLE);
                            showAdOrFallback();

                        } else {

                            Log.i("FirebaseUser", "onDataChange: data found");
                            emptyText.setVisibility(View.GONE);
                        }

                        removeUsersListeners();
                    }

                    @Override
                    public void onCancelled (DatabaseError databaseError) {

                    }
                });


    }

    /**
     * Leaving the foreground detaches both queries, so no cards are added while stopped. It also
     * closes and hides the floating menu, which onCreateOptionsMenu shows again.
     */
    @Override
    public void onStop () {
        super.onStop();
        removeUsersListeners();
        removeLoadMoreListeners();
        if (filterMenu != null) {

            filterMenu.close(true);
            filterMenu.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same as onStop, except the floating menu closes without animation.
     */
    @Override
    public void onPause () {
        super.onPause();
        removeUsersListeners();
        removeLoadMoreListeners();
        if (filterMenu != null) {

            filterMenu.close(false);
            filterMenu.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStart () {
        super.onStart();
    }

    /**
     * On return, any ad overlay is dismissed, the card stack is shown again and the options menu
     * is rebuilt.
     */
    @Override
    public void onResume () {

        super.onResume();

        invalidateOptionsMenu();
        adCancelButton.setVisibility(View.GONE);
        cardStack.setVisibility(View.VISIBLE);

        findViewById(R.id.fl_adplaceholder1).setVisibility(View.GONE);
    }

    /**
     * Builds the floating menu's icon toggle: the icon shrinks to 20% in 50 ms, then grows back in
     * 150 ms with an overshoot tension of 2. Its drawable is swapped when growth starts, depending
     * on isOpened. Each of the three buttons sets a base path, reapplies the filter (and the
     * country for nearby) and reloads.
     */
    private void setupFloatingMenu () {

        filterMenu = (FloatingActionMenu) findViewById(R.id.menu1);

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(filterMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(filterMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(filterMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(filterMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart (Animator animation) {
                        filterMenu.getMenuIconView()
                                  .setImageResource(
                                          filterMenu.isOpened()
                                                  ? R.drawable.ic_list_white_24dp
                                                  : R.drawable.ic_action_cancel
                                  );
                    }
                }
        );

        set.play(scaleOutX)
           .with(scaleOutY);
        // Scale-in is chained after scaleOutX, so the icon swap in its start listener happens at
        // the smallest size.
        set.play(scaleInX)
           .with(scaleInY)
           .after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        filterMenu.setIconToggleAnimatorSet(set);

        // Set up the floating action menu
        filterMenu.setClosedOnTouchOutside(true);

        newUsersFab = (FloatingActionButton) findViewById(R.id.fab2);
        trendingFab = (FloatingActionButton) findViewById(R.id.fab3);
        nearbyFab = (FloatingActionButton) findViewById(R.id.fab4);
        filterMenu.setOnMenuButtonClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick (View view) {

                        filterMenu.toggle(true);
                    }
                }
        );

        // Button listeners for new, trending and nearby users
        newUsersFab.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick (View v) {

                        // Sets the base path for new users, which applyGenderFilter completes
                        // before the reload.
                        filterMenu.close(true);
                        searchType = "newf";
                        applyGenderFilter();
                        resetAndReload();
                    }
                }
        );
        trendingFab.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick (View v) {

                        filterMenu.close(true);
                        searchType = "trendingf";
                        applyGenderFilter();
                        resetAndReload();
                    }
                }
        );
        nearbyFab.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick (View v) {

                        filterMenu.close(true);
                        // setupCountry comes after applyGenderFilter because it appends its
                        // segment to the rebuilt path.
                        searchType = "nearbyf";
                        applyGenderFilter();
                        setupCountry();
                        resetAndReload();
                    }
                }
        );

    }

    /**
     * Restarts the current path from an empty stack. Counters are zeroed and users is cleared
     * before onServiceReady, which would otherwise return early, and ads are set up again first.
     */
    private void resetAndReload () {

        cardCount = 0;
        users.clear();
        loadedCount = 0;
        pageLoadCount = 0;
        setupAds();
        onServiceReady();
        refreshPending = true;
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed () {
        // An open floating menu takes the first back press.
        if (filterMenu != null && filterMenu.isOpened()) {

            filterMenu.close(true);
        } else {
            if (searchType.startsWith("profileliked"))
                finish();
            super.onBackPressed();
        }
    }

    @Override
    public void onUiRefresh () {
    }

    /**
     * Explains a swipe direction once. The dialog shows while the preference is null, and the flag
     * is written only when OK is pressed, so a dialog dismissed another way appears again on the
     * next swipe in that direction.
     */
    private void showSwipeInfo (boolean rightSwipe) {

        String setting = null;
        String message = null;

        if (rightSwipe) {
            setting = getDefaultPreferences().getString("swipeInfoRight", null);
            message = "Swiping a picture to the right or tapping the heart indicates you're inviting them.";
        } else {
            setting = getDefaultPreferences().getString("swipeInfoLeft", null);
            message = "Swiping a picture to the left or tapping the X indicates you're not interested in them.";
        }

        if (setting == null) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Info Message");
            alertDialogBuilder.setMessage(message);

            alertDialogBuilder.setPositiveButton(
                    getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int id) {

                            if (rightSwipe)
                                getDefaultPreferences().edit().putString("swipeInfoRight", "Y").apply();
                            else
                                getDefaultPreferences().edit().putString("swipeInfoLeft", "Y").apply();

                            dialog.dismiss();
                        }
                    }
            );

            alertDialogBuilder.create().show();
        }
    }

    /**
     * Handles a right swipe. Without a user name, or for a card on the "abc.com" host, it asks for
     * login and keeps the card; the user's own card is also kept. A user stored with status "1" or
     * "3" is set to "3" if it was "1", and the screen switches to their conversation and finishes.
     * Otherwise, unless checkInviteLimit refuses, it saves status "0", creates a contact, removes
     * the card and applies the ad cadence.
     */
    public void sendInvite (final SwipeCard user) {

        if (user.getJid().endsWith("abc.com") || getDefaultPreferences().getString("USER_NAME", null) == null) {
            askForFacebookLogin();
            // The card stays in users, and notifying the adapter redraws the stack from that list.
            adapter.notifyDataSetChanged();

            return;
        }

        showSwipeInfo(true);

        // A substring test of the card JID against USER_ID from preferences.
        if (user.getJid().contains(getDefaultPreferences().getString("USER_ID", null))) {

            return;
        }

        final ContactStore store = ContactStore.getInstance(getApplicationContext());

        Jid jid = null;
        try {
            jid = Jid.fromString(user.getJid());
        } catch (InvalidJidException e) {
            e.printStackTrace();
        }

        if (store.hasStatus(jid.toBareJid().toString(), "3") || store.hasStatus(
                jid.toBareJid().toString(),
                "1"
        )) {

            if (store.hasStatus(jid.toBareJid().toString(), "1")) {
                store.saveInvite(user.getName(), user.getJid(), "3", user.getPictureId());
                xmppService.createContact(user.getName(), jid, true);
            }

            // The conversation is opened from the first account's roster, so this branch needs a
            // real account.
            Contact contact = xmppService.getAccounts()
                                         .get(0)
                                         .getRoster()
                                         .getContact(jid);
            switchToConversation(
                    xmppService.findOrCreateConversation(
                            contact.getAccount(),
                            contact.getJid(),
                            false
                    )
            );
            finish();

            return;
        }

        // checkInviteLimit both counts this invite and may refuse it, so it must run only when an
        // invite is about to be saved.
        if (checkInviteLimit()) {
            adapter.notifyDataSetChanged();

            return;
        }

        store.saveInvite(user.getName(), user.getJid(), "0", user.getPictureId());
        xmppService.createContact(user.getName(), jid, false);

        users.remove(user);
        adapter.notifyDataSetChanged();

        // When the last card goes, the empty text appears, an ad is offered and, after a full
        // page, the load-more button too.
        if (users.size() == 0) {
            emptyText.setText("No more users");
            emptyText.setVisibility(View.VISIBLE);

            showAdOrFallback();
            showLoadMoreButton();
        } else {
            // Ad cadence: at 14, 28 and so on, canShowAdNow(true) is asked and showAdOrFallback
            // runs only if it returns false. At 7, 21, 35 showAdOrFallback runs directly; 21 % 14
            // is 7, so the second branch handles it.
            cardCount++;

            if ((cardCount % 14) == 0) {
                if (!canShowAdNow(true)) {
                    showAdOrFallback();
                }
            } else if ((cardCount % 7) == 0) {
                showAdOrFallback();
            }

            // When the stored invite count is exactly 3 after this invite, canShowAdNow(true) is
            // called and its result ignored.
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                 .getInt("inviteCount", 0) == 3) {
                canShowAdNow(true);
            }
        }
    }

    /**
     * Handles a left swipe. It stores nothing about the user, removes the card and applies the
     * same empty-list handling and ad cadence as sendInvite.
     */
    public void moveToNextUser (SwipeCard user) {

        showSwipeInfo(false);
        users.remove(user);
        adapter.notifyDataSetChanged();
        if (users.size() == 0) {
            emptyText.setText("No more users");
            emptyText.setVisibility(View.VISIBLE);

            showAdOrFallback();
            showLoadMoreButton();
        } else {
            cardCount++;

            if ((cardCount % 14) == 0) {
                if (!canShowAdNow(true)) {
                    showAdOrFallback();
                }
            } else if ((cardCount % 7) == 0) {
                showAdOrFallback();
            }
        }

    }

    /**
     * Asks for Facebook login and, on confirm, opens the login screen.
     */
    public void askForFacebookLogin () {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Login");
        alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
        alertDialogBuilder.setMessage("You need Facebook login to continue chat/call.");

        // Cancel only closes the dialog. The positive button leaves this screen through
        // openLoginScreen.
        alertDialogBuilder.setNeutralButton(getString(R.string.cancel), null);

        alertDialogBuilder.setPositiveButton(
                "Login", new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int id) {

                        dialog.dismiss();
                        openLoginScreen();
                    }
                }
        );

        alertDialogBuilder.create().show();

    }


    /**
     * Opens LandingActivity, looked up by class name, with the fourceFBLogin extra, the clear-top,
     * new-task and single-top flags. It then finishes this screen.
     */
    private void openLoginScreen () {

        Class homeScreen = null;
        try {
            homeScreen = Class.forName("eu.pelnemex.conversations.ui.threebytes.LandingActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(SwipeFirebaseContactSearchableListItemActivity.this, homeScreen);
        intent.setFlags(
                intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        intent.putExtra("fourceFBLogin", true);
        startActivity(intent);

        finish();
    }

    /**
     * Tracks total invites sent in 6 hours and shows reminder of number and reset time
     *
     * @return true if the invite limit has been reached
     */
    private boolean checkInviteLimit () {

        // Invite window is 21600000 ms, six hours. The limit is 20, or 100 with a Facebook id or
        // default picture. Below the limit, the count goes up, the limit dialog shows for the
        // first invite, and a window starts only if none was ever set. At the limit, a running
        // window refuses the invite and shows the time left; an expired one starts a new window
        // with this invite counted as 1.
        boolean showTooMany = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int count = prefs.getInt("inviteCount", 0);
        long resetTime = prefs.getLong("inviteResetTime", 0);
        int inviteLimit = 20;

        if (getDefaultPreferences().getString("USER_FB_ID", null) != null || getDefaultPreferences().getString(
                "DEFAULT_PICTURE",
                null
        ) != null) {
            inviteLimit = 100;
        }

        if (count >= inviteLimit) {
            long currentTime = System.currentTimeMillis();

            if (resetTime > currentTime) {
                long diff = resetTime - currentTime;

                showTooMany = true;

                // The remaining time splits into whole hours and leftover minutes. For example,
                // diff 5,400,000 ms gives 1 hour and 90 - 60 = 30 minutes, shown as "1 hr(s) 30
                // min(s)".
                showTooManyInvites(
                        String.format(
                                "%d hr(s) %d min(s)",
                                TimeUnit.MILLISECONDS.toHours(diff),
                                TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(
                                        TimeUnit.MILLISECONDS.toHours(diff)
                                )
                        )
                );

            } else {
                // An expired window at the limit lets this invite through and counts it as the
                // first of the new window.
                showInviteLimitDialog();
                prefs.edit()
                     .putInt("inviteCount", 1)
                     .apply();
                prefs.edit()
                     .putLong("inviteResetTime", currentTime + 21600000L)
                     .apply();
            }
        } else {
            if (count == 0) showInviteLimitDialog();
            prefs.edit()
                 .putInt("inviteCount", ++count)
                 .apply();

            // resetTime is written here only when it is still 0. Below the limit, an expired
            // window is therefore not renewed; renewal happens once the count reaches the limit.
            if (resetTime == 0) {
                prefs.edit()
                     .putLong("inviteResetTime", System.currentTimeMillis() + 21600000L)
                     .apply();
            }
        }
        return showTooMany;
    }

    /**
     * The message matches the limit checkInviteLimit applies. Users with neither a Facebook id nor
     * a default picture get an Update Now button that opens their own profile with "ct" plus
     * USER_ID. Anyone without a Facebook id also gets a Login button.
     */
    public void showTooManyInvites (String nextInvite) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Too many invites");
        alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
        if (getDefaultPreferences().getString("USER_FB_ID", null) != null || getDefaultPreferences().getString(
                "DEFAULT_PICTURE",
                null
        ) != null) {

            alertDialogBuilder.setMessage("You can send 100 invites in 6hrs. Start inviting again in " + nextInvite);

        } else {

            alertDialogBuilder.setMessage(
                    "You can send 20 invites in 6hrs. Start inviting again in " + nextInvite + ". Login with Facebook or update profile picture to get more credits"
            );
            alertDialogBuilder.setNegativeButton(
                    "Update Now", new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int id) {

                            dialog.dismiss();
                            Intent intent = new Intent(
                                    SwipeFirebaseContactSearchableListItemActivity.this,
                                    MyProfileDetailsActivity.class
                            );
                            intent.setFlags(
                                    intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            );
                            intent.putExtra("ownProfile", true);
                            intent.putExtra("profileId", "ct" + getDefaultPreferences().getString("USER_ID", ""));
                            startActivity(intent);
                        }
                    }
            );
        }
        if (getDefaultPreferences().getString("USER_FB_ID", null) == null) {
            alertDialogBuilder.setNeutralButton(
                    "Login", new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int id) {

                            dialog.dismiss();
                            openLoginScreen();
                        }
                    }
            );
        }
        alertDialogBuilder.setPositiveButton(
                "Ok", new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                }
        );

        alertDialogBuilder.create().show();
    }

    /**
     * Shown only to users on the 20-invite limit, with neither a Facebook id nor a default
     * picture. checkInviteLimit calls it on the first counted invite and when a new window starts.
     */
    public void showInviteLimitDialog () {

        if (getDefaultPreferences().getString("USER_FB_ID", null) == null && getDefaultPreferences().getString(
                "DEFAULT_PICTURE",
                null
        ) == null) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Invite limit");
            alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
            alertDialogBuilder.setMessage(
                    "You can send 20 invites in 6hrs. To get more credit, login with facebook or set your profile picture."
            );

            alertDialogBuilder.setNegativeButton(
                    "Update Now", new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int id) {

                            dialog.dismiss();
                            Intent intent = new Intent(
                                    SwipeFirebaseContactSearchableListItemActivity.this,
                                    MyProfileDetailsActivity.class
                            );
                            intent.setFlags(
                                    intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            );
                            intent.putExtra("ownProfile", true);
                            intent.putExtra("profileId", "ct" + getDefaultPreferences().getString("USER_ID", ""));
                            startActivity(intent);
                        }
                    }
            );
            alertDialogBuilder.setPositiveButton(
                    "Ok", new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int id) {

                            dialog.dismiss();
                        }
                    }
            );

            alertDialogBuilder.create().show();
        }
    }

    /**
     * Shows the agreement once. The flag is stored as soon as the dialog is shown, not on
     * acceptance. refreshPending takes the value the flag had before this call.
     */
    protected void showUserAgreement () {

        refreshPending = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                          .getBoolean("user_agreement", false);
        if (!refreshPending) {
            UserAgreementDialogFragment.newInstance(null, null).show(getFragmentManager(), null);
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                             .edit()
                             .putBoolean("user_agreement", true)
                             .apply();
        }
    }

    /**
     * Adapter over the shared users list. getItem returns the position itself, which the fling
     * listener casts back to index users. getView binds name, location, picture and buttons, and
     * sizes the image from the display size read once in the constructor.
     */
    public class ContactCardAdapter extends BaseAdapter {

        public List<SwipeCard>            cards;
        public Context                    context;
        public ContactStore               inviteStore;

        /**
         * Defaults that the constructor replaces with the display's width and height in pixels.
         */
        int                               screenWidth  = 320;
        int                               screenHeight = 320;

        private ContactCardAdapter (List<SwipeCard> cards, Context context) {

            super();
            this.cards = cards;
            this.context = context;
            inviteStore = ContactStore.getInstance(context);
            screenWidth = getWindowManager().getDefaultDisplay()
                                            .getWidth();
            screenHeight = getWindowManager().getDefaultDisplay()
                                             .getHeight();
        }

        @Override
        public int getCount () {

            return   cards.size();
        }

        @Override
        public Object getItem (int position) {

            return position;
        }

        @Override
        public long getItemId (int position) {

            return position;
        }

        @Override
        public View getView (final int position, View convertView, ViewGroup parent) {

            View vi = convertView;

            // New views are inflated and wired up once and tagged with their holder. Recycled
            // views get their holder back from the tag and are rebound below.
            if (convertView == null) {
                vi = getLayoutInflater().inflate(R.layout.swipableitem, parent, false);

                cardHolder = new CardViewHolder();

                cardHolder.nameText = (TextView) vi.findViewById(R.id.bookText);
                cardHolder.geoText = (TextView) vi.findViewById(R.id.geoText);
                CardViewHolder.cardBackground = (FrameLayout) vi.findViewById(R.id.background);
                cardHolder.cardImage = (ImageView) vi.findViewById(R.id.cardImage);
                cardHolder.likeButton = (ImageView) vi.findViewById(R.id.likeButton);
                cardHolder.nopeButton = (ImageView) vi.findViewById(R.id.nopeButton);
                cardHolder.reportButton = (ImageView) vi.findViewById(R.id.reportUser);
                cardHolder.moreInfoButton = (ImageView) vi.findViewById(R.id.moreUserInfo);
                // Only a view freshly inflated for position 0 gets an ad container, which
                // getAdView chooses from cardCount. A recycled view keeps whatever container its
                // holder already had.
                if (position == 0) {
                    cardHolder.adContainer = (FrameLayout) getAdView(
                            (FrameLayout) vi.findViewById(R.id.fl_adplaceholder),
                            parent
                    );
                }

                // Flings the top card left, whatever position this view was bound to.
                cardHolder.nopeButton.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick (View v) {

                                cardStack.getTopCardListener()
                                         .swipeLeft();
                            }
                        }
                );

                cardHolder.likeButton.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick (View v) {

                                // Checks the top card, users' first, which swipeRight flings;
                                // the position this view was inflated for may be another card.
                                if (users.get(0)
                                         .getJid()
                                         .endsWith("abc.com") || getDefaultPreferences().getString(
                                        "USER_NAME",
                                        null
                                ) == null) {
                                    askForFacebookLogin();

                                    return;
                                }

                                cardStack.getTopCardListener()
                                         .swipeRight();

                            }
                        }
                );

                vi.setTag(cardHolder);
            } else {
                cardHolder = (CardViewHolder) vi.getTag();
            }

            // The image is sized from the display: a 1080 by 1920 display gives an image 1020 wide
            // and 900 high.
            cardHolder.cardImage.getLayoutParams().width = screenWidth - 60;

            if (cardHolder.adContainer != null) {

                cardHolder.adContainer.setClickable(true);
                cardHolder.adContainer.setVisibility(View.VISIBLE);
            }

            cardHolder.cardImage.getLayoutParams().height = (screenHeight / 2) - 60;

            cardHolder.nameText.setText(cards.get(position).getName());
            // Nearby lists show the stored location, a city, as it is. Other lists map a country
            // code to its name through countryCodes, leaving unknown values unchanged.
            if (cards.get(position).getLocation() != null && !cards.get(position).getLocation().equals("")) {
                if (searchType.startsWith("nearby"))
                    cardHolder.geoText.setText(cards.get(position).getLocation());
                else {
                    String location = cards.get(position).getLocation();
                    if (countryCodes != null) {
                        int index = countryCodes.indexOf(location);
                        if (index > -1)
                            location = countryNames[index];
                    }
                    cardHolder.geoText.setText(location);
                }
            }
            // profileId is the part of the JID before "@". It drives the avatar fallback,
            // reporting and the invite status lookups below.
            final String profileId = cards.get(position).getJid()
                                          .substring(0, cards.get(position).getJid().indexOf("@"));

            String pictureUrl = cards.get(position).getPictureId();

            // Picture source order: the card's picture value, else the avatar URL from
            // XmppConnectionService. Values starting with "http" load directly, other values are
            // used as a Facebook Graph id, and null falls back to the default drawable.
            if (pictureUrl == null || pictureUrl.equals("")) {
                pictureUrl = XmppConnectionService.getAvatarUrl(
                        profileId,
                        getApplicationContext(), "large"
                );
            }
            if (pictureUrl != null && pictureUrl.startsWith("http")) {
                Glide.with(SwipeFirebaseContactSearchableListItemActivity.this)
                        .load(pictureUrl)
                        .fitCenter()
                        .placeholder(R.drawable.default_avatar_swiped_view)
                        .dontAnimate()
                        .into(cardHolder.cardImage);
            } else if (pictureUrl != null) {
                Glide.with(SwipeFirebaseContactSearchableListItemActivity.this)
                        .load("https://graph.facebook.com/v2.5/" + pictureUrl + "/picture?type=large")
                        .fitCenter()
                        .placeholder(R.drawable.default_avatar_swiped_view)
                        .dontAnimate()
                        .into(cardHolder.cardImage);
            } else {
                Glide.with(SwipeFirebaseContactSearchableListItemActivity.this)
                        .load(R.drawable.default_avatar_swiped_view)
                        .placeholder(R.drawable.default_avatar_swiped_view)
                        .into(cardHolder.cardImage);
            }
            // Report and more-info listeners are reset on every bind, because they capture this
            // call's position and profileId.
            cardHolder.reportButton.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick (View v) {

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    SwipeFirebaseContactSearchableListItemActivity.this
                            );
                            alertDialogBuilder.setTitle("Alert");
                            alertDialogBuilder.setMessage("Are you sure to report this user?");

                            alertDialogBuilder.setPositiveButton(
                                    "Yes", new DialogInterface.OnClickListener() {
                                        public void onClick (DialogInterface dialog, int id) {

                                            if (dialog != null) dialog.dismiss();

                                            runOnUiThread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run () {

                                                            Toast.makeText(
                                                                    getApplicationContext(),
                                                                    "Reported.",
                                                                    Toast.LENGTH_SHORT
                                                            )
                                                                    .show();
                                                        }
                                                    }
                                            );

                                            ContactStore store = ContactStore.getInstance(
                                                    getApplicationContext());
                                            // Status "2" is saved and the report sent only once
                                            // per profile. Later reports of the same profile just
                                            // show the toast.
                                            if (!store.isReported(profileId)) {

                                                store.saveInvite(
                                                        cards.get(position)
                                                             .getName(),
                                                        cards.get(position)
                                                             .getJid(),
                                                        "2", cards.get(position)
                                                             .getPictureId()
                                                );

                                                CallService.getDefaultInstance()
                                                           .reportUser(profileId, SwipeFirebaseContactSearchableListItemActivity.this);
                                            }
                                        }
                                    }
                            );

                            alertDialogBuilder.setNeutralButton(
                                    "No", new DialogInterface.OnClickListener() {
                                        public void onClick (DialogInterface dialog, int id) {

                                            if (dialog != null) dialog.dismiss();
                                        }
                                    }
                            );

                            alertDialogBuilder.create().show();
                        }
                    }
            );

            // Opens the same profile screen with the same extras as tapping the card.
            cardHolder.moreInfoButton.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick (View v) {

                            Intent intent = new Intent(
                                    SwipeFirebaseContactSearchableListItemActivity.this,
                                    MyProfileDetailsActivity.class
                            );
                            intent.setFlags(
                                    intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            );

                            intent.putExtra("ownProfile", false);
                            intent.putExtra("profileName", cards.get(position).getName());
                            intent.putExtra("profileId", profileId);
                            intent.putExtra("profileFbId", cards.get(position).getPictureId());
                            if (searchType.startsWith("nearby")) {
                                intent.putExtra("profileCountry", countryCode);
                                intent.putExtra("profileCity", cards.get(position).getLocation());
                            } else
                                intent.putExtra("profileCountry", cards.get(position).getLocation());

                            intent.putExtra("profilePicCount", cards.get(position).getPicCount());
                            if (xmppService.getAccounts().size() > 0) {
                                Jid jid = null;
                                try {
                                    jid = Jid.fromString(cards.get(position)
                                                              .getJid());
                                } catch (InvalidJidException e) {
                                    e.printStackTrace();
                                }
                                Contact contact = xmppService.getAccounts()
                                                             .get(0)
                                                             .getRoster()
                                                             .getContact(jid);
                                if (contact.lastSeenInfo.lastSeen > 0)
                                    intent.putExtra("profileLastSeen", String.valueOf(contact.lastSeenInfo.lastSeen));
                            }

                            startActivity(intent);
                        }
                    }
            );

            // For a stored profile, statuses "3" or "1" give the like button the chat background
            // and status "0" gives it the sent background.
            if (inviteStore.isStored(profileId)) {

                if (inviteStore.hasStatus(profileId, "3") || inviteStore.hasStatus(profileId, "1")) {

                    cardHolder.likeButton.setBackgroundResource(R.drawable.firebase_add_friend_chat);
                } else if (inviteStore.hasStatus(profileId, "0")) {
                    cardHolder.likeButton.setBackgroundResource(R.drawable.firebase_add_friend_sent);
                }

            }

            return vi;
        }
    }

    /**
     * Plain holder of one card's views. cardBackground is static, so every holder shares the frame
     * of the card inflated last.
     */
    public static class CardViewHolder {

        public  TextView        nameText;
        public TextView        geoText;
        public static FrameLayout    cardBackground;
        public  ImageView       cardImage;
        public  ImageView       nopeButton;
        public  ImageView       likeButton;
        public  FrameLayout     adContainer;
        public  ImageView       reportButton;
        public  ImageView       moreInfoButton;
    }

    /**
     * Creates the native ad manager when there is none: the five slots are cleared, test devices
     * registered, and five ads requested with this activity as callback. Independently, when
     * remote config's native_ads_network is "GOOGLE" and no Google ad is loaded, it builds a new
     * NativeExpressAdView sized to the screen.
     */
    private void setupAds () {

        if (adManager == null) {
            adSlot1 = null;
            adSlot2 = null;
            adSlot3 = null;
            adSlot4 = null;
            adSlot5 = null;

            com.facebook.ads.AdSettings.addTestDevice("928868c65c1fd42a07b7e0357f2e7d8a");
            com.facebook.ads.AdSettings.addTestDevice("d0336a0afe5af1fe04e7ec7c7bcef17c");

            adManager = new NativeAdManager(this, 5, null, NativeAdManager.AdPlacement.FIREBASE_LIST);
            adManager.setCallback(this);
            adManager.load();
        }

        if (XmppConnectionService.remoteConfig.getString("native_ads_network")
                                             .equals("GOOGLE") && !adLoaded) {

            adView = new NativeExpressAdView(this);

            final String MY_BANNER_UNIT_ID = "";

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("7418E360D09D88485D7474B418EBFA33")
                    .build();

            adView.setAdUnitId(MY_BANNER_UNIT_ID);

            // Ad size keeps minimums: a screen height of 400 gives 200, raised to 250; a width of
            // 300 gives 260, raised to 280.
            int adHeight = (int) XmppConnectionService.getScreenHeight(getApplicationContext(), true) - 200;

            if (adHeight < 250) adHeight = 250;

            int adWidth = (int) XmppConnectionService.getScreenWidth(getApplicationContext()) - 40;

            if (adWidth < 280) adWidth = 280;

            adView.setAdSize(new AdSize(adWidth, adHeight));

            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded () {
                    super.onAdLoaded();
                    adLoaded = true;
                }

                @Override
                public void onAdFailedToLoad (int i) {

                    Log.d("AdMob Native ad", "failed to load");

                    // After a failure adView is null, so showAdOrFallback falls back to the native
                    // slots.
                    adView = null;
                    adLoaded = false;
                }
            });

            adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow (View v) {

                    Log.i("Ads", "attached");
                }

                @Override
                public void onViewDetachedFromWindow (View v) {

                    Log.i("Ads", "detached");
                }
            });
        }


    }


    @Override
    public void onAdLoaded () {

        // Fills only empty slots, in order, so already loaded ads are kept. An exception from
        // getNativeAd stops the remaining slots, which stay null.
        if (adManager != null && adManager.isLoaded()) {
            try {
                if (adSlot1 == null) adSlot1 = adManager.getNativeAd();
                if (adSlot2 == null) adSlot2 = adManager.getNativeAd();
                if (adSlot3 == null) adSlot3 = adManager.getNativeAd();
                if (adSlot4 == null) adSlot4 = adManager.getNativeAd();
                if (adSlot5 == null) adSlot5 = adManager.getNativeAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAdFailed (String msg) {

        // Dropping the manager makes the next setupAds call create and load a new one.
        adManager = null;
    }

    /**
     * Picks the highest slot whose number divides cardCount and that is loaded, falling back to
     * slot 1. cardCount 0 gives slot 5, 8 gives slot 4, 9 gives slot 3 and 7 gives slot 1. A null
     * slot falls through to the next check, and null is returned when no slot is loaded.
     */
    private View getAdView (FrameLayout adPlaceholder, ViewGroup viewGroup) {

        View view = null;
        int cnt = cardCount;

        if (adSlot5 != null && cnt % 5 == 0) {
            adPlaceholder.setVisibility(View.VISIBLE);
            view = adManager.getAdView(adSlot5, adPlaceholder, viewGroup, this);
        } else if (adSlot4 != null && cnt % 4 == 0) {
            adPlaceholder.setVisibility(View.VISIBLE);
            view = adManager.getAdView(adSlot4, adPlaceholder, viewGroup, this);
        } else if (adSlot3 != null && cnt % 3 == 0) {
            adPlaceholder.setVisibility(View.VISIBLE);
            view = adManager.getAdView(adSlot3, adPlaceholder, viewGroup, this);
        } else if (adSlot2 != null && cnt % 2 == 0) {
            adPlaceholder.setVisibility(View.VISIBLE);
            view = adManager.getAdView(adSlot2, adPlaceholder, viewGroup, this);
        } else if (adSlot1 != null) {
            adPlaceholder.setVisibility(View.VISIBLE);
            view = adManager.getAdView(adSlot1, adPlaceholder, viewGroup, this);
        }

        return view;
    }

    /**
     * Covers the stack with an ad. A loaded Google ad wins. Otherwise a native slot is picked as
     * in getAdView; with none, canShowAdNow(true) is called. Only a ready slot backed by the
     * Facebook network is actually drawn.
     */
    public void showAdOrFallback () {

        NativeAdManager.NativeAd adSlot = null;
        int cnt = cardCount;

        if (adView != null && adLoaded) {
            cardStack.setVisibility(View.GONE);

            adCancelButton.setVisibility(View.VISIBLE);

            FrameLayout adOverlay = (FrameLayout) findViewById(R.id.fl_adplaceholder1);
            adOverlay.setVisibility(View.VISIBLE);

            adOverlay.removeAllViews();

            // A view can have only one parent, so the Google ad view is detached from any earlier
            // container before being added again.
            if (adView.getParent() != null)
                ((ViewGroup) adView.getParent()).removeView(adView);
            adOverlay.addView(adView);

        } else {
            if (adSlot5 != null && cnt % 5 == 0) {

                adSlot = adSlot5;
            } else if (adSlot4 != null && cnt % 4 == 0) {

                adSlot = adSlot4;
            } else if (adSlot3 != null && cnt % 3 == 0) {

                adSlot = adSlot3;
            } else if (adSlot2 != null && cnt % 2 == 0) {

                adSlot = adSlot2;
            } else if (adSlot1 != null) {

                adSlot = adSlot1;
            }

            if (adSlot == null) {
                canShowAdNow(true);
                return;
            }

            if (adSlot.isReady() && adSlot.isFacebook()) {

                cardStack.setVisibility(View.GONE);
                adCancelButton.setVisibility(View.VISIBLE);

                FrameLayout adOverlay = (FrameLayout) findViewById(R.id.fl_adplaceholder1);
                adOverlay.setVisibility(View.VISIBLE);
                adOverlay.removeAllViews();

                View nativeAdView = null;
                // Displays 960 px tall or less get the 300-high template, taller ones the 400-high
                // template.
                if (getWindowManager().getDefaultDisplay()
                                      .getHeight() <= 960) {
                    nativeAdView = NativeAdView.render(this, adSlot.getFacebookAd(), NativeAdView.Type.HEIGHT_300);
                } else {
                    nativeAdView = NativeAdView.render(this, adSlot.getFacebookAd(), NativeAdView.Type.HEIGHT_400);
                }

                adOverlay.addView(nativeAdView);
            }
        }
    }

    /**
     * Shows the button only after a full page and only while it is hidden. A page with loadedCount
     * 40 allows it; one with 25 leaves it hidden, since no older users are expected.
     */
    private void showLoadMoreButton () {

        if (loadedCount < pageSize || loadMoreButton.getVisibility() != View.GONE) {
            return;
        }

        emptyText.setVisibility(View.GONE);
        loadMoreButton.setText("Load more");
        loadMoreButton.setVisibility(View.VISIBLE);
        loadMoreButton.setClickable(true);
    }

    /**
     * Loads the previous page before lastKey. This requires a Facebook id or a default picture.
     * The first real account, else the first page's placeholder, supplies the host.
     */
    public void loadMoreUsers (View view) {

        if (getDefaultPreferences().getString("USER_FB_ID", null) == null && getDefaultPreferences().getString(
                "DEFAULT_PICTURE",
                null
        ) == null) {
            askForFacebookLogin();

            return;
        }

        if (lastKey == null) {
            Toast.makeText(this, "No more users to load", Toast.LENGTH_SHORT)
                 .show();
            loadMoreButton.setVisibility(View.GONE);
            return;
        }

        // The button is disabled while loading, so a second tap cannot start a parallel query.
        loadMoreButton.setText("Loading...");
        loadMoreButton.setClickable(false);

        // After more than five children on the previous page, the ad manager is dropped and
        // rebuilt so fresh native ads load.
        if (loadedCount > 5) {
            adManager = null; // to reload ads
            setupAds();
        }

        // Here the JID host is the account's domain, while the first page uses the XMPP_SERVER
        // preference.
        final Account account = xmppService.getAccounts().size() > 0 ? xmppService.getAccounts()
                                                                              .get(0) : usersAccount;

        final String host = account.getJid()
                                   .getDomainpart();

        removeLoadMoreListeners();
        loadMoreRef = FirebaseDatabase.getInstance(getFirebaseApp()).getReferenceFromUrl(
                databaseUrl + searchType);
        // endAt is inclusive, so the boundary key from the last page comes back. It is skipped by
        // its key, as its card may have been swiped away already.
        final String boundaryKey = lastKey;
        // With lastKey K and pageSize 40, the query returns K and up to 39 older keys in ascending
        // order.
        loadMoreQuery = loadMoreRef.orderByKey()
                                   .endAt(lastKey)
                                   .limitToLast(pageSize);

        // Reset so that showLoadMoreButton judges this page alone.
        loadedCount = 0;

        loadMoreChildListener = loadMoreQuery
                .addChildEventListener(new ChildEventListener() {

                    @Override
                    public void onChildAdded (DataSnapshot dataSnapshot, String previousChildName) {

                        // The button is hidden as soon as data starts arriving.
                        loadMoreButton.setVisibility(View.GONE);

                        final FirebaseUser user = dataSnapshot.getValue(FirebaseUser.class);
                        Log.i("User load more", user.id + " " + user.name + " " + user.fbId + " " + user.pc);
                        // A null previous child marks the first, oldest child of this page, which
                        // becomes lastKey for the next load.
                        if (previousChildName == null) {
                            lastKey = dataSnapshot.getKey();
                        }
                        // Counted before the boundary skip, so a full page still counts 40.
                        loadedCount++;
                        if (dataSnapshot.getKey().equals(boundaryKey)) return;
                        Jid jid = null;
                        try {
                            jid = Jid.fromString(user.id + "@" + host);
                        } catch (InvalidJidException e) {
                            e.printStackTrace();
                        }
                        Contact contact = account.getRoster()
                                                 .getContact(jid);
                        contact.setDisplayName(user.name);
                        contact.setPictureUrl(user.pc);
                        String fbid = user.fbId;
                        if (fbid != null && !fbid.equals("")) {
                            contact.setFacebookId(fbid);
                        }
                        SwipeCard card = new SwipeCard(
                                contact.getJid()
                                       .toBareJid()
                                       .toString(),
                                contact.getDisplayName(),
                                "",
                                contact.getPictureUrl(),
                                user.ge, user.pc
                        );
                        boolean stored = ContactStore.getInstance(getApplicationContext())
                                                     .isStored(jid.toString());
                        contact.lastSeenInfo.lastSeen = getSeenTime(dataSnapshot.getKey());

                        if (stored && user.pc != null) {
                            xmppService.contactCache.updatePicture(jid.toString(), user.pc);
                        }

                        if (!searchType.startsWith("profileliked") && contact.isInRoster()) return;

                        if (users.size() > 0) {

                            for (SwipeCard existing : users) {

                                if (existing.getJid()
                                            .equals(card.getJid())) {
                                    return;
                                }
                            }
                        }

                        // Appended behind the cards already in the stack, in ascending key order
                        // within the page.
                        users.add(card);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onChildChanged (DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onChildRemoved (DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved (DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled (DatabaseError databaseError) {
                        Log.i("FirebaseUser", "cancelled" + databaseError.getMessage());
                    }
                });

        // Fires after this page's child events and then removes both load-more listeners, so each
        // request is served only once.
        loadMoreValueListener = loadMoreQuery
                .addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onDataChange (DataSnapshot dataSnapshot) {
                        // The boundary key alone means there are no older users.
                        if (dataSnapshot.getChildrenCount() <= 1) {

                            Log.i("FirebaseUser", "onDataChange: no data");

                            loadMoreButton.setVisibility(View.GONE);
                            Toast.makeText(SwipeFirebaseContactSearchableListItemActivity.this, "No more users to load.", Toast.LENGTH_SHORT)
                                 .show();

                        } else {
                            emptyText.setVisibility(View.GONE);
                            Log.i("FirebaseUser", "onDataChange: data found");
                        }
                        removeLoadMoreListeners();
                    }

                    @Override
                    public void onCancelled (DatabaseError databaseError) {

                    }
                });


    }

    /**
     * Can be called before any load-more query exists; each removal is skipped while its query or
     * listener is null.
     */
    private void removeLoadMoreListeners () {

        if (loadMoreQuery != null && loadMoreChildListener != null)
            loadMoreQuery.removeEventListener(loadMoreChildListener);
        if (loadMoreQuery != null && loadMoreValueListener != null)
            loadMoreQuery.removeEventListener(loadMoreValueListener);
    }

    /**
     * Same as removeLoadMoreListeners, for the first-page query.
     */
    private void removeUsersListeners () {

        if (usersQuery != null && usersChildListener != null)
            usersQuery.removeEventListener(usersChildListener);
        if (usersQuery != null && usersValueListener != null)
            usersQuery.removeEventListener(usersValueListener);
    }


    /**
     * Returns a secondary FirebaseApp named by databaseUrl. FirebaseApp.getInstance throws when no
     * app has that name; the catch then creates one with the app id and API key from remote
     * config. Later calls reuse the existing app, and a different databaseUrl leads to a separate
     * app.
     */
    private FirebaseApp getFirebaseApp () {
        FirebaseApp app = null;
        try {
            app = FirebaseApp.getInstance(databaseUrl);
        } catch (Exception e) {

            FirebaseOptions.Builder b = new FirebaseOptions.Builder();
            b = b.setApplicationId(XmppConnectionService.remoteConfig.getString("users_list_db_appid"));
            b = b.setApiKey(XmppConnectionService.remoteConfig.getString("users_list_db_apikey"));
            b = b.setDatabaseUrl(databaseUrl);

            FirebaseOptions opts = b.build();
            // Initialize with secondary app.
            app = FirebaseApp.initializeApp(getApplicationContext(), opts, databaseUrl);
        }
        return app;
    }
}
