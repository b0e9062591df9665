package eu.pelnemex.conversations.ui;

import eu.pelnemex.conversations.ui.threebytes.NativeAdManager;

/**
 * The users list that intents open (extra "searchType": "new", "trending", "nearby" or a "profileliked…" path).
 * FirebaseContactActivity2 does the work: its onServiceReady calls loadInitial() and then builds and attaches
 * the page's query itself.
 */
public class FirebaseContactActivity extends FirebaseContactActivity2 {

    /**
     * Called by loadInitial() right before onServiceReady attaches the query of the first page, so there is
     * nothing left to fetch here: a query of its own would deliver the page a second time.
     */
    @Override
    protected void fetchUsers(final String extraKey) {
    }

    /**
     * The ad of a placeholder row, as the list inserts them: FB_NATIVE_AD11 shows slot A, 22 B, 33 C, 44 D and
     * 55 E; null for other rows and for slots not filled yet.
     */
    public NativeAdManager.NativeAd getAdSlot(String placeholderName) {
        if ("FB_NATIVE_AD11".equals(placeholderName))
            return profileCallbackA;
        if ("FB_NATIVE_AD22".equals(placeholderName))
            return profileCallbackB;
        if ("FB_NATIVE_AD33".equals(placeholderName))
            return profileCallbackC;
        if ("FB_NATIVE_AD44".equals(placeholderName))
            return profileCallbackD;
        if ("FB_NATIVE_AD55".equals(placeholderName))
            return profileCallbackE;
        return null;
    }
}
