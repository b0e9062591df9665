package eu.pelnemex.conversations.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.threebytes.callapi.CallService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.xmpp.jid.Jid;

@RunWith(RobolectricTestRunner.class)
public class XmppConnectionServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        System.setProperty("voicecall.chat.server", "chat.example");
        CallService.getDefaultInstance().registerForChat("42", "Me", "M", null, "S", "k", context, null);
    }

    @After
    public void clearServer() {
        System.clearProperty("voicecall.chat.server");
    }

    private ServiceController<XmppConnectionService> start(Intent intent) {
        return Robolectric.buildService(XmppConnectionService.class, intent).create().startCommand(0, 1);
    }

    private Intent chat(String remoteId, String body) {
        return new Intent(context, XmppConnectionService.class).setAction("CHAT_MESSAGE")
                .putExtra("remoteId", remoteId).putExtra("remoteName", "Ann").putExtra("body", body);
    }

    @Test
    public void registrationGivesTheServiceTheUsersAccount() {
        assertEquals("42", CallService.getDefaultInstance().getUserId(context));
        XmppConnectionService service = start(null).get();
        List<Account> accounts = service.getAccounts();
        assertEquals(1, accounts.size());
        assertEquals("ct42@chat.example", accounts.get(0).getJid().toString());
    }

    @Test
    public void chatMessageLandsInTheContactsConversationAndSurvivesARestart() throws Exception {
        ServiceController<XmppConnectionService> first = start(chat("ct7@chat.example", "hello"));
        first.withIntent(chat("ct7@chat.example/phone", "You missed call.")).startCommand(0, 2);
        first.destroy();

        XmppConnectionService service = start(null).get();
        Account account = service.getAccounts().get(0);
        Jid jid = Jid.fromString("ct7@chat.example");
        List<Message> messages = service.findOrCreateConversation(account, jid, false).getMessages();
        assertEquals(2, messages.size());
        assertEquals("hello", messages.get(0).getBody());
        assertEquals("You missed call.", messages.get(1).getBody());
        assertEquals(Message.STATUS_RECEIVED, messages.get(0).getStatus());
        assertTrue(service.findOrCreateConversation(account, Jid.fromString("ct8@chat.example"), false)
                .getMessages().isEmpty());
    }

    @Test
    public void friendRequestAndBlockStatesAsTheScreensReadThem() throws Exception {
        XmppConnectionService service = start(null).get();
        ContactStore store = ContactStore.getInstance(context);
        Jid sent = Jid.fromString("ct1@chat.example");
        Jid received = Jid.fromString("ct2@chat.example");

        // an invite sent from the swipe cards
        store.saveInvite("Bob", sent.toString(), "0", "http://pics/bob.png");
        service.createContact("Bob", sent, false);
        Contact bob = service.getAccounts().get(0).getRoster().getContact(sent);
        assertTrue(bob.isRequestSent() && bob.isInRoster() && !bob.isFriend());

        // a request received through the call events
        store.addContact("Cid", received.toString(), "1", "fb2");
        List<Contact> requests = service.databaseBackend.getRequests();
        assertEquals(2, requests.size());
        assertEquals("Request received", requests.get(0).getRequestStatuses().get(0).getText());
        assertEquals("Request sent", requests.get(1).getRequestStatuses().get(0).getText());
        assertEquals(1, service.databaseBackend.getRequests(true).size());
        assertEquals("fb2", XmppConnectionService.getAvatarUrl("ct2", context, "large"));

        // block, as the pending-requests screen does
        Contact cid = requests.get(0);
        store.updateRequestStatus("Cid", received.toString(), "2");
        service.updateContactStatus(cid, "2");
        assertTrue(store.isBlocked("ct2") && store.isBlocked("ct2@chat.example"));
        assertEquals("Blocked", service.databaseBackend.getRequests().get(0).getRequestStatuses().get(0).getText());
        Contact rosterCid = service.getAccounts().get(0).getRoster().getContact(received);
        assertFalse(rosterCid.isInRoster());

        // unblock: friend again and back in the roster, no longer a pending request
        store.updateRequestStatus("Cid", received.toString(), "3");
        service.addToRoster(received.toString(), "Cid");
        service.updateContactStatus(cid, "3");
        assertTrue(rosterCid.isFriend() && rosterCid.isInRoster());
        assertEquals(1, service.databaseBackend.getRequests().size());

        // an accepted invite: the sender becomes a friend after the next chat message
        store.addContact("Bob", sent.toString(), "3", null);
        start(chat(sent.toString(), "acceptedname-:-:Bob"));
        XmppConnectionService restarted = start(null).get();
        assertTrue(restarted.getAccounts().get(0).getRoster().getContact(sent).isFriend());
        assertTrue(restarted.databaseBackend.getRequests().isEmpty());
    }
}
