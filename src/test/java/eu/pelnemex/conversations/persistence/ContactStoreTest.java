package eu.pelnemex.conversations.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.pelnemex.conversations.services.CallUtils;

@RunWith(RobolectricTestRunner.class)
public class ContactStoreTest {
    private final ContactStore store = ContactStore.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void statusRulesAnswerBothKeyForms() {
        store.saveInvite("Dee", "ct5@chat.example", "0", null);
        assertTrue(store.isStored("ct5") && store.hasContact("ct5@chat.example"));
        assertTrue(store.hasStatus("ct5", "0") && store.hasStatus("ct5@chat.example", "0"));
        assertFalse(store.hasStatus("ct5", "3") || store.isBlocked("ct5"));
        assertEquals("Dee", CallUtils.getContactName("ct5@chat.example"));

        // a later status replaces the earlier one and keeps the name
        store.updateRequestStatus(null, "ct5@chat.example", "3");
        assertTrue(store.hasStatus("ct5", "3") && !store.hasStatus("ct5", "0"));
        assertEquals("Dee", store.getName("ct5"));

        // reported through the swipe cards by the bare id
        store.saveInvite("Eve", "ct6@chat.example", "2", "fb6");
        assertTrue(store.isReported("ct6") && store.isBlocked("ct6@chat.example"));

        store.deleteRequest("ct5@chat.example");
        assertFalse(store.isStored("ct5"));
        assertNull(CallUtils.getContactName("ct5"));
    }

    @Test
    public void phoneContactsAndFacebookFriendsAreToldApart() {
        store.addContact("Mum", "5551234", true, "5551234", null, null);
        store.addContact("Pal", "1000777", false, null, "http://pics/pal.png", "2024-01-01");
        assertTrue(store.isPhoneContact("5551234") && store.isCtUser("5551234"));
        assertFalse(store.isFbUser("5551234") || store.isCtUser("1000777"));
        assertTrue(store.isFbUser("1000777") && store.hasContact("1000777"));
        assertFalse(store.hasStatus("5551234", "3"));

        store.deleteNumber("5551234");
        assertFalse(store.hasContact("5551234"));
        store.removeContact("1000777");
        assertFalse(store.isFbUser("1000777"));
    }
}
