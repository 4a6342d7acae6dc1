/*
 * Holds the single process-wide client that other classes use to reach the backend, keeping the
 * settings, the application context, the request builder factory and the logged-in user.
 * getInstance creates it once and wires the push singleton to it. The factory methods hand out
 * collections, entity dicts, resources, mapped data and user objects, and each carries this client
 * back for URLs and the current user. pingService issues a GET against the app's appdata URL,
 * either directly or on a NetworkTask that reports to a callback.
 */
package com.bralelio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;

import com.bralelio.exception.BralelioException;
import com.bralelio.net.RequestBuilder;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.net.Response;
import com.bralelio.persistence.EntityCollection;
import com.bralelio.persistence.EntityDict;
import com.bralelio.persistence.BralelioUserImpl;
import com.bralelio.persistence.UserCollection;
import com.bralelio.push.KCSPush;
import com.bralelio.push.KCSPushNotificationBuilder;
import com.bralelio.util.BralelioCallback;
import com.bralelio.util.NetworkTask;

/**
 * KCSClient defines an entry point referencing KCS backend service.
 */
public class KCSClient {

	// thread-safe singleton

	private static Object sLock = new Object();

	private static volatile KCSClient instance = null;
	private static volatile KCSPush pushinstance = null;

	/**
	 * Double-checked locking: the volatile instance is assigned last, after push is initialized,
	 * so another thread never sees a client whose push singleton is not set up yet. Settings
	 * passed after the first call are ignored and the stored instance is returned.
	 */
	public static KCSClient getInstance(Context context, BralelioSettings settings) {
		if (instance == null) {
			synchronized (sLock) {
				if (instance == null) {
					// The application context is stored rather than the caller's context, so an
					// Activity passed in is not held by the singleton.
					KCSClient client = new KCSClient(context.getApplicationContext(), settings);
					pushinstance = KCSPush.getInstance();
					pushinstance.initialize(client);
					instance = client;
				}
			}
		}

		return instance;
	}

	private final BralelioSettings settings;
	private final RequestBuilderFactory rbfactory;
	private final Context context;
	private BralelioUser currentUser;

	private KCSClient (Context context, BralelioSettings settings) {
		this(context, settings, null, new RequestBuilderFactory());
	}

	/**
	 * The user argument is not stored, so currentUser stays null until setCurrentUser is called.
	 */
	private KCSClient (Context context, BralelioSettings settings, BralelioUser user, RequestBuilderFactory rbfactory) {
		this.settings = settings;
		this.rbfactory = rbfactory;

		if (context == null) throw new IllegalArgumentException("context may not be null");
		this.context = context;
	}

	private static class UserImpl extends BralelioUserImpl {

		protected UserImpl(KCSClient client, RequestBuilderFactory rbfactory) {
			super(client, rbfactory);
		}

		protected static BralelioUser createBralelioUser(KCSClient client, RequestBuilderFactory rbfactory, String username, String password) throws BralelioException {
			return BralelioUserImpl.createBralelioUser(username, password, client, rbfactory);
		}
	}


	public BralelioResource resource(String pathToFile) {
		return new BralelioResource(this, pathToFile);
	}

	public EntityCollection collection(String collectionName) {
		return new EntityCollection(this, collectionName);
	}

	/**
	 * Passes the stored settings to the push singleton; the false branch applies only before
	 * getInstance has stored a client.
	 */
	public boolean enablePush(Application app) {
		if (instance == null) {
			return false;
		}

		pushinstance.enablePush(app, settings);
		return true;
	}	
	
	public EntityDict entity(String collectionName) {
		return new EntityDict(this, collectionName);
	}

	public Context getApplicationContext() {
		return context;
	}

	public BralelioUser getCurrentUser() {
		// Reads the user from the singleton field, which is this same object because the
		// constructors are private and only getInstance creates one.
		return instance.currentUser;
	}

	public boolean isPushEnabled() {
		return KCSPush.getInstance().isPushEnabled();
	}

	public String httpsHostPortUrl() {
		return settings.httpsHostPortUrl();
	}

	public MappedAppdata mappeddata(String collectionName) {
		return new MappedAppdata(this, collectionName);
	}

	/**
	 * Synchronous pings the service
	 */
	public boolean pingService() throws BralelioException {
		String app = settings.getString(BralelioSettings.Option.APP_KEY);
		String urlFormat = "%s/%s/%s/"; 
		String pingUrl = String.format(urlFormat, settings.httpsHostPortUrl(), "appdata", app);

		RequestBuilder rb = rbfactory.create(RequestBuilder.GET, this, pingUrl);
		Response response = rb.makeRequest();
		// Any status other than 200, including other 2xx codes, becomes a BralelioException that
		// carries the response's error text.
		if (response.getStatusCode() != 200) throw new BralelioException("ping failed: " + response.getErrorText());
		return true;
	}

	/**
	 * Asynchronously pings the service
	 */
	@SuppressWarnings("unchecked")
	public void pingService(BralelioCallback<Boolean> cb) {
		// The network work runs in the task's perform; success or a thrown BralelioException is
		// handed to the callback.
		NetworkTask<Boolean> ntask = new NetworkTask<Boolean>(cb) {
			@Override
			public Boolean perform() throws BralelioException {
				return KCSClient.this.pingService();
			}
		};
		ntask.execute();
	}

	public void setCurrentUser(BralelioUser user) {
		this.currentUser = user;
	}

	/**
	 * setPushIntentReceiver allows you to set your BroadcastReceiver subclass you need to receive push notification
	 * @param receiverClass
	 */
	public void setPushIntentReceiver(Class<? extends BroadcastReceiver> receiverClass) {
		pushinstance.setIntentReceiver(receiverClass);
	}

	/**
	 * setPushNotificationBuilder allows the user to set a custom notification builder.
	 * @param kpnb
	 */
	public void setPushNotificationBuilder(KCSPushNotificationBuilder kpnb) {
		pushinstance.setNotificationBuilder(kpnb);	
	}

	public BralelioSettings settings() {
		return settings;
	}

	/**
	 * Returns a new user object sharing this client and request factory. userWithUsername below
	 * instead goes through BralelioUserImpl.createBralelioUser with the given credentials.
	 */
	public BralelioUser user() {
		return new UserImpl(this, rbfactory);
	}

	public BralelioUser userWithUsername (String username, String password) throws BralelioException{
		return UserImpl.createBralelioUser(this, rbfactory, username, password);
	}

	public BralelioUser loginWithUsername (String username, String password) {
		BralelioUserImpl impl = new UserImpl(this, rbfactory);
		impl.loginWithUsername(username, password);
		return impl;
	}

	public UserCollection userCollection() {
		return new UserCollection(this);
	}
}
