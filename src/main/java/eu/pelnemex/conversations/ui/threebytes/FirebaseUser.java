package eu.pelnemex.conversations.ui.threebytes;

/**
 * One user entry of the users-list database, as the lists read it with getValue(FirebaseUser.class):
 * id (the chat id's local part), name, fbId (Facebook id or empty), pc (picture URL) and ge (country code, or
 * the city in the nearby lists).
 */
public class FirebaseUser {
    public String id;
    public String name;
    public String fbId;
    public String pc;
    public String ge;

    public FirebaseUser() {
    }
}
