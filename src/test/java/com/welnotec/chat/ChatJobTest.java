/*
 * Tests sending and receiving chat messages through ChatService, using the local XMPP server that
 * is started before each test together with the REST test server. peer builds a second connected
 * ChatService for another member and keeps it in peers, which are released after each test.
 * received records what such a peer gets live, history reads the stored conversation as text
 * lines, and rest turns a callback-style REST call into a blocking result. The tests cover sending
 * when the chat server cannot be reached, sending after the server has closed the connection, and
 * a friend request that arrives as a chat message with its meta type.
 */
package com.welnotec.chat;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.main.MainActivity;
import com.welnotec.models.Chat;
import com.welnotec.models.User;
import com.welnotec.rest.API.Groups;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.RestError;
import com.welnotec.rest.RestListener;
import com.welnotec.services.ChatService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Chat over the XMPP stand-in (prosody, started by Xmpp) and the REST stand-in, through ChatService. */
public class ChatJobTest extends AppTestBase {
    /**
     * Every ChatService made by peer, released in releasePeers so its connection does not outlive
     * the test.
     */
    private final List<ChatService> peers = new ArrayList<>();

    @Before
    public void xmpp() throws Exception {
        // startXmpp returns at once once the server is up, so calling it before every test starts
        // the server only once per JVM.
        Xmpp.startXmpp();
    }

    @After
    public void releasePeers() {
        for (ChatService peer : peers) peer.release();
    }

    @Test
    public void withoutXmppSendFallsBackToRestAndStillReachesThePeer() throws Exception {
        Member ann = new Member(server, "ann", "female", "1990-01-02", "LT"), bob = new Member(server, "bob");
        // Bob's peer connects before the port is changed, so he stays on the real chat server
        // while Ann's app gets the unused port.
        List<String> bobReceived = received(peer(bob));
        String port = System.getProperty("welnotec.xmpp.port");
        // The port from freePort was bound and then released, so nothing accepts a connection
        // there and Ann's ChatService cannot reach the chat server.
        System.setProperty("welnotec.xmpp.port", "" + freePort()); // nothing listens there
        try {
            MainActivity activity = loginAs(ann.nick, "secret1");
            User bobUser = rest(l -> Profile.getProfile(bob.id, "id,nick,jid", l));
            Sent sent = new Sent();
            activity.getChatService().addMessageToQueue(bobUser, "hi over rest", sent);
            waitFor(() -> sent.sent);
            // The "sender>recipient:text" line shows the message was stored on the server under
            // Ann as sender and Bob as recipient.
            assertEquals(ann.id + ">" + bob.id + ":hi over rest", history(activity.getChatService(), bob.id));
            // the REST server hands the stored message to the chat server, which delivers it live
            waitFor(() -> bobReceived.size() == 1);
            // Received lines are "jid|text|meta type"; a plain message has no meta, so the last
            // part is "null".
            assertEquals(ann.nick + "@xmpp.chat.example|hi over rest|null", bobReceived.get(0));
        } finally {
            // Restores the port so later tests connect to the running chat server again.
            System.setProperty("welnotec.xmpp.port", port);
        }
    }

    @Test
    public void afterTheChatConnectionIsClosedSendFallsBackToRest() throws Exception {
        Member ann = new Member(server, "ann", "female", "1990-01-02", "LT"), bob = new Member(server, "bob");
        MainActivity activity = loginAs(ann.nick, "secret1");
        ChatService chat = activity.getChatService();
        waitFor(chat::isChatConnected);
        // Connecting a second ChatService as Ann is what makes the chat server drop the connection
        // of the first.
        peer(ann); // ann signs in on another phone: the chat server closes this one's connection
        waitFor(() -> !chat.isChatConnected());
        User bobUser = rest(l -> Profile.getProfile(bob.id, "id,nick,jid", l));
        Sent sent = new Sent();
        // With the connection closed, this send can only get through by REST, which the stored
        // history then confirms.
        chat.addMessageToQueue(bobUser, "hi after the close", sent);
        waitFor(() -> sent.sent);
        assertEquals(ann.id + ">" + bob.id + ":hi after the close", history(chat, bob.id));
    }

    @Test
    public void friendRequestReachesThePeerWithItsMeta() throws Exception {
        Member ann = new Member(server, "ann", "female", "1990-01-02", "LT"), bob = new Member(server, "bob");
        List<String> bobReceived = received(peer(bob));
        loginAs(ann.nick, "secret1");
        rest(l -> Groups.friendRequest(bob.id, l));
        waitFor(() -> bobReceived.size() == 1);
        // The friend request reaches Bob live as a chat message with text "Friend request" and
        // meta type FRIEND_INVITE.
        assertEquals(ann.nick + "@xmpp.chat.example|Friend request|FRIEND_INVITE", bobReceived.get(0));
    }

    /** Another member's app (another phone): its own ChatService, connected. */
    private ChatService peer(Member member) throws Exception {
        // The password "secret1" matches the one the tests pass to loginAs for members made with
        // Member.
        ChatService chat = new ChatService(org.robolectric.RuntimeEnvironment.getApplication(), member.nick, "secret1", member.id);
        peers.add(chat);
        // Returns only once connected, so callers can rely on the peer receiving live messages.
        waitFor(chat::isChatConnected);
        return chat;
    }

    /** What arrives live: "from|text|meta type". */
    private static List<String> received(ChatService chat) {
        List<String> received = new CopyOnWriteArrayList<>();
        // A message without meta records the string "null" in its last part, matching the expected
        // lines in the tests.
        chat.registerOnReceivedMessage((jid, c) -> received.add(jid + "|" + c.text + "|" + (c.meta == null ? null : c.meta.type)));
        return received;
    }

    /** The conversation as the chat screen loads it: "sender>recipient:text" lines, oldest first. */
    private static String history(ChatService chat, int otherId) throws Exception {
        AtomicReference<String> text = new AtomicReference<>();
        // Both callback paths set text, so the wait ends on an error too; the error's string is
        // then returned and shows up in the failed assertion.
        chat.loadFirstTime(otherId, 30, new ChatService.Callback() {
            @Override
            public void onLoad(List<Chat> chats) {
                StringBuilder s = new StringBuilder();
                // A newline goes only before the second and later lines, so one message gives one
                // line with no separator.
                for (Chat c : chats) s.append(s.length() > 0 ? "\n" : "").append(c.senderId).append('>').append(c.recipientId).append(':').append(c.text);
                text.set(s.toString());
            }

            @Override
            public void onError(Exception er) {
                text.set(String.valueOf(er));
            }
        });
        waitFor(() -> text.get() != null);
        return text.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T rest(Consumer<RestListener<T>> call) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new RestListener<T>() {
            @Override
            public void onSuccess(T response) {
                // A null success becomes a new Object so the wait can tell "answered with null"
                // from "not answered yet"; callers that only need completion ignore the value.
                result.set(response == null ? new Object() : response);
            }

            @Override
            public void onError(RestError error) {
                result.set(error);
            }

            @Override
            public void onNoInternet() {
                result.set(new IllegalStateException("no internet"));
            }
        });
        waitFor(() -> result.get() != null);
        // An answer that is an Exception, as the no-internet case always is, is thrown instead of
        // being returned as a result.
        if (result.get() instanceof Exception) throw (Exception) result.get();
        return (T) result.get();
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system choose a free port; closing the socket releases it, so the
        // number is only known to be free at that moment.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The send callback, as the chat screen's. */
    private static final class Sent implements ChatService.CallbackSingle {
        /**
         * volatile so a write from whichever thread runs the callback is seen by the polling wait
         * on the test thread.
         */
        volatile boolean sent;

        @Override
        public void onPrepare(Chat chat) {
        }

        @Override
        public void onError(Exception er) {
        }

        @Override
        public void onSent() {
            sent = true;
        }
    }
}
