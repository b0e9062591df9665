package eu.pelnemex.conversations.ui;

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
}
