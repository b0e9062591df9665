package eu.pelnemex.conversations.ui.threebytes.tindercard;

/**
 * One card of the swipe screen: the user's bare JID, name, picture (URL, Facebook id or empty), location (country
 * code, or the city in nearby lists) and the picture value the profile screen gets as profilePicCount.
 */
public class SwipeCard {
    private final String jid;
    private final String name;
    private final String pictureId;
    private final String location;
    private final String picCount;

    /** The third value is not shown by any card; the screens pass "". */
    public SwipeCard(String jid, String name, String unused, String pictureId, String location, String picCount) {
        this.jid = jid;
        this.name = name;
        this.pictureId = pictureId;
        this.location = location;
        this.picCount = picCount;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public String getPictureId() {
        return pictureId;
    }

    public String getLocation() {
        return location;
    }

    public String getPicCount() {
        return picCount;
    }
}
