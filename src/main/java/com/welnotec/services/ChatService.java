/*
 * Wraps one user's chat. History loads, gift purchases and file uploads go through the REST API,
 * while live messages travel over an XMPP connection when it is up and through the REST API
 * otherwise. The constructor starts a background handler thread and queues the XMPP login on it,
 * and outgoing messages are queued on the same thread, so connecting, sending and closing run one
 * after another. Incoming XMPP messages and connection changes become callbacks posted to the
 * constructing thread's handler, reaching the per-user callback for the sender's bare JID and
 * every received-message observer. Nothing may be queued after release(), which stops the
 * background thread.
 */
package com.welnotec.services;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.welnotec.main.MyApp;
import com.welnotec.main.Utils;
import com.welnotec.models.DefaultModel;
import com.welnotec.models.Gift;
import com.welnotec.models.User;
import com.welnotec.models.XMPPMeta;
import com.welnotec.rest.API.Goods;
import com.welnotec.rest.API.Messages;
import com.welnotec.rest.CancellableRestListener;
import com.welnotec.rest.NoInternetError;
import com.welnotec.rest.RestError;
import com.welnotec.rest.RestListener;
import com.welnotec.session.Session;
import com.welnotec.utils.MetaXMPPExtensionProvider;
import com.welnotec.utils.SleepyRunnable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class ChatService implements Handler.Callback, ChatManagerListener, ConnectionListener, MessageListener {
	private static final String TAG = "ChatService";

	/**
	 * Milliseconds to wait before queuing another login after initXMPP fails, so failures retry
	 * every five seconds until release sets isDestroyed.
	 */
	private static final int RETRY_XMPP_CONNECT_DELAY = 5000;

	/**
	 * Bundle keys under which addMessageToQueue stores the bare JID and the chat model, read back
	 * in handleMessage.
	 */
	private static final String HANDLER_ARG_JID = "jid";
	private static final String HANDLER_ARG_CHAT = "chat";

	/**
	 * Message codes for the background handler; handleMessage dispatches on them and reports any
	 * other code as unhandled.
	 */
	private static final int HANDLER_XMPP_INIT = 0;
	private static final int HANDLER_XMPP_CLOSE = 1;
	private static final int HANDLER_SEND_MESSAGE = 2;
	private static final int HANDLER_DESTROY_SECONDARY_TASKS = 3;

	private SmackAndroid smackAndroid;
	private XMPPConnection xmpp;
	/**
	 * Written by the connection callbacks, closeXMPP and sendMessage, and read by isChatConnected,
	 * hence volatile; every write goes through setChatConnected so listeners hear of it.
	 */
	private volatile boolean chatConnected;

	private final Context context;
	private final String userName;
	private final String userPassword;
	private final int userId;

	/**
	 * Per-user callbacks keyed by lowercased bare JID; a second registration for the same JID
	 * replaces the first.
	 */
	private final HashMap<String, Pair<User, Callback>> callbacksForUser = new HashMap<String, Pair<User, Callback>>();
	/**
	 * Keyed the same way, filled by chatCreated and by postMessageThroughXMPP.
	 */
	private final HashMap<String, Chat> chats = new HashMap<String, Chat>();
	private final List<OnReceivedMessage> onReceivedMessagesObservers = new ArrayList<ChatService.OnReceivedMessage>();
	/**
	 * Bound to the looper of the thread that constructs the service; every callback posted through
	 * it runs there.
	 */
	private final Handler handlerMainThread = new Handler();

	/**
	 * Set to null by destroySecondaryTasks, after which no message may be queued.
	 */
	private Handler handleSecondaryTasks;

	private final List<OnChatConnectionListener> onChatConnectionListeners = new ArrayList<ChatService.OnChatConnectionListener>();

	/**
	 * Claimed by uploadFile so that at most one upload is in flight.
	 */
	private AtomicBoolean isFileUploading = new AtomicBoolean(false);

	/**
	 * Set by release; stops the login retry loop and makes pending history loads report themselves
	 * canceled.
	 */
	private volatile boolean isDestroyed = false;

	public ChatService(Context context, String userName, String userPassword, int userId) {
		this.userName = userName;
		this.userPassword = userPassword;
		this.userId = userId;
		this.context = context.getApplicationContext();

		Crashlytics.log(Log.DEBUG, TAG, "Service onCreate()");
		HandlerThread thread = new HandlerThread("Chat secondary tasks");
		thread.start();

		// The handler uses this object as its callback, so every message queued on it lands in
		// handleMessage on the new thread.
		handleSecondaryTasks = new Handler(thread.getLooper(), this);
		smackAndroid = SmackAndroid.init(context);

		// The login is only queued here, so the constructor returns without waiting for the
		// network.
		handleSecondaryTasks.obtainMessage(HANDLER_XMPP_INIT).sendToTarget();
	}

	/**
	 * Order matters: isDestroyed is set first so a failing login schedules no retry, pending
	 * logins are removed, and the close is queued before the shutdown so it still runs on the
	 * background thread, which handles the two in order.
	 */
	public void release() {
		Crashlytics.log(Log.DEBUG, TAG, "Service onDestroy()");

		isDestroyed = true;

		smackAndroid.onDestroy();
		smackAndroid = null;

		onReceivedMessagesObservers.clear();
		onChatConnectionListeners.clear();

		handleSecondaryTasks.removeMessages(HANDLER_XMPP_INIT);
		handleSecondaryTasks.sendEmptyMessage(HANDLER_XMPP_CLOSE);
		handleSecondaryTasks.sendEmptyMessage(HANDLER_DESTROY_SECONDARY_TASKS);
	}

	/**
	 * No start time, so load calls the conversation endpoint without a time or direction.
	 */
	public void loadFirstTime(int recipientId, int limit, ChatService.Callback callback) {
		Log.d(TAG, "loadFirstTime()");
		load(recipientId, null, limit, null, callback);
	}

	public void loadSince(int recipientId, Calendar start, int limit, ChatService.Callback callback) {
		Log.d(TAG, "LoadSince()");
		load(recipientId, start, limit, Messages.ConversationTimeType.SINCE, callback);
	}

	public void loadBefore(int recipientId, Calendar start, int limit, ChatService.Callback callback) {
		Log.d(TAG, "LoadBefore()");
		load(recipientId, start, limit, Messages.ConversationTimeType.BEFORE, callback);
	}

	/**
	 * The callback gets the page reversed: a response [m3, m2, m1] arrives as [m1, m2, m3]. A null
	 * response is reported as a NoInternetError, the same as the offline case.
	 */
	private void load(final int recipientId, Calendar start, int limit, Messages.ConversationTimeType conversationTimeType, final ChatService.Callback callback) {
		final RestListener<com.welnotec.models.Chat[]> listener = new CancellableRestListener<com.welnotec.models.Chat[]>() {
			@Override
			public void onSuccess(com.welnotec.models.Chat[] response) {
				if (response == null) {
					callback.onError(new NoInternetError());
				} else {
					Log.d(TAG, String.format("loaded %d items", response.length));
					List<com.welnotec.models.Chat> chats = Arrays.asList(response);
					Collections.reverse(chats);
					callback.onLoad(chats);
				}
			}

			@Override
			public void onError(RestError error) {
				callback.onError(error);
			}

			@Override
			public void onNoInternet() {
				callback.onError(new NoInternetError());
			}

			// Reports the load as canceled once release has run.
			@Override
			public boolean isCanceled() {
				return ChatService.this.isDestroyed;
			}
		};

		// With a start time, the direction chosen by loadSince or loadBefore applies; without one,
		// no direction is passed.
		if (start != null) {
			Messages.conversation(start, recipientId, limit, conversationTimeType, listener);
		} else {
			Messages.conversation(recipientId, limit, listener);
		}
	}

	/**
	 * Runs on the background thread. The connection built here is a local variable; the xmpp field
	 * is assigned only in authenticated(), so the null check above holds until a login has
	 * succeeded.
	 */
	private void initXMPP() {
		if (xmpp != null) {
			Log.d(TAG, "xmpp connection exists, skip init");
		} else {
			Log.d(TAG, "initializing xmpp");
			ConnectionConfiguration config = new ConnectionConfiguration(System.getProperty("welnotec.xmpp.host", "xmpp.chat.example"),
					Integer.getInteger("welnotec.xmpp.port", 5222), "xmpp.chat.example");
			// Smack's own reconnection covers drops after a successful login; the delayed retry
			// below covers a failed connect or login.
			config.setReconnectionAllowed(true);
			config.setDebuggerEnabled(MyApp.DEBUG);
			// TLS is mandatory, so a server without STARTTLS fails the connect and falls into the
			// retry path.
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

			// Registers the parser for the meta element in the welnotec:meta namespace;
			// processMessage casts its result to XMPPMeta.
			ProviderManager.addExtensionProvider("meta", "welnotec:meta", new MetaXMPPExtensionProvider());

			XMPPTCPConnection xmpp = new XMPPTCPConnection(config);
			xmpp.addConnectionListener(this);

			try {
				// A PEM certificate to trust for STARTTLS (e.g. a test server's self-signed one), when set.
				String trustedCert = System.getProperty("welnotec.xmpp.truststore");
				if (trustedCert != null) {
					KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					keyStore.load(null, null);
					InputStream pem = new FileInputStream(trustedCert);
					keyStore.setCertificateEntry("xmpp", CertificateFactory.getInstance("X.509").generateCertificate(pem));
					pem.close();
					TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					trust.init(keyStore);
					SSLContext ssl = SSLContext.getInstance("TLS");
					ssl.init(null, trust.getTrustManagers(), null);
					config.setCustomSSLContext(ssl);
				}
				// A successful login reaches authenticated(), which stores the connection and
				// marks the chat connected.
				xmpp.connect();
				xmpp.login(userName, userPassword, "android");

				Log.d(TAG, "xmpp initialized successful");
			} catch (SmackException | IOException | XMPPException | GeneralSecurityException e) {
				Log.d(TAG, "failed init xmpp", e);
				try {
					// A connection whose login failed is closed, so retries do not leave one open each.
					xmpp.disconnect();
				} catch (SmackException.NotConnectedException ignored) {
				}

				if (!isDestroyed) {
					handleSecondaryTasks.sendMessageDelayed(handleSecondaryTasks.obtainMessage(HANDLER_XMPP_INIT), RETRY_XMPP_CONNECT_DELAY);
				}
			}
		}
	}

	/**
	 * Runs on the background thread after release; a NotConnectedException only prints its stack
	 * trace, and the flag and field are cleared either way.
	 */
	private void closeXMPP() {
		if (xmpp != null) {
			try {
				xmpp.disconnect();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}

			setChatConnected(false);
			xmpp = null;
		}
	}

	/**
	 * Quitting the looper ends the background thread and drops any message still queued behind
	 * this one.
	 */
	private void destroySecondaryTasks() {
		handleSecondaryTasks.getLooper().quit();
		handleSecondaryTasks = null;
	}

	/**
	 * Lowercased so that lookups from processMessage, which lowercases the bare participant JID,
	 * match regardless of case.
	 */
	public void registerCallBackForUser(User user, ChatService.Callback receiver) {
		Log.d(TAG, "registerCallBackForUser: " + user.jid);
		callbacksForUser.put(user.jid.toLowerCase(), new Pair<User, Callback>(user, receiver));
	}

	public void unregisterCallBackForUser(User user) {
		Log.d(TAG, "unregisterCallBackForUser: " + user.jid);
		callbacksForUser.remove(user.jid.toLowerCase());
	}

	/**
	 * Strips the resource and lowercases the participant, so "User@host/android" becomes
	 * "user@host", then caches the chat under that key with this object as its message listener.
	 */
	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		Log.d(TAG, "chatCreated: " + chat.getParticipant());
		chat.addMessageListener(this);
		final String jid = chat.getParticipant().split("/")[0].toLowerCase();
		chats.put(jid, chat);
	}

	/**
	 * Error stanzas produce no model; all of them except the full-offline-queue error are reported
	 * to Crashlytics. Other messages become a model stamped with the local receive time, with this
	 * user as recipient.
	 */
	@Override
	public void processMessage(Chat chat, Message message) {
		final String jid = chat.getParticipant().split("/")[0].toLowerCase();

		if (message.getType() == Message.Type.error) {
			if (!"Your contact offline message queue is full. The message has been discarded.".equals(message.getError().getMessage())) {
				Crashlytics.logException(new Exception("Received error from XMPP " + message.getError().getMessage()));
			}
		} else {
			final com.welnotec.models.Chat c = new com.welnotec.models.Chat();
			c.text = message.getBody();
			c.recipientId = userId;
			c.time = Calendar.getInstance();
			c.meta = (XMPPMeta) message.getExtension("welnotec:meta");

			// The sender id is filled only when a callback is registered for the JID; otherwise
			// observers get a model without it.
			if (callbacksForUser.containsKey(jid)) {
				User user = callbacksForUser.get(jid).first;
				c.senderId = user.id;

				handlerMainThread.post(new Runnable() {
					@Override
					public void run() {
						// The map is read again when the runnable runs, so an unregister in
						// between leaves no entry; any exception from that lookup or from the
						// callback is logged instead of escaping the handler.
						try {
							callbacksForUser.get(jid).second.onLoad(Arrays.asList(c));
						} catch (Exception e) {
							Crashlytics.logException(e);
						}
					}
				});
			}

			// Observers hear of every non-error message, whether or not a per-user callback
			// exists.
			handlerMainThread.post(new Runnable() {
				@Override
				public void run() {
					postReceivedMessagesNotify(jid, c);
				}
			});

			Log.d(TAG, String.format("processMessage from %s: %s", jid, message.getBody()));
		}
	}

	/**
	 * Iterates the live list, so an observer must not register or unregister from inside
	 * onReceivedMessage.
	 */
	private void postReceivedMessagesNotify(String jid, com.welnotec.models.Chat c) {
		for (OnReceivedMessage onReceivedMessage : onReceivedMessagesObservers) {
			onReceivedMessage.onReceivedMessage(jid, c);
		}
	}

	/**
	 * Builds the model and queues it at the back of the background queue, so messages go out in
	 * call order.
	 */
	public void addMessageToQueue(User to, String text, CallbackSingle callback) {
		String jid = to.jid.toLowerCase();

		com.welnotec.models.Chat chat = new com.welnotec.models.Chat(to.id, -1, text);
		addMessageToQueue(jid, chat, callback, false);
	}

	/**
	 * Runs on the caller's thread: preparing is set and onPrepare runs before queueing. The
	 * callback travels in msg.obj, the JID and model in the bundle; with first set, the message
	 * jumps ahead of everything waiting, which the offline retry uses.
	 */
	private void addMessageToQueue(String jid, com.welnotec.models.Chat chat, CallbackSingle callbackSingle, boolean first) {
		Bundle b = new Bundle(2);
		b.putString(HANDLER_ARG_JID, jid);
		b.putParcelable(HANDLER_ARG_CHAT, chat);

		chat.preparing = true;
		/* notify caller to prepare message for sending */
		callbackSingle.onPrepare(chat);

		android.os.Message msg = handleSecondaryTasks.obtainMessage(HANDLER_SEND_MESSAGE, callbackSingle);
		msg.setData(b);

		if (first) {
			/* put message at front of queue so it is handled before the others */
			handleSecondaryTasks.sendMessageAtFrontOfQueue(msg);
		} else {
			handleSecondaryTasks.sendMessage(msg);
		}
	}

	/**
	 * Runs on the background thread via handleMessage. Example: network up and no connection yet
	 * gives true; if the flag was false, it flips to true, listeners are notified, and initXMPP is
	 * tried before sending.
	 */
	public void sendMessage(String jid, com.welnotec.models.Chat chat, CallbackSingle callbackSingle) {
		// The flag follows the device network state and, once a connection exists, whether it is
		// still connected. Each flip posts a connected or disconnected notification.
		if ((Utils.haveNetworkConnection(context) && (xmpp == null || xmpp.isConnected())) != chatConnected) {
			/* invert connection state to match the network and the connection */
			setChatConnected(!chatConnected);
		}

		// initXMPP does not set the field itself, so the test below finds a connection only if
		// authenticated() has stored one by then; otherwise this message goes through the REST
		// API.
		if (chatConnected && xmpp == null) {
			/* we connected, but XMPP not initialized */
			initXMPP();
		}

		if (chatConnected && xmpp != null) {
			postMessageThroughXMPP(jid, chat, callbackSingle);
		} else {
			postMessageThroughAPI(jid, chat, callbackSingle);
		}
	}

	/**
	 * Blocks the background thread until one of the three REST callbacks releases the semaphore,
	 * so the next queued task waits for this post.
	 */
	private void postMessageThroughAPI(final String jid, final com.welnotec.models.Chat chat, final CallbackSingle callbackSingle) {
		final Semaphore semaphore = new Semaphore(0);

		Messages.post(chat.recipientId, chat.text, new RestListener() {
			@Override
			public void onSuccess(Object response) {
				callbackSingle.onSent();
				semaphore.release();
			}

			@Override
			public void onError(RestError error) {
				Crashlytics.logException(error);
				postErrorCallback(jid, error);
				callbackSingle.onError(error);
				semaphore.release();
			}

			// Offline: the caller gets an error, the same message is requeued at the front, and a
			// SleepyRunnable is posted ahead of it, so it runs before the retried message.
			@Override
			public void onNoInternet() {
				callbackSingle.onError(new NoInternetError());
				addMessageToQueue(jid, chat, callbackSingle, true);
				handleSecondaryTasks.postAtFrontOfQueue(new SleepyRunnable(10000L));
				semaphore.release();
			}
		});

		semaphore.acquireUninterruptibly();
	}

	/**
	 * onSent is posted to the constructing thread, but on NotConnectedException the caller's
	 * onError runs directly on the background thread while the per-user error callback is posted.
	 */
	private void postMessageThroughXMPP(String jid, com.welnotec.models.Chat chat, final CallbackSingle callbackSingle) {
		if (!chats.containsKey(jid)) {
			Chat newChat = ChatManager.getInstanceFor(xmpp).createChat(jid, this);
			chats.put(jid, newChat);
		}

		try {
			Chat xmppChat = chats.get(jid);
			Message m = new Message();
			m.setBody(chat.text);

			xmppChat.sendMessage(m);

			handlerMainThread.post(new Runnable() {
				@Override
				public void run() {
					callbackSingle.onSent();
				}
			});
		} catch (SmackException.NotConnectedException e) {
			Crashlytics.logException(e);
			callbackSingle.onError(e);
			postErrorCallback(jid, e);
		}
	}

	/**
	 * Both helpers look the callback up when the runnable runs and do nothing if none is
	 * registered for the JID by then.
	 */
	private void postLoadCallback(final String jid, final com.welnotec.models.Chat c) {
		handlerMainThread.post(new Runnable() {
			@Override
			public void run() {
				if (callbacksForUser.containsKey(jid)) {
					callbacksForUser.get(jid).second.onLoad(Arrays.asList(c));
				}
			}
		});
	}

	private void postErrorCallback(final String jid, final Exception er) {
		handlerMainThread.post(new Runnable() {
			@Override
			public void run() {
				if (callbacksForUser.containsKey(jid)) {
					callbacksForUser.get(jid).second.onError(er);
				}
			}
		});
	}

	public boolean isFileUploading() {
		return isFileUploading.get();
	}

	/**
	 * A call while another upload is in flight throws RuntimeException. Every listener path clears
	 * the flag before calling back, so a callback may start the next upload.
	 */
	public void uploadFile(final User recipient, Uri uri, final Callback callback) {
		if (!isFileUploading.compareAndSet(false, true)) {
			throw new RuntimeException("Can only upload only one file at time");
		}

		Log.d(TAG, "uploadFile " + uri.getPath());

		final String jid = recipient.jid.toLowerCase();
		Goods.uploadFile(context, recipient.id, uri, new RestListener<DefaultModel>() {
			@Override
			public void onSuccess(DefaultModel response) {
				isFileUploading.set(false);

				Log.d(TAG, "file sent successful");
				// The confirmation goes to the recipient's per-user callback and to the optional
				// caller callback.
				final com.welnotec.models.Chat c = new com.welnotec.models.Chat(recipient.id, Session.getInstance().getUserId(), "File was sent");
				postLoadCallback(jid, c);

				if (callback != null) {
					callback.onLoad(Arrays.asList(c));
				}
			}

			@Override
			public void onError(RestError error) {
				isFileUploading.set(false);

				Crashlytics.logException(error);
				postErrorCallback(jid, error);

				if (callback != null) {
					callback.onError(error);
				}
			}

			@Override
			public void onNoInternet() {
				// On no connection (or a timeout) the caller's callback ends its upload state.
				isFileUploading.set(false);
				if (callback != null) {
					callback.onError(new NoInternetError());
				}
			}
		});
	}

	public void buyGift(final User recipient, final Gift gift, final ChatService.Callback callback) {
		final String jid = recipient.jid.toLowerCase();
		Goods.buyGift(gift.id, recipient.id, new RestListener() {
			@Override
			public void onSuccess(Object response) {
				// Builds a gift message whose meta carries the gift's large URL and MIME type,
				// handed to the caller and to the recipient's per-user callback.
				com.welnotec.models.Chat c = new com.welnotec.models.Chat(recipient.id, 0, "Gift was sent");
				c.meta = new XMPPMeta();
				c.meta.type = XMPPMeta.Type.GIFT;
				c.meta.url = gift.large;
				c.meta.mime = gift.mimeType;

				if (callback != null) {
					callback.onLoad(Arrays.asList(c));
				}

				postLoadCallback(jid, c);
			}

			@Override
			public void onError(RestError error) {
				// A "no_coins" error is neither logged nor sent to the per-user callback, but the
				// caller still receives it.
				if (!"no_coins".equals(error.error)) {
					Crashlytics.logException(error);
					postErrorCallback(jid, error);
				}

				if (callback != null) {
					callback.onError(error);
				}
			}

			@Override
			public void onNoInternet() {
				if (callback != null) {
					callback.onError(new NoInternetError());
				}
			}
		});
	}

	/**
	 * Duplicates are ignored; observers are called on the constructing thread.
	 */
	public void registerOnReceivedMessage(OnReceivedMessage observer) {
		if (!onReceivedMessagesObservers.contains(observer)) {
			onReceivedMessagesObservers.add(observer);
		}
	}

	public void unregisterOnReceivedMessage(OnReceivedMessage observer) {
		onReceivedMessagesObservers.remove(observer);
	}

	/**
	 * Left empty, so the flag turns true only after authentication.
	 */
	@Override
	public void connected(XMPPConnection xmppConnection) {

	}

	/**
	 * Registers this as chat listener, so chats the server opens reach chatCreated and their
	 * messages reach processMessage.
	 */
	@Override
	public void authenticated(XMPPConnection xmppConnection) {
		xmpp = xmppConnection;
		setChatConnected(true);
		ChatManager.getInstanceFor(xmpp).addChatListener(this);
	}

	/**
	 * The field stays set, so sendMessage sees isConnected() false and routes messages through the
	 * REST API until a reconnection succeeds.
	 */
	@Override
	public void connectionClosed() {
		Log.d(TAG, "Connection closed");

		setChatConnected(false);
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		Log.d(TAG, "Connection closed with error", e);

		setChatConnected(false);

		Crashlytics.logException(new RuntimeException("Connection closed with error", e));
	}

	@Override
	public void reconnectingIn(int seconds) {
		Log.d(TAG, String.format("reconnecting in %d seconds", seconds));
	}

	@Override
	public void reconnectionSuccessful() {
		Log.d(TAG, "reconnection successful");
		setChatConnected(true);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Log.d(TAG, "reconnection failed", e);

		Crashlytics.logException(new RuntimeException("reconnection failed", e));
		setChatConnected(false);
	}

	/**
	 * Both runnables copy the listener list first, so a listener may add or remove itself from
	 * inside its callback.
	 */
	private Runnable notifyXMPPConnected = new Runnable() {
		@Override
		public void run() {
			List<OnChatConnectionListener> listeners = new ArrayList<ChatService.OnChatConnectionListener>(onChatConnectionListeners);
			for (OnChatConnectionListener listener : listeners) {
				listener.onXMPPConnected();
			}
		}
	};

	private Runnable notifyXMPPDisconnected = new Runnable() {
		@Override
		public void run() {
			List<OnChatConnectionListener> listeners = new ArrayList<ChatService.OnChatConnectionListener>(onChatConnectionListeners);
			for (OnChatConnectionListener listener : listeners) {
				listener.onXMPPDisconnected();
			}
		}
	};

	/**
	 * Posts on every call, even when the value is unchanged, so listeners may see repeated events.
	 */
	private void setChatConnected(boolean value) {
		chatConnected = value;

		if (chatConnected) {
			handlerMainThread.post(notifyXMPPConnected);
		} else {
			handlerMainThread.post(notifyXMPPDisconnected);
		}
	}

	public boolean isChatConnected() {
		return chatConnected;
	}

	/**
	 * The listener is told the current state at once on the caller's thread; adding it again
	 * repeats that call without a duplicate entry.
	 */
	public void addOnChatConnectionListener(OnChatConnectionListener onChatConnectionListener) {
		if (!onChatConnectionListeners.contains(onChatConnectionListener)) {
			onChatConnectionListeners.add(onChatConnectionListener);
		}

		if (chatConnected) {
			onChatConnectionListener.onXMPPConnected();
		} else {
			onChatConnectionListener.onXMPPDisconnected();
		}
	}

	public void removeOnChatConnectionListener(OnChatConnectionListener onChatConnectionListener) {
		onChatConnectionListeners.remove(onChatConnectionListener);
	}

	/**
	 * Returning false for an unknown code lets the Handler fall back to its own handleMessage.
	 */
	@Override
	public boolean handleMessage(android.os.Message msg) {
		boolean ret = true;

		switch (msg.what) {
			case HANDLER_XMPP_INIT:
				initXMPP();
				break;
			case HANDLER_XMPP_CLOSE:
				closeXMPP();
				break;
			case HANDLER_SEND_MESSAGE: {
				Bundle b = msg.getData();

				String jid = b.getString(HANDLER_ARG_JID);
				com.welnotec.models.Chat chat = b.getParcelable(HANDLER_ARG_CHAT);
				sendMessage(jid, chat, (CallbackSingle) msg.obj);
				break;
			}
			case HANDLER_DESTROY_SECONDARY_TASKS:
				destroySecondaryTasks();
				break;
			default:
				ret = false;
		}

		return ret;
	}

	/**
	 * Receives each non-error XMPP message with the sender's lowercased bare JID.
	 */
	public static interface OnReceivedMessage {
		void onReceivedMessage(String from, com.welnotec.models.Chat chat);
	}

	/**
	 * Live messages and confirmations arrive at onLoad as one-element lists.
	 */
	public static interface Callback {
		void onLoad(List<com.welnotec.models.Chat> chat);

		void onError(Exception er);
	}

	/**
	 * onPrepare runs on the thread that queues the message, before it is sent.
	 */
	public static interface CallbackSingle {
		void onPrepare(com.welnotec.models.Chat chat);

		void onError(Exception er);

		void onSent();
	}

	public static interface OnChatConnectionListener {
		void onXMPPConnected();

		void onXMPPDisconnected();
	}
}
