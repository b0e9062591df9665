/*
 * Shows a paged, live list of users read from a Firebase Realtime Database path made of a list
 * type (new, trending, nearby or profile likes), a gender suffix and, for nearby, a country
 * segment. onServiceReady attaches a limitToLast(40) query whose child events become Contacts in a
 * placeholder or real account's roster and go to the top of the list, or, when the user is
 * scrolled down, into a pending list behind a snackbar. loadMoreUsers pages older entries from
 * lastKey through a second query that removes itself after one batch. Placeholder ad contacts are
 * spliced in at multiples of nine, fed by a static ad loader shared across instances. loadedCount
 * 0 is the signal that the next onServiceReady must rebuild the list.
 */
package eu.pelnemex.conversations.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.colntok.voicecall.R;
import com.facebook.ads.AdSettings;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdSize;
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
import eu.pelnemex.conversations.entities.ContactItem;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.adapter.ContactAdapter;
import eu.pelnemex.conversations.ui.threebytes.FirebaseUser;
import eu.pelnemex.conversations.ui.threebytes.NativeAdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract: subclasses supply fetchUsers, which loadInitial calls with null at the start of each
 * reload. onServiceReady overrides a base-class hook, and this class also calls it directly after
 * every change of list path.
 */
public abstract class FirebaseContactActivity2 extends ConversationsBaseActivity implements NativeAdManager.NativeAdCallback {

    /**
     * These three are static, so they outlive a single activity instance. initAdLoader builds a
     * loader only while this is null, and onAdFailed sets it back to null so the next call
     * retries. The loader holds the screen that built it as context and callback, so that screen
     * sets it back to null when it is destroyed.
     */
    public static NativeAdManager adLoader;
    /**
     * Counts interstitials shown from country picks since the last type or filter change;
     * onBackPressed offers an interstitial only while it is 0.
     */
    public static int loadCount = 0;
    /**
     * insertAds places its batch only while this is true and clears it, so one batch goes in per
     * load; every path change, onCreate and onAdFailed set it back.
     */
    public static boolean canInsertAds = true;
    /**
     * The loader this instance built, so onDestroy can tell whether the static loader is still its
     * own.
     */
    private NativeAdManager ownAdLoader;
    /**
     * Parallel to countryCodes: the index of a code in countryCodes gives its display name here.
     */
    String[] countryNames;
    List<String> countryCodes;
    Button loadMoreButton;
    TextView emptyView;
    /**
     * Two independent query sets: the first five names serve the live first page, the loadMore
     * ones serve one older page and are dropped after its batch.
     */
    DatabaseReference dbRef, loadMoreRef;
    ChildEventListener childListener, loadMoreChildListener;
    ValueEventListener valueListener, loadMoreValueListener;
    Query query, loadMoreQuery;
    /** The account of the first page's contacts; older pages use it too while there is no real one. */
    Account listAccount;
    FloatingActionButton locationFab;
    private ListView listView;
    /**
     * contacts backs the adapter, so every change to it needs notifyDataSetChanged;
     * pendingContacts holds arrivals kept back while the user is scrolled away from the top.
     */
    private final List<ContactItem> contacts = new ArrayList<>();
    private final List<ContactItem> pendingContacts = new ArrayList<>();
    private ArrayAdapter<ContactItem> adapter;
    private boolean loading = false;
    private String firebaseUrl;
    /**
     * Path below firebaseUrl, e.g. "newfm", or "nearbyff/country/DE" after applyCountry. country
     * stays null until applyCountry or the country dialog fills it.
     */
    String searchType, country = null;
    private RelativeLayout snackbar;
    private TextView snackbarMessage;
    /**
     * loadedCount counts children delivered by the main query in this load; 0 or less makes
     * onServiceReady reload. pageSize is the page length of both queries.
     */
    private int newEntryCount = 0, firstVisibleItem = 0, loadedCount = 0, pageSize = 40;
    /**
     * Scrolls to the top first and posts the flush, so the pending contacts are added after the
     * scroll request is queued; the counter resets at once.
     */
    private View.OnClickListener snackbarClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listView.smoothScrollToPosition(0);
            v.post(new Runnable() {
                @Override
                public void run() {
                    flushPending();
                    if (hideSnackbarRunnable != null)
                        hideSnackbarRunnable = null;
                    snackbar.setVisibility(View.INVISIBLE);
                }
            });
            newEntryCount = 0;
        }
    };
    /**
     * Only the last hide task made by showSnackbar is kept here; clearing the field does not
     * unpost a task.
     */
    Runnable hideSnackbarRunnable = null;
    /**
     * The checked row of the country dialog; -1 leaves no row checked.
     */
    int selectedCountry = -1;
    /**
     * Cleared when a country pick showed an interstitial, which makes onStop keep the main
     * listeners once.
     */
    boolean needsReload = true;
    /**
     * Key of the first child delivered in the current page; loadMoreUsers reads backwards from it.
     * Null means there is nothing to page from.
     */
    String lastKey = null;
    /**
     * Preference for the filter choice: 1 appends 'f', 2 appends 'm', 0 or a missing value falls
     * back to the profile in appendGenderSuffix.
     */
    private String filterPrefKey = "selected_filter";

    /**
     * Subclasses reach the list state through these getters.
     */
    public ListView getListView() {
        return listView;
    }

    public List<ContactItem> getContacts() {
        return contacts;
    }

    public List<ContactItem> getPendingContacts() {
        return pendingContacts;
    }

    public ArrayAdapter<ContactItem> getAdapter() {
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to the orientation it opened in, so turning the device does not rotate
        // or recreate it and lose the list and listeners.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_choose_contact);
        this.listView = (ListView) findViewById(R.id.choose_contact_list);
        emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setText("Loading users list..");
        listView.setEmptyView(emptyView);

        adapter = new ContactAdapter(this, contacts);
        listView.setAdapter(adapter);

        // A likes list keeps its given path untouched; every other type gets its base name and the
        // gender suffix, e.g. extra "new" with filter 2 ends as "newfm".
        if(getIntent().getStringExtra("searchType").startsWith("profileliked")) {
            getActionBar().setTitle("Likes - " + getIntent().getStringExtra("profileName"));
            searchType = getIntent().getStringExtra("searchType");
        } else {
            searchType = getIntent().getStringExtra("searchType") + "f";
            appendGenderSuffix();

            // Nearby paths also need the country segment, taken from preferences or the device
            // locale while country is still null.
            if (searchType.startsWith("nearby"))
                applyCountry();
        }
        // The server URL is joined directly with searchType, so it has to end with a slash.
        firebaseUrl = CallService.getDefaultInstance().getServerUrl(
                "firebase", getApplicationContext());
        if (firebaseUrl == null)
            firebaseUrl = "https://users-db.example/";

        snackbar = (RelativeLayout) findViewById(R.id.snackbar);
        snackbarMessage = (TextView) findViewById(R.id.snackbar_message);
        loadMoreButton = (Button) findViewById(R.id.loadMoreUsers);
        // Tracks the first visible row for onChildAdded and toggles the snackbar and the load-more
        // button from it.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                FirebaseContactActivity2.this.firstVisibleItem = firstVisibleItem;

                // Reaching the top means the held-back entries are no longer news, so the counter
                // resets and the snackbar hides.
                if (firstVisibleItem == 0) {
                    newEntryCount = 0;
                    if (snackbar.getVisibility() == View.VISIBLE)
                        snackbar.setVisibility(View.INVISIBLE);
                }

                // The button shows only once a full page of 40 has arrived and the last screenful
                // is in view, e.g. 40 rows with 8 visible needs the first visible row to be 32 or
                // more.
                if (loadedCount >= pageSize && firstVisibleItem >= totalItemCount - visibleItemCount) {
                    if (loadMoreButton.getVisibility() == View.GONE) {
                        loadMoreButton.setText("Load more");
                        loadMoreButton.setVisibility(View.VISIBLE);
                        loadMoreButton.setClickable(true);
                    }
                } else {
                    if (loadMoreButton.getVisibility() == View.VISIBLE) {
                        loadMoreButton.setVisibility(View.GONE);
                    }
                }
            }

        });

        locationFab = (FloatingActionButton) findViewById(R.id.fablocation);
        locationFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryDialog();
            }
        });

        countryNames = getResources().getStringArray(R.array.country_name);
        countryCodes = Arrays.asList(getResources().getStringArray(R.array.country_code));

        // Resetting the flag lets the first page of this screen get an ad batch even when a static
        // loader from an earlier screen is reused.
        canInsertAds = true;
        initAdLoader();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Builds a loader only while the static one is null, so screens share it; onAdLoaded and
     * onAdFailed report back to this instance.
     */
    private void initAdLoader() {
        if (adLoader == null) {
            canInsertAds = true;
            // Emptying the five slots makes insertAdAt and appendAdIfDue draw fresh ads from the
            // new loader.
            adSlotA = null;
            adSlotB = null;
            adSlotC = null;
            adSlotD = null;
            adSlotE = null;

            AdSettings.addTestDevice("92ef05fea3364c36a94fb13db00b8def");
            AdSettings.addTestDevice("d088c163d41440b91892b3b9186e42bb");
            // Asks for five native ads in full-width, 80-high slots.
            adLoader = new NativeAdManager(this, 5,
                    new AdSize(AdSize.FULL_WIDTH, 80), NativeAdManager.AdPlacement.FIREBASE_LIST);
            ownAdLoader = adLoader;
            adLoader.setCallback(this);
            adLoader.load();
        }
    }

    /**
     * Picking a country rebuilds the nearby path, refreshes the title, may show an interstitial,
     * and reloads through onServiceReady.
     */
    private void showCountryDialog() {

        final String[] countryName = getResources().getStringArray(R.array.country_name);
        final String[] countryCode = getResources().getStringArray(R.array.country_code);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Country");
        builder.setSingleChoiceItems(countryName, selectedCountry, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                country = countryCode[which];
                // appendGenderSuffix comes first because it resets the path to the bare type,
                // dropping any earlier country segment; otherwise applyCountry would stack two
                // segments.
                appendGenderSuffix();
                applyCountry();
                selectedCountry = which;
                invalidateOptionsMenu();
                dialog.cancel();
                // If an interstitial was shown, needsReload goes false so the stop it is expected
                // to cause keeps the listeners, and loadCount records it.
                needsReload = !maybeShowInterstitial(false);
                if (!needsReload)
                    loadCount++;
                newEntryCount = 0;
                // Zeroing loadedCount is what makes the onServiceReady below reload instead of
                // returning.
                loadedCount = 0;
                canInsertAds = true;
                initAdLoader();
                onServiceReady();
            }
        });
        builder.create().show();
    }

    /**
     * A null country falls back to the saved COUNTRY_CODE, and its "ZZ" default falls back to the
     * device locale's country. The listeners of both queries go because the path they watch has
     * changed.
     */
    private void applyCountry() {
        if (country == null) {
            country = getDefaultPreferences().getString("COUNTRY_CODE", "ZZ");
            if (country.equals("ZZ"))
                country = getResources().getConfiguration().locale.getCountry();
        }
        searchType += "/country/" + country;
        removeListeners();
        removeLoadMoreListeners();
    }

    /**
     * Hides the item for the list already on screen and shows the country button only for nearby
     * lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.firebase_contact, menu);
        final MenuItem trendingItem = menu.findItem(R.id.action_trending_contacts);
        final MenuItem newItem = menu.findItem(R.id.action_new_contacts);
        final MenuItem nearbyItem = menu.findItem(R.id.action_nearby_contacts);
        final MenuItem friendRequestsItem = menu.findItem(R.id.action_friend_requests);
        locationFab.setVisibility(View.INVISIBLE);

        // "abc.com" is the fallback when no server is saved, and the same domain onServiceReady
        // treats as having no real account.
        String serverDomain = getDefaultPreferences().getString("XMPP_SERVER", "abc.com");

        if(serverDomain.equals("abc.com"))
            friendRequestsItem.setVisible(false);

        MenuItem facebookLoginItem = menu.findItem(R.id.action_facebook_login);
        String userId = getDefaultPreferences().getString("USER_FB_ID", null);

        String localPic = getDefaultPreferences().getString("DEFAULT_PICTURE", null);
        // The login item shows only when neither a login id nor a local picture is saved.
        if (userId != null || localPic != null) {
            facebookLoginItem.setVisible(false);
        } else {
            facebookLoginItem.setVisible(true);
            facebookLoginItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        updateMenuBadge(friendRequestsItem, this.getApplicationContext());

        ActionBar ab = getActionBar();

        if (searchType.startsWith("new")) {
            trendingItem.setVisible(true);
            newItem.setVisible(false);
            nearbyItem.setVisible(true);
            ab.setTitle(R.string.title_activity_firebase_contact_new);

        } else if (searchType.startsWith("trending")) {
            trendingItem.setVisible(false);
            newItem.setVisible(true);
            nearbyItem.setVisible(true);
            ab.setTitle(R.string.title_activity_firebase_contact_trending);

        } else if (searchType.startsWith("nearby")) {
            trendingItem.setVisible(true);
            newItem.setVisible(true);
            nearbyItem.setVisible(false);
            ab.setTitle(getString(R.string.title_activity_firebase_contact_nearby) + " - " + country);
            locationFab.setVisibility(View.VISIBLE);
        } else if (searchType.startsWith("profileliked")) {
            menu.findItem(R.id.action_filters).setVisible(false);
            trendingItem.setVisible(true);
            newItem.setVisible(true);
            nearbyItem.setVisible(true);
        } else{
            menu.findItem(R.id.action_filters).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // The main listeners are detached before any item but the login is handled; that one
        // only asks in a dialog. Picking a list type reattaches them through onServiceReady.
        if (item.getItemId() != R.id.action_facebook_login)
            removeListeners();

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {

            if (item.getItemId() == R.id.action_facebook_login) {
                showFacebookLoginDialog(null);
            } else {
                // Any type change restarts the interstitial count, so back may offer one again.
                loadCount = 0;
                if (item.getItemId() == R.id.action_new_contacts) {
                    searchType = "newf";
                    appendGenderSuffix();
                } else if (item.getItemId() == R.id.action_trending_contacts) {
                    searchType = "trendingf";
                    appendGenderSuffix();
                } else if (item.getItemId() == R.id.action_nearby_contacts) {
                    searchType = "nearbyf";
                    appendGenderSuffix();
                    applyCountry();
                }else if (item.getItemId() == R.id.action_filters) {
                    showInterestFilterDialog();
                    return false;
                }
                // Zeroed counters and needsReload true make onServiceReady rebuild the list and
                // the next stop drop the listeners.
                loadedCount = 0;
                newEntryCount = 0;
                canInsertAds = true;
                initAdLoader();
                needsReload = true;
                onServiceReady();
                invalidateOptionsMenu();
                ret = super.onOptionsItemSelected(item);
            }
        }
        return ret;
    }

    /**
     * Stored choices 1 and 2 map to rows 0 and 1; a stored 0 also checks row 0, and the -1 default
     * checks none.
     */
    private void showInterestFilterDialog() {

        final String[] genderArray = getResources().getStringArray(R.array.interested_in_array_filter);
        int gender = (int)getDefaultPreferences().getLong(filterPrefKey, -1L);
        if(gender > 0)
            gender -= 1;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Interested In");
        builder.setSingleChoiceItems(genderArray, gender, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int selectedId;
                // Rows are zero-based, so row 0 stores 1 ('f') and row 1 stores 2 ('m').
                selectedId = which + 1;
                if(selectedId > -1){
                    // The profile's interest is overwritten only when it already holds a non-zero
                    // value.
                    if(getDefaultPreferences().getLong("p_interestin", 0L) != 0L)
                        getDefaultPreferences().edit().putLong("p_interestin", selectedId).apply();
                }

                getDefaultPreferences().edit().putLong(filterPrefKey, selectedId).apply();

                // The old path's listeners go before the path is rebuilt, so they stop feeding the
                // list.
                if(query != null) {
                    query.removeEventListener(childListener);
                    if(valueListener != null)
                        query.removeEventListener(valueListener);
                }

                appendGenderSuffix();
                if(searchType.startsWith("nearby"))
                    applyCountry();
                invalidateOptionsMenu();
                dialog.cancel();
                dbRef = FirebaseDatabase.getInstance(
                        getFirebaseApp()).getReferenceFromUrl(
                        firebaseUrl + searchType);
                // loadedCount 0 lets onServiceReady reload; loadCount 0 re-enables the back
                // interstitial.
                loadedCount = 0;
                newEntryCount = 0;
                loadCount = 0;
                onServiceReady();
            }
        });

        builder.create().show();
    }

    /**
     * Likes paths pass through untouched. Other paths reset to their base name and get 'f' or 'm';
     * any other preference value appends nothing.
     */
    private void appendGenderSuffix(){
        if (searchType.startsWith("profileliked")) {

        } else {
            if (searchType.startsWith("trending"))
                searchType = "trendingf";
            else if (searchType.startsWith("nearby"))
                searchType = "nearbyf";
            else if (searchType.startsWith("new"))
                searchType = "newf";

            // Order of sources: the filter preference, then the profile's interest, then the
            // opposite of the user's gender.
            int interestedIn = (int)getDefaultPreferences().getLong(filterPrefKey, 0L);
            if(interestedIn == 0L){
                interestedIn = (int)getDefaultPreferences().getLong("p_interestin", 0L);

                if(interestedIn == 0L){
                    String profileGender = getDefaultPreferences().getString("USER_GENDER", null);

                    // Gender is mapped and then swapped, so a male profile ends at 1 ('f') and a
                    // female at 2 ('m').
                    if("MALE".equals(profileGender.toUpperCase()))
                        interestedIn = 2;
                    else if("FEMALE".equals(profileGender.toUpperCase()))
                        interestedIn = 1;

                    if(interestedIn == 1)
                        interestedIn = 2;
                    else if(interestedIn == 2)
                        interestedIn = 1;
                }
                // Saving the result makes later calls use the filter preference and skip this
                // fallback.
                getDefaultPreferences().edit().putLong(filterPrefKey, interestedIn).apply();
            }

            if (interestedIn == 1)
                searchType += 'f';
            else if (interestedIn == 2)
                searchType += 'm';
        }
    }

    protected abstract void fetchUsers(final String extraKey);

    protected void loadInitial() {
        fetchUsers(null);
    }

    @Override
    void onServiceReady() {
        // Reloads only when loadedCount is 0 or less. Every caller that changes the path zeroes it
        // first, as does a stop that drops the listeners, so other calls leave the list as it is.
        if (loadedCount <= 0) {
            // Held-back entries go in first and are then cleared with the rest by the task below.
            flushPending();
            emptyView.setText("Loading users list..");
            lastKey = null;
            loading = true;

            loadInitial();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getContacts().clear();
                    getPendingContacts().clear();
                    adapter.clear();
                }
            });
            String serverDomain = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("XMPP_SERVER", "abc.com");
            final Account account;

            // On the fallback domain a placeholder account for "dvtemp" is built with fixed
            // options; otherwise the service's first account is used. A JID that fails to parse
            // ends the reload with no listener attached.
            if(serverDomain.equals("abc.com")){
                Jid dummy;
                try {
                    dummy = Jid.fromString("dvtemp" + "@" + serverDomain);
                } catch (InvalidJidException e) {
                    return;
                }

                account = new Account(dummy.toBareJid(), "");
                account.setOption(0, true);
                account.setOption(3, true);
                account.setOption(2, false);

            } else
                account = xmppService.getAccounts().get(0);
            // Kept so loadMoreUsers has an account when the service has none.
            listAccount = account;

            // The old listeners of both queries go before the new query is attached, so no two
            // paths feed the same list.
            removeListeners();
            removeLoadMoreListeners();
            dbRef = FirebaseDatabase.getInstance(
                    getFirebaseApp()).getReferenceFromUrl(
                    firebaseUrl + searchType);

            query = dbRef.limitToLast(pageSize);
            childListener = query.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {

                    if (dataSnapshot != null) {
                        // A snapshot without children counts as no data: the message shows and
                        // both query sets detach.
                        if (dataSnapshot.getChildrenCount() == 0) {
                            emptyView.setText("Not enough data to display.");
                            removeListeners();
                            removeLoadMoreListeners();
                        } else {
                            final FirebaseUser value = dataSnapshot.getValue(FirebaseUser.class);
                            Log.i("User", value.id + " " + value.name + " " + value.fbId + " " + value.pc);
                            // The first child of this load sets lastKey, the point loadMoreUsers
                            // pages back from.
                            if(loadedCount == 0)
                                lastKey = dataSnapshot.getKey();
                            loadedCount += 1;
                            Jid jid = null;
                            try {
                                jid = Jid.fromString(value.id + "@" + serverDomain);
                            } catch (InvalidJidException e) {
                                e.printStackTrace();
                            }
                            final Contact contact = account.getRoster().getContact(jid);
                            contact.setDisplayName(value.name);
                            contact.setPictureUrl(value.pc);
                            String fbId = value.fbId;
                            if (fbId != null && !fbId.equals("")) {
                                contact.setFacebookId(fbId);
                            }
                            // In nearby lists ge holds a region and the country comes from the
                            // selection; elsewhere ge is a country code shown by name, and an
                            // unknown code leaves the location name unset.
                            if (value.ge != null) {
                                if (FirebaseContactActivity2.this.searchType.startsWith("nearby")) {
                                    contact.setLocationName(value.ge);
                                    contact.setCountryCode(country);
                                    contact.setRegion(value.ge);
                                } else {
                                    contact.setCountryCode(value.ge);
                                    contact.setRegion(null);

                                    int position = countryCodes.indexOf(value.ge);
                                    if (position > -1) {
                                        String countryName = countryNames[position];
                                        contact.setLocationName(countryName);
                                    }
                                }
                            }

                            contact.lastSeenInfo.lastSeen = getSeenTime(dataSnapshot.getKey());

                            // A cached contact's picture is refreshed only when this record
                            // carries one.
                            if (xmppService.contactCache.contains(jid.toString())) {
                                if (value.pc != null)
                                    xmppService.contactCache.updatePicture(jid.toString(), value.pc);
                            }

                            // Duplicates are always skipped; lists other than likes also skip
                            // contacts already in the roster.
                            if (FirebaseContactActivity2.this.searchType.startsWith("profileliked")) {
                                if(getPendingContacts().contains(contact) || getContacts().contains(contact))
                                  return;
                            } else {
                                if (getPendingContacts().contains(contact) || getContacts().contains(contact) || contact.isInRoster()) {
                                    return;
                                }
                            }

                            // A child beyond the first 40 arriving while the user is scrolled down
                            // is held back, e.g. the 41st child with row 5 on top; otherwise it
                            // goes to index 0, newest on top.
                            if (firstVisibleItem > 0 && loadedCount > pageSize) {
                                newEntryCount++;
                                showSnackbar(snackbarClickListener);

                                getPendingContacts().add(contact);

                                // Every ninth held-back entry may also bring an ad to the pending
                                // list, once more than 44 children have come.
                                if ((getPendingContacts().size() % 9 == 0))
                                    if(loadedCount > 44)
                                        appendAdIfDue(true);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getContacts().add(0, contact);
                                        getAdapter().notifyDataSetChanged();
                                    }
                                });

                                // Likes lists try a batch after 10 children and single ads from 17
                                // on; others wait for 36 and 44. insertAds still needs over 18
                                // rows and a loaded loader.
                                if(searchType.startsWith("profileliked")) {
                                    if (loadedCount > 10 && canInsertAds)
                                        insertAds();
                                    else if (getContacts().size() % 9 == 0 && loadedCount > 17)
                                        insertAdAt(9);
                                }else {
                                    if (loadedCount > 36 && canInsertAds ||
                                            searchType.startsWith("profileliked") && loadedCount > 10 && canInsertAds)
                                        insertAds();
                                    else if (getContacts().size() % 9 == 0 && loadedCount > 44)
                                        insertAdAt(9);
                                }
                            }
                        }
                    } else {
                        emptyView.setText("Not enough data to display.");
                        removeListeners();
                        removeLoadMoreListeners();
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    Log.i("FirebaseUser", "cancelled" + firebaseError.getMessage());
                }
            });
            // For nearby and likes lists a one-shot value listener reports an empty path; it
            // removes itself after its first result, empty or not.
            if (searchType.startsWith("nearby") || searchType.startsWith("profileliked")) {
                valueListener = query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() == null) {
                            Log.i("FirebaseUser", "onDataChange: no data");
                            if (FirebaseContactActivity2.this.searchType.startsWith("profileliked"))
                                emptyView.setText("Not enough data to display.");
                            else
                                emptyView.setText("Users not found for selected country.");
                            // An empty path also stops the child listener, so no further updates
                            // are taken.
                            if (query != null && childListener != null)
                                query.removeEventListener(childListener);
                        } else
                            Log.i("FirebaseUser", "onDataChange: data found");
                        if (query != null && valueListener != null)
                            query.removeEventListener(valueListener);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        }

    }

    /**
     * Shows the new-entries message, routes taps on the message to the given listener, and posts a
     * hide 6 seconds later; every call posts its own hide.
     */
    protected void showSnackbar(View.OnClickListener listener) {
        snackbar.setVisibility(View.VISIBLE);
        snackbar.setOnClickListener(null);
        snackbarMessage.setText("New entries! touch to see them");
        snackbarMessage.setOnClickListener(null);
        snackbarMessage.setOnClickListener(listener);

        if (hideSnackbarRunnable != null)
            hideSnackbarRunnable = null;

        hideSnackbarRunnable = new Runnable() {
            @Override
            public void run() {
                snackbar.setVisibility(View.INVISIBLE);
            }
        };
        snackbar.postDelayed(hideSnackbarRunnable, 6000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The load-more listeners go on every stop.
        removeLoadMoreListeners();

        // A cleared flag means this stop is expected to be followed by a return, so the listeners
        // are kept for that one stop. Otherwise they go, and loadedCount 0 makes the onServiceReady
        // of the next start reload the list and attach them again.
        if (!needsReload)
            needsReload = true;
        else {
            removeListeners();
            loadedCount = 0;
        }
    }

    @Override
    public void onBackPressed() {
        // Back offers an interstitial only while no country pick has shown one since the last type
        // change.
        if (loadCount == 0)
            maybeShowInterstitial(true);
        super.onBackPressed();

        // Likes lists also finish explicitly after the back handling.
        if(searchType.startsWith("profileliked"))
            finish();
    }

    @Override
    public void onPause() {
        // An older page still loading stops receiving children when the screen pauses.
        removeLoadMoreListeners();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // The static loader is cleared only if this screen built it, so a loader owned by a newer
        // screen survives.
        if (adLoader == ownAdLoader)
            adLoader = null;
        super.onDestroy();
    }

    /**
     * One batch per load: the flag is cleared first, then ads go at 9, 18, 27 and 36 as the list
     * allows. Each insert grows the list, e.g. 40 rows grow to 44 with all four.
     */
    private void insertAds() {
        if (adLoader != null && adLoader.isLoaded() && canInsertAds && getContacts().size() > 18) {
            canInsertAds = false;
            insertAdAt(9);
            if (getContacts().size() > 18)
                insertAdAt(18);
            if (getContacts().size() > 27)
                insertAdAt(27);
            if (getContacts().size() > 36)
                insertAdAt(36);
        }
    }

    // Ads are shown through placeholder contacts named FB_NATIVE_AD*
    private void insertAdAt(int index) {
        // Empty slots are filled from the loader first; a slot still not ready makes its branch
        // fall through to the next.
        if (adLoader != null && adLoader.isLoaded()) {
            if (adSlotA == null)
                adSlotA = adLoader.getNativeAd();
            if (adSlotB == null)
                adSlotB = adLoader.getNativeAd();
            if (adSlotC == null)
                adSlotC = adLoader.getNativeAd();
            if (adSlotD == null)
                adSlotD = adLoader.getNativeAd();
            if (adSlotE == null)
                adSlotE = adLoader.getNativeAd();

            try {
                // The largest matching multiple wins: index 18 is not a multiple of 45, 36 or 27,
                // so slot C gives AD33, or slot D gives AD44 if C is not ready. Only one
                // placeholder goes in per call.
                if (((index % 45 == 0) || (getContacts().size() % 45 == 0)) && adSlotE.isReady()) {
                    Jid bare = Jid.fromString("test55@test.com");
                    final Contact nativeAdContact = new Contact(bare);
                    nativeAdContact.setDisplayName("FB_NATIVE_AD55");
                    getContacts().add(index, nativeAdContact);
                } else if (((index % 36 == 0) || (getContacts().size() % 36 == 0)) && adSlotA.isReady()) {
                    Jid bare = Jid.fromString("test11@test.com");
                    final Contact nativeAdContact = new Contact(bare);
                    nativeAdContact.setDisplayName("FB_NATIVE_AD11");
                    getContacts().add(index, nativeAdContact);
                } else if (((index % 27 == 0) || (getContacts().size() % 27 == 0)) && adSlotB.isReady()) {
                    Jid bare = Jid.fromString("test22@test.com");
                    final Contact nativeAdContact = new Contact(bare);
                    nativeAdContact.setDisplayName("FB_NATIVE_AD22");
                    getContacts().add(index, nativeAdContact);
                } else if (((index % 18 == 0) || (getContacts().size() % 18 == 0)) && adSlotC.isReady()) {
                    Jid bare = Jid.fromString("test33@test.com");
                    final Contact nativeAdContact = new Contact(bare);
                    nativeAdContact.setDisplayName("FB_NATIVE_AD33");
                    getContacts().add(index, nativeAdContact);
                } else if (((index % 9 == 0) || (getContacts().size() % 9 == 0)) && adSlotD.isReady()) {
                    Jid bare = Jid.fromString("test44@test.com");
                    final Contact nativeAdContact = new Contact(bare);
                    nativeAdContact.setDisplayName("FB_NATIVE_AD44");
                    getContacts().add(index, nativeAdContact);
                }
            } catch (InvalidJidException e) {
                e.printStackTrace();
            }

            // The list changed directly here, so the adapter is told at once.
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Same chain as insertAdAt, keyed on the pending list's size; the ad goes to its end and
     * reaches the list with the next flush.
     */
    private void appendAdIfDue(boolean flush) {
        if (adLoader != null && adLoader.isLoaded()) {
            if (adSlotA == null)
                adSlotA = adLoader.getNativeAd();
            if (adSlotB == null)
                adSlotB = adLoader.getNativeAd();
            if (adSlotC == null)
                adSlotC = adLoader.getNativeAd();
            if (adSlotD == null)
                adSlotD = adLoader.getNativeAd();
            if (adSlotE == null)
                adSlotE = adLoader.getNativeAd();

            try {
                if (getPendingContacts().size() % 45 == 0 && adSlotE.isReady()) {
                    Jid bare = Jid.fromString("test55@test.com");
                    final Contact nativeAdContact = new Contact(bare);
                    nativeAdContact.setDisplayName("FB_NATIVE_AD55");
                    getPendingContacts().add(nativeAdContact);
                } else if (getPendingContacts().size() % 36 == 0 && adSlotA.isReady()) {
                    Jid bare = Jid.fromString("test11@test.com");
                    final Contact nativeAdContact = new Contact(bare);
                    nativeAdContact.setDisplayName("FB_NATIVE_AD11");
                    getPendingContacts().add(nativeAdContact);
                } else if (getPendingContacts().size() % 27 == 0 && adSlotB.isReady()) {
                    Jid bare = Jid.fromString("test22@test.com");
                    final Contact nativeAdContact = new Contact(bare);
                    nativeAdContact.setDisplayName("FB_NATIVE_AD22");
                    getPendingContacts().add(nativeAdContact);
                } else if (getPendingContacts().size() % 18 == 0 && adSlotC.isReady()) {
                    Jid bare = Jid.fromString("test33@test.com");
                    final Contact nativeAdContact = new Contact(bare);
                    nativeAdContact.setDisplayName("FB_NATIVE_AD33");
                    getPendingContacts().add(nativeAdContact);
                } else if (getPendingContacts().size() % 9 == 0 && adSlotD.isReady()) {
                    Jid bare = Jid.fromString("test44@test.com");
                    final Contact nativeAdContact = new Contact(bare);
                    nativeAdContact.setDisplayName("FB_NATIVE_AD44");
                    getPendingContacts().add(nativeAdContact);
                }
            } catch (InvalidJidException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAdLoaded() {
        // A loaded batch is placed at once if over 18 rows are shown; if not, later child events
        // try again.
        insertAds();
    }

    @Override
    public void onAdFailed(String message) {
        // Clearing the static loader makes the next initAdLoader build a new one.
        adLoader = null;
        canInsertAds = true;
    }

    /**
     * Pages backwards with endAt(lastKey).limitToLast(40), which returns up to 40 keys up to and
     * including lastKey. lastKey itself comes again and is dropped by the duplicate check, so a
     * batch of lastKey alone means there are no more users.
     * The first real account, else the first page's placeholder, supplies the domain.
     */
    public void loadMoreUsers(View view) {
        // Paging needs a saved login id or local picture; without them the login dialog shows
        // instead.
        String userId = getDefaultPreferences().getString("USER_FB_ID", null);
        String defaultPicture = getDefaultPreferences().getString("DEFAULT_PICTURE", null);

        if (userId == null && defaultPicture == null) {
            showFacebookLoginDialog(null);
            return;
        }

        if (lastKey == null) {
            Toast.makeText(FirebaseContactActivity2.this, "No more users to load", Toast.LENGTH_SHORT).show();
            loadMoreButton.setVisibility(View.GONE);
            return;
        }

        // The button is disabled until the page arrives, so repeated taps do not start a second
        // query.
        loadMoreButton.setText("Loading...");
        loadMoreButton.setClickable(false);

        final Account account = xmppService.getAccounts().size() > 0 ? xmppService.getAccounts().get(0) : listAccount;
        final String serverDomain = account.getJid().getDomainpart();

        // Any earlier page's listeners go before the new query is attached.
        removeLoadMoreListeners();

        loadMoreRef = FirebaseDatabase.getInstance(
                getFirebaseApp()).getReferenceFromUrl(
                firebaseUrl + searchType);

        loadMoreQuery = loadMoreRef.orderByKey().endAt(lastKey).limitToLast(pageSize);
        loadMoreChildListener = loadMoreQuery.addChildEventListener(new ChildEventListener() {
            // All contacts of a batch go to the same index, the list's end when the batch began.
            private int insertIndex = 0;

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                loadMoreButton.setVisibility(View.GONE);
                final FirebaseUser value = dataSnapshot.getValue(FirebaseUser.class);
                Log.i("User", value.id + " " + value.name + " " + value.fbId + " " + value.pc);
                // The first child, the oldest, sets lastKey for the next page and the insert
                // point.
                if (previousChildKey == null) {
                    lastKey = dataSnapshot.getKey();
                    insertIndex = getContacts().size();
                }
                Jid jid = null;
                try {
                    jid = Jid.fromString(value.id + "@" + serverDomain);
                } catch (InvalidJidException e) {
                    e.printStackTrace();
                }
                final Contact contact = account.getRoster().getContact(jid);
                contact.setDisplayName(value.name);
                contact.setPictureUrl(value.pc);
                String fbId = value.fbId;

                if (value.ge != null) {
                    if (FirebaseContactActivity2.this.searchType.startsWith("nearby")) {
                        contact.setCountryCode(country);
                        contact.setRegion(value.ge);
                        contact.setLocationName(value.ge);
                    } else {
                        contact.setCountryCode(value.ge);
                        contact.setRegion(null);

                        int position = countryCodes.indexOf(value.ge);
                        if (position > -1) {
                            String countryName = countryNames[position];
                            contact.setLocationName(countryName);
                        }
                    }
                }

                contact.lastSeenInfo.lastSeen = getSeenTime(dataSnapshot.getKey());

                if (fbId != null && !fbId.equals("")) {
                    contact.setFacebookId(fbId);
                }
                if (xmppService.contactCache.contains(jid.toString())) {
                    if (value.pc != null)
                        xmppService.contactCache.updatePicture(jid.toString(), value.pc);
                }

                // Same duplicate and roster rules as the first page, which also drop the repeated
                // lastKey entry.
                if (FirebaseContactActivity2.this.searchType.startsWith("profileliked")) {
                    if(getPendingContacts().contains(contact) || getContacts().contains(contact))
                        return;
                } else {
                    if (getPendingContacts().contains(contact) ||
                            getContacts().contains(contact) || contact.isInRoster())
                        return;
                }

                // With more than 50 rows, an ad goes at the insert point whenever the row count is
                // a multiple of 9, before this contact.
                if (getContacts().size() > 50) {
                    if ((getContacts().size() % 9 == 0))
                        insertAdAt(insertIndex);
                }

                // Each later child lands at the same index, pushing earlier ones down: keys k1
                // then k2 end as k2, k1, newest first like the rest of the list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getContacts().add(insertIndex, contact);
                        getAdapter().notifyDataSetChanged();
                    }
                });

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                Log.i("FirebaseUser", "cancelled" + firebaseError.getMessage());
            }
        });

        loadMoreValueListener = loadMoreQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // One child or fewer means only lastKey came back, so the list has reached its
                // oldest user.
                if (dataSnapshot.getChildrenCount() <= 1) {
                    Log.i("FirebaseUser", "onDataChange: no data");
                    loadMoreButton.setVisibility(View.GONE);
                    Toast.makeText(FirebaseContactActivity2.this, "No more users to load.", Toast.LENGTH_SHORT).show();
                } else
                    Log.i("FirebaseUser", "onDataChange: data found");
                // Both listeners of this page are removed after its first result, making the load
                // one-shot.
                removeLoadMoreListeners();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void removeLoadMoreListeners(){
        // Both removers check for null, so they can be called before any query exists.
        if (loadMoreQuery != null && loadMoreChildListener != null)
            loadMoreQuery.removeEventListener(loadMoreChildListener);
        if (loadMoreQuery != null && loadMoreValueListener != null)
            loadMoreQuery.removeEventListener(loadMoreValueListener);
    }

    private void removeListeners(){
        if (query != null && childListener != null)
            query.removeEventListener(childListener);
        if (query != null && valueListener != null)
            query.removeEventListener(valueListener);
    }

    /**
     * One named app per server URL: the first call builds it from remote config keys and later
     * calls reuse it.
     */
    private FirebaseApp getFirebaseApp() {
        FirebaseApp app = null;
        try {
            // getInstance throws when no app of that name exists yet, which sends the first call
            // into the catch block.
            app = FirebaseApp.getInstance(firebaseUrl);
        } catch (Exception e) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(XmppConnectionService.remoteConfig.getString("users_list_db_appid"))
                    .setApiKey(XmppConnectionService.remoteConfig.getString("users_list_db_apikey"))
                    .setDatabaseUrl(firebaseUrl)
                    .build();
            app = FirebaseApp.initializeApp(getApplicationContext(), options, firebaseUrl);
        }

        return app;
    }

    private void flushPending(){
        // Each entry goes to index 0, so order reverses: pending a, b ends as b, a at the top,
        // newest first.
        for (ContactItem pendingContact:getPendingContacts()) {
            getContacts().add(0, pendingContact);
        }
        getPendingContacts().clear();
        getAdapter().notifyDataSetChanged();
    }

}
