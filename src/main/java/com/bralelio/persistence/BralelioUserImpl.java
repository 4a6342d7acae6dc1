/*
 * Manages the app's user for a KCSClient: creating accounts, logging in with a username and
 * password or with a Facebook, Google or Twitter token, saving, removing and logging out, and
 * keeping the current user's data in a cache file under the app's files directory. Each login path
 * prepares an instance and makes sure the cache directory exists. It then POSTs the attribute map
 * as JSON and loads the server's JSON reply into the instance. It finishes in
 * initializeCurrentUser, which writes the cache file and registers the instance as the client's
 * current user. logout and remove undo this by clearing the client's current user and deleting the
 * cache file. A static flag shared by all instances keeps initializeCurrentUser from running
 * inside itself.
 */
package com.bralelio.persistence;

import android.content.Context;
import android.util.Log;

import com.bralelio.KCSClient;
import com.bralelio.BralelioSettings;
import com.bralelio.BralelioUser;
import com.bralelio.exception.BralelioException;
import com.bralelio.exception.NotAuthorizedException;
import com.bralelio.exception.UserAlreadyExistsException;
import com.bralelio.net.RequestBuilder;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.net.Response;
import com.bralelio.net.ScalarResponse;
import com.bralelio.push.KCSPush;
import com.bralelio.util.JsonObjectWrapper;
import com.bralelio.util.JsonUtils;
import com.bralelio.util.BralelioCallback;
import com.bralelio.util.NetworkTask;
import com.bralelio.util.ScalarCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User Manager Implementation
 */
public class BralelioUserImpl extends EntityDict implements BralelioUser  {

	/**
	 * Set by setRootDir during enableDiskCache; the cache file lives at this directory plus
	 * "/cached_user".
	 */
	private String diskCacheDirectory;
	/**
	 * Starts false on every new instance, so the first login or initialization step on an instance
	 * sets up the directory and reads any cached data.
	 */
	private boolean isDiskCacheEnabled;
	
	/**
	 * Static, so one guard covers all instances: while any instance is inside
	 * initializeCurrentUser, a nested call on any instance returns at once.
	 */
	private static boolean isInitializing = false; 
	 
	/**
	 * Set true only after the server accepts a login or creation, and set false by logout and by a
	 * 401 during username login.
	 */
	private boolean isLoggedIn;

    private static final String LOG_TAG = "BralelioUser";
    /**
     * Constructor
     */
    protected BralelioUserImpl(String user, String password){
        // setUsername rejects null or empty names, so this template constructor throws
        // IllegalArgumentException for them.
        this.setUsername(user);
        this.setPassword(password);
    }

     
    protected BralelioUserImpl(EntityDict obj) throws BralelioException{
        super(obj);
    }

    protected BralelioUserImpl(KCSClient mgr){
        // Uses a default RequestBuilderFactory; the two-argument form lets callers supply their
        // own factory.
        this(mgr, new RequestBuilderFactory());
    }


    protected BralelioUserImpl(KCSClient mgr, RequestBuilderFactory rbfactory) {
       super(mgr, null, rbfactory);
    }
	    
    /**
     * Reads the cached user on disk
     */
    private void readCachedUserFromDisk(){
        // A missing file is not an error; the instance keeps whatever attributes it already has.
        File file = new File(this.diskCacheDirectory + "/" + this.getCacheFilename());
        if (file.exists()){
            try {
                super.readEntityFromDisk(file);
            } catch (BralelioException ke) {
                // A BralelioException from a bad cache file is only logged, so login continues as
                // if no cache existed; any other exception stops initialization with an
                // IllegalStateException.
                Log.e(LOG_TAG, "could not read entity from disk", ke);
            }catch(Exception e){
            	throw new IllegalStateException("failed to init from disk");
            }
        }
    }
    
    /**
     * Writes the user cache to disk
     */
    private void writeCachedUserToDisk() {
    	try {
            File cacheFile = new File(this.diskCacheDirectory + "/" + this.getCacheFilename());
            // createNewFile returns false when the file already exists, which is harmless because
            // writeEntityToDisk then writes into the existing file.
            cacheFile.createNewFile();
            writeEntityToDisk(cacheFile);
            Log.d(LOG_TAG, "cacheToDisk: " + this.getUsername());
        } catch (FileNotFoundException e) {
            // Write failures are logged and never thrown, so a user can be logged in without a
            // cache file on disk.
            Log.e(LOG_TAG, e.getMessage());
        } catch (IOException ie) {
            Log.e(LOG_TAG, ie.getMessage());
        }
	}
    
    /**
     * Delete the Bralelio User cache file
     */
    private void deleteCacheFile(){
        File file = new File(this.diskCacheDirectory + "/" + this.getCacheFilename());
        if (file.exists()){
            // The result of delete is ignored; a file that cannot be deleted stays on disk without
            // an error.
            file.delete();
        }
    }
    
    /**
     * enables the disk cache by creating the disk cache directory
     * @return whether the disk cache directory exists
     * @throws BralelioException
     */
	private boolean enableDiskCache(Context ctx) throws BralelioException {
		
		// The directory path must be set before anything else here, since every cache path is
		// built from it, for example "<filesDir>/bralelio".
		this.setRootDir(ctx.getFilesDir().getAbsolutePath());
		
		File rootDir = new File(this.diskCacheDirectory);
		// mkdirs returns true only when it creates the directory, so the .nomedia marker is
		// written just once, on first creation.
		if ( rootDir.mkdirs() ){
			// WRITE a .nomedia file
			File noMediaFile = new File( this.diskCacheDirectory, ".nomedia" );
			try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                Log.e(LOG_TAG, "enableDiskCache: Failed creating .nomedia file",e);
            }
		}
		
		// Checking exists rather than the mkdirs result also accepts a directory made by an
		// earlier run.
		this.isDiskCacheEnabled = rootDir.exists();
		
		if( !this.isDiskCacheEnabled ){
			String errorMsg = "Failed creating disk cache directory ";
			StringBuffer error = this.standardUserErrorMessage(errorMsg, this.diskCacheDirectory);
			// The message ends with " caused by: " and the directory path, added by
			// standardUserErrorMessage.
			throw new BralelioException( error.toString() );
		}

		Log.d(LOG_TAG, "enableDiskCache: filename="+rootDir.getAbsolutePath() );  
		// Reaching this line implies the directory exists, so the method returns true whenever it
		// returns normally.
		return this.isDiskCacheEnabled;
	}
	    
    @Override
    protected String getBaseurl() {
        // Produces "<https host>/user/<app key>", the endpoint that postNewBralelioUser POSTs to;
        // the login URLs add "/login" to it.
        return String.format("%s/user/%s",
        	    knvy.httpsHostPortUrl(),
                knvy.settings().getString(BralelioSettings.Option.APP_KEY));
    }


    private String getCacheFilename(){
        return "cached_user";
    }

	@Override
	public String getPassword() {
		return (String) getAttribute("password");
	}

	@Override
	public String getUsername() {
		return (String)getAttribute("username");
	}

	/**
	 * Initialize a new User.
	 */
    protected static BralelioUser createBralelioUser(String userName, String password,
                                                 KCSClient manager, RequestBuilderFactory rbf)
    			throws BralelioException
    {
        // Any current user is logged out, the cache is read and then deleted before the new
        // account's credentials are set.
        BralelioUserImpl kUser = prepNewUser(manager, rbf);

        kUser.setUsername(userName);
        kUser.setPassword(password);
        // postNewBralelioUser throws unless the server answers 201, so the cast and the code after
        // it run only for a created account.
        ScalarResponse resp = (ScalarResponse)kUser.postNewBralelioUser();

        kUser.fromJSONObject(resp.getJsonObject());
        kUser.isLoggedIn = true;
        // Because isLoggedIn is already true, initializeCurrentUser does not POST a second time;
        // it only writes the cache and sets the current user.
        kUser.initializeCurrentUser(false);
        return kUser;
    }

    /**
     * Take a facebook access token, convert it into a user, and authenticate it with bralelio.
     */
    protected static BralelioUser loginWithFacebook( String access_token, KCSClient mgr, RequestBuilderFactory rbfactory)
    		throws BralelioException{
    	BralelioUserImpl kUser = prepNewUser(mgr, rbfactory);
    	    	
    	FacebookIdentity fbo = new FacebookIdentity(access_token);
    	
    	// The identity object is the only login data sent, as the "_socialIdentity" attribute of
    	// the JSON body.
    	kUser.setAttribute("_socialIdentity", fbo);
    	
    	handle3rdPartyBralelioLogin(mgr, rbfactory, kUser);
		return kUser;
    }

    /**
     * Take a Google (+) access token, convert it into a user, and authenticate it with bralelio.
     */
    protected static BralelioUser loginWithGoogle(String access_token, KCSClient mgr, RequestBuilderFactory rbfactory)
    		throws BralelioException
    {
    	BralelioUserImpl kUser = prepNewUser(mgr, rbfactory);
    	
    	GoogleIdentity go = new GoogleIdentity(access_token);
    	
    	kUser.setAttribute("_socialIdentity", go);
    	
    	handle3rdPartyBralelioLogin(mgr, rbfactory, kUser );
		return kUser;
    }
    
    /**
     * Take a twitter access token, convert it into a user, and authenticate it with bralelio.
     */
    protected static BralelioUser loginWithTwitter(String access_token, String access_token_secret, String consumer_key, String consumer_secret,
    		KCSClient mgr, RequestBuilderFactory rbfactory) throws BralelioException{
    	BralelioUserImpl kUser = prepNewUser(mgr, rbfactory);
    	
    	// All four Twitter values are needed, because they are nested together under the "twitter"
    	// key of the identity.
    	TwitterIdentity tso = new TwitterIdentity(access_token, access_token_secret, consumer_key, consumer_secret);
    	kUser.setAttribute("_socialIdentity", tso);
    	handle3rdPartyBralelioLogin(mgr, rbfactory, kUser );
		return kUser;
    }
    
    /**
     * Authenticate the bralelio user with the stubbed out user and manage the kUser object. 
     * @throws BralelioException
     */
    private static void handle3rdPartyBralelioLogin(KCSClient mgr, RequestBuilderFactory rbfactory, BralelioUserImpl kUser) throws BralelioException{
    	// A 401 means the token was rejected, 404 means no account matches and one is created, 200
    	// means the account was found; anything else fails.
    	Response resp = authenticateBralelioUser(mgr,rbfactory,kUser);
        if (resp.getStatusCode() == 401){
            Log.e(LOG_TAG, "Access token is not valid");
            throw new BralelioException("Token is not valid; errorText: "+resp.getErrorText());
        } else if (resp.getStatusCode() == 404){
            Log.i(LOG_TAG, "User not found, so one will be created.");
            // Creating the account POSTs the same attribute map, including _socialIdentity, to the
            // user endpoint instead of the login endpoint.
            ScalarResponse scResp = (ScalarResponse)kUser.postNewBralelioUser();
            kUser.fromJSONObject(scResp.getJsonObject());
        } else if (resp.getStatusCode() == 200){
            // The password is saved before fromJSONObject and restored after it, so the locally
            // held value wins over whatever the reply carries.
            String currentPass=  kUser.getPassword();

            ScalarResponse scResp = (ScalarResponse)resp;
            kUser.fromJSONObject(scResp.getJsonObject());
            kUser.setPassword(currentPass);
        } else {
        	Log.e(LOG_TAG, "Authentication failed");
        	Log.e(LOG_TAG,"statusCode: "+resp.getStatusCode()+" errorText: "+resp.getErrorText());
            throw new BralelioException("Authorization failed with status code "+resp.getStatusCode());
        }
        
        kUser.isLoggedIn = true;
        // prepNewUser has usually already enabled the cache on this instance, so this only runs
        // when the flag is still false.
        if( ! kUser.isDiskCacheEnabled ){
        	kUser.enableDiskCache( mgr.getApplicationContext() );
        }
        // Deleting first means initializeCurrentUser writes a cache file built from the logged-in
        // state rather than adding to an old one.
        kUser.deleteCacheFile();  // remove cache for user by filename before reinitialize
        // With isLoggedIn true and createCachedUser false, no extra account is created here; the
        // call only caches and registers the user.
        kUser.initializeCurrentUser(false);

    }

    /**
     * Call on kinvy to authenticate the kUser. If the status corresponds to 200, it is authenticated.
     * @param kUser
     * @return
     * @throws BralelioException
     */
    private static Response authenticateBralelioUser(KCSClient mgr, RequestBuilderFactory rbfactory, BralelioUserImpl kUser) throws BralelioException{
    	final BralelioSettings settings = mgr.settings();
        final String appKey =settings.getString(BralelioSettings.Option.APP_KEY);
        // Builds the login URL "<https host>/user/<app key>/login" from the client settings.
        final String url = String.format("%s/user/%s/login", settings.httpsHostPortUrl(), appKey);
    	
    	RequestBuilder rb = rbfactory.create(RequestBuilder.POST, mgr, url);
        
        String rd = kUser.toString();
        rb.setRequestData(rd);

        Response resp = null;
        try{
        	// The body finally sent is the JSON of the attribute map, which replaces the toString
        	// body set just above.
        	rd = JsonUtils.toJson(kUser.map);
            rb.setRequestData(rd);
        
            Log.i(LOG_TAG,"Authenticating to: " + url);
				
            resp = rb.makeRequest();
            // A non-200 status is only logged here; the caller decides what each status means.
            if (resp != null && resp.getStatusCode() == 200){
                Log.v(LOG_TAG, "Successful authentication");
                
            }else{
            	Log.v(LOG_TAG, "Error during authentication");
            }
        } catch (BralelioException kve) {
            Log.e(LOG_TAG, "Error authenticating", kve);
            // The cause is logged but not chained, so callers see only a generic authentication
            // failure.
            throw new BralelioException("Failed to authenticate the user");
		} catch (JSONException e1) {
			// A map that cannot be turned into JSON is treated as a programming error rather than
			// a login failure.
			throw new IllegalStateException(e1);
		} finally{
			Log.v(LOG_TAG, "Authenicate completing");
		}
        
        return resp;
    }

    private static BralelioUserImpl prepNewUser(KCSClient manager, RequestBuilderFactory rbfactory) throws BralelioException {
        BralelioUserImpl kUser = new BralelioUserImpl(manager, rbfactory);
        
        // The new instance has no username set yet, so the comparison uses whatever getUsername
        // returns for an empty user.
        BralelioUser activeUser = manager.getCurrentUser();
        if (activeUser != null && ! activeUser.getUsername().equals(kUser.getUsername()) ){
            activeUser.logout();
        }
        
        if( ! kUser.isDiskCacheEnabled ){
        	kUser.enableDiskCache( manager.getApplicationContext() );
        	kUser.readCachedUserFromDisk();
        }
    	// The cache file is removed so a later write reflects only the new user, even if reading
    	// failed or found nothing.
    	kUser.deleteCacheFile();
        return kUser;
    }
    
    
    /**
     * Loads the cached user and saves that data to the server
     */
    protected void initializeCurrentUser( boolean createCachedUser) throws BralelioException {
    	
		/*
		 *  guard to prevent recursive calls to this method.
		 */
		synchronized( BralelioUserImpl.class ){
			// The check and the set happen under the class lock, so only one caller passes the
			// guard until the finally block clears it.
			if( BralelioUserImpl.isInitializing ){
				return;
			}else{
				BralelioUserImpl.isInitializing = true;
			}
		}
		
		try {
		
	        // Lets callers reach this method on an instance that has not yet set up its cache, for
	        // example after construction from a client.
	        if (!this.isDiskCacheEnabled) {
	            this.enableDiskCache( knvy.getApplicationContext() );
	            this.readCachedUserFromDisk();
	        }
	
			// create a new user on the server when not logged in, or when credentials are missing
			if ( ( ! isLoggedIn && ! createCachedUser ) ||
			    ( createCachedUser && ! hasCredentials() ) ){
	            Response response = postNewBralelioUser();
	            ScalarResponse scResp = (ScalarResponse)response;
	            this.fromJSONObject(scResp.getJsonObject());
			}
            this.writeCachedUserToDisk();
		}finally{
			// Cleared in finally so a failed POST or cache step does not leave every later call
			// returning early.
			BralelioUserImpl.isInitializing = false;
		}
        // just finished resetting the user, set the current user with client.
        knvy.setCurrentUser(this);
        
        if( knvy.isPushEnabled() ){
        	// Push linking needs the current user, which is why it comes after setCurrentUser.
        	KCSPush.linkPushIdToCurrentUser();
        }
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    
    private boolean hasCredentials() {
		// Both username and password must be set; an empty password string still counts.
		return getUsername() != null && getPassword() != null;
	}

    /**
     * Creates a new user with username and password
     * @return
     * @throws UserAlreadyExistsException
     * @throws BralelioException
     */
	private Response postNewBralelioUser() throws BralelioException {
	    RequestBuilder builder =
	            rbfactory.create(RequestBuilder.POST, knvy, this.getBaseurl());
	    
	    try {
			// Sends the whole attribute map, so social identity and any extra attributes go to the
			// server with the credentials.
			builder.setRequestData(JsonUtils.toJson( super.map ) );
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

	    Response response = builder.makeRequest();

	    String errorPrefix = "Could not create new user with";
	    
	    // A 409 becomes the more specific UserAlreadyExistsException, for example "Could not
	    // create new user with username: u1 caused by: <error text>".
	    if (response.getStatusCode() == 409){
	        StringBuffer error = this.standardUserErrorMessage(errorPrefix, response.getErrorText());
	        throw new UserAlreadyExistsException( error.toString() );
	    }
	    // Any status other than 201, including 200, is treated as a failure, so callers can rely
	    // on a created account.
	    if (response.getStatusCode() != 201){
	    	StringBuffer error = this.standardUserErrorMessage(errorPrefix, response.getErrorText());
	        throw new BralelioException( error.toString() );
	    }
	    return response;
	}
	
	/**
	 * Constructs the error message for this user
	 */
    private StringBuffer standardUserErrorMessage(String errorPrefix, String errorPostfix ){
    	StringBuffer error = new StringBuffer(errorPrefix);
        if (this.getUsername() != null) {
            error.append(" username: " + this.getUsername());
        }
        // Social logins have no username, so the identity object is added to identify which user
        // failed.
        if ( this.getAttribute("_socialIdentity") != null){
            error.append(" _socialIdentity:" + this.getAttribute("_socialIdentity"));
        }
        error.append( " caused by: " + errorPostfix );
        return error;
    }
    
	@Override
    public boolean isCurrentUser(){
        // Compares identity, not content, so an equal copy of the current user does not count.
        return knvy.getCurrentUser() == this;
    }

	@Override
	public BralelioUser saveUser() throws BralelioException {
		BralelioUser retVal = null;
		// For any user that is not the current user, nothing is sent and null is returned.
		if( isCurrentUser() ){
			retVal = (BralelioUser) super.save();
			// The cache is rewritten only after super.save returns, so a failed save that throws
			// leaves the file unchanged.
			this.writeCachedUserToDisk();
		}
		return retVal;
	}
	
	
	@Override
	public void saveUser(ScalarCallback<BralelioUser> cb) {
		// When this is not the current user the callback is never called.
		if ( isCurrentUser() ){
			super.save( new BralelioUserCallback<BralelioUser>( cb ));
			// The cache is written right after super.save returns, without waiting for the
			// callback result.
			this.writeCachedUserToDisk();
		}
	}
	
	@Override
	public void save( final ScalarCallback<EntityDict> cb ){
		// Routing through saveUser applies the current-user check and the cache write to generic
		// saves too, and adapts the result type back to EntityDict.
		saveUser( new ScalarCallback<BralelioUser>(){

			@Override
			public void onSuccess(BralelioUser result) {
				cb.onSuccess((EntityDict)result);
			}

			@Override
			public void onFailure(Throwable error) {
				cb.onFailure(error);
			}});
		
	}

	private void setRootDir( String filesAbsolutePath ) {
		// Example: a files directory "/x/files" gives "/x/files/bralelio" as the cache directory.
		this.diskCacheDirectory = filesAbsolutePath + "/bralelio";
	}


    public void setPassword(String password) {
        this.setAttribute("password", password);
    }

    public void setUsername(String username) {
        // Null and the empty string are both rejected with the same message.
        if (username != null && !"".equals(username)){
            this.setAttribute("username", username);
        } else {
            throw new IllegalArgumentException("username must not be null");
        }
    }

    /**
     * Get an attribute on a user
     */
    @Override
    public Object getAttribute(String key){
        return super.getProperty(key);
    }
    /**
     * Set an attribute on a user
     */
    @Override
    public void setAttribute(String key, Object value){
        super.putProperty(key,value);
    }

    // user-specific load actions
    @Override
    public void loadUserAttributes(final ScalarCallback<Void> callback) {
        // The loaded entity is not passed on; success only tells the caller that the attributes
        // were refreshed.
        super.load(this.getId(), new ScalarCallback<EntityDict>(){
            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
            @Override
            public void onSuccess(EntityDict result) {
                callback.onSuccess(null);
            }
        });
    }


	@Override
	public void remove() throws BralelioException {
		// If the server delete throws, logout is skipped and the user stays current and cached.
		super.delete( this.getId() );
		logout();
	}
	
	@Override
	public void remove( final ScalarCallback<Void> cb ){
		// Runs the blocking remove through a NetworkTask so the callback receives its result or
		// exception.
		NetworkTask<Void> t = new NetworkTask<Void>( cb ){
			@Override
			public Void perform() throws BralelioException {
				BralelioUserImpl.this.remove();
				return null;
			}};
		t.execute();
	}

    @Override
    public void logout() {
    	// The client's current user is cleared before the cache file is deleted, then the login
    	// flag is reset.
    	knvy.setCurrentUser(null);
    	this.deleteCacheFile();
    	this.isLoggedIn = false;
    }

	@Override
	public BralelioUser loginWithUsername(String username, String password)
			throws BralelioException{

        final BralelioSettings settings = knvy.settings();
        final String appKey =settings.getString(BralelioSettings.Option.APP_KEY);
        final String url = String.format("%s/user/%s/login", settings.httpsHostPortUrl(), appKey);

		BralelioUser currentUser =  knvy.getCurrentUser();
    	// Logs out a different current user before this instance takes over the client's
    	// current-user slot.
    	if ( currentUser  != null && ! currentUser.getUsername().equals(username) ){
            currentUser.logout();
        }
    	
    	try{
	    	enableDiskCache( knvy.getApplicationContext() );
    	} catch (BralelioException ke) {
    		// A cache directory that cannot be created stops the login with an unchecked
    		// exception.
    		throw new IllegalStateException(ke);
    	}
    	
    	// Cached data is read before the credentials are set, so the supplied username and
    	// password replace any cached ones.
    	readCachedUserFromDisk();  // just init from cache without account information.
    	
    	this.setUsername(username);
        this.setPassword(password);
	
	    // The instance is registered as current before the request, so a failed login must call
	    // logout to undo this.
	    knvy.setCurrentUser(this);
        
        // create Bralelio user template
        BralelioUserImpl bralelioUser = new BralelioUserImpl(username,password);
        
        // prepare request for login
        RequestBuilder rb = rbfactory.create(RequestBuilder.POST, knvy, url );
        // The template's JSON string is replaced a few lines below by the JSON of this instance's
        // map, which is what is sent.
        rb.setRequestData(bralelioUser.toString());

        Response resp = null;
        try{
        try {
			 String rd = JsonUtils.toJson(this.map);
		     rb.setRequestData(rd);
		} catch (JSONException e1) {
			Log.e(LOG_TAG,"Exception detected during login: "+e1.getMessage());
			// A map that cannot be serialized ends the login with null rather than an exception,
			// while this instance stays registered as current.
			return null;
		}
            try {
                resp = rb.makeRequest();
            } catch (BralelioException ke) {
                Log.e(LOG_TAG,"Exception detected during login: "+ke.getMessage());
                // Rethrown with an empty message; resp is still null, so the outer catch logs out
                // and rethrows this exception.
                throw new BralelioException("");
            }
            if (resp == null){
                Log.e(LOG_TAG,"Login call to the server returned null");
                throw new BralelioException("");
            }
			// 200 OK
			else if (resp.getStatusCode() == 200){ 
				
				this.isLoggedIn = true;
				
				if( ! this.isDiskCacheEnabled ){
					this.enableDiskCache( knvy.getApplicationContext() );
				}
		        this.deleteCacheFile();  // remove cache for user by filename before reinitialize
		        ScalarResponse scResp = (ScalarResponse)resp;
	            fromJSONObject(scResp.getJsonObject());
	            // The template still holds the password given to this call, so it is restored
	            // after the server's JSON reply is loaded.
	            this.setPassword( bralelioUser.getPassword() ); // recover password 
	            this.initializeCurrentUser( false );
		        return this; 
			}
			// any other status means authentication failed
            else{
            	Log.w(LOG_TAG, "loginWithUsername: Authentication failed for user " + this.getUsername());
				Log.w(LOG_TAG, "loginWithUsername: " + resp.getStatusText());
				// Logs out first, then throws; the outer catch then maps the status: 401 becomes
				// NotAuthorizedException, anything else a status-code error.
				logout();
				throw new BralelioException("");
            }
        }catch(BralelioException kve){
        	// no response from the server, so there is no status to inspect
        	if (resp == null){
        		// Without a response there is no status to inspect, so the registration from
        		// before the request is undone.
        		logout();
        		throw kve;
        	}
        	// Example: a wrong password answered with 401 passes through the else branch above,
        	// which logs out and throws, and arrives here as a NotAuthorizedException.
        	if (resp.getStatusCode() == 401){
        		Log.e(LOG_TAG, String.format("User not authorized response: %s", kve.getMessage()) );
            	this.isLoggedIn=false;
        		throw new NotAuthorizedException( kve.getLocalizedMessage() );
        	}
        	else if (resp.getStatusCode() == 200){
	            // Reached when the server accepted the login but a later step such as
	            // initializeCurrentUser threw; the login is still reported as successful.
	            return this;
	        } else {
        		Log.e(LOG_TAG, "Authentication failed");
            	Log.e(LOG_TAG,"statusCode: "+resp.getStatusCode()+" errorText: "+resp.getErrorText());
	            throw new BralelioException("Authorization failed with status code "+resp.getStatusCode());
	        }
			
		}
	}
	
	/**
	 * perform asynchronously
	 */
	@Override
	public void loginWithUsername( final String username, final String password,
			final BralelioCallback<BralelioUser> callback ) {

		NetworkTask<BralelioUser> t = new NetworkTask<BralelioUser>( callback ){
			@Override
			public BralelioUser perform() throws BralelioException {
				BralelioUser kUser = loginWithUsername( username, password );
				// Checks this instance's flag rather than the returned value: a null return from a
				// serialization error, or an exception, is reported to the callback as a failure.
				if( BralelioUserImpl.this.isLoggedIn ){
					return kUser;
				}else if( kUser == null ){
					throw new NotAuthorizedException("user not authorized");
				}
				else
					throw new NotAuthorizedException("user "+kUser.getUsername()+" not authorized, check password");
			}};
		t.execute();
	}
	    
    @Override
    protected void fromJSONObject(JSONObject userTmplt) {
        super.fromJSONObject(userTmplt);
    }

    public void setGivenName(String givenName){
        setAttribute("givenname", givenName);
    }

    public String getGivenName(){
        return (String)getAttribute("givenname");
    }
    public void setSurName(String surName){
        setAttribute("surname", surName);
    }
    public String getSurName(){
        return (String)getAttribute("surname");
    }

    public void setEmail(String email){
        setAttribute("email", email);
    }

    public String getEmail(){
        return (String)getAttribute("email");
    }
    
    // Next Classes are helper classes for social interactions.
	private static abstract class SocialIdentity extends JsonObjectWrapper{
		public enum SocialType{
			GOOG, FB, TWITTER; 
		}
		private SocialType socialType;
		private JsonObjectWrapper socialObject; 

		public void putExtraParam(String key, String value){
			// Extra values go into the nested provider object, not at the top level of the
			// identity.
			socialObject.put(key, value);
		}
		protected SocialIdentity(SocialType st) {
			socialType = st;
			socialObject = new JsonObjectWrapper();
		}
		public void setAccessToken(String accessToken) {	
			socialObject.put("access_token", accessToken);	
			// The nested object is stored under "google", "facebook" or "twitter" depending on the
			// type given to the constructor.
			switch (this.socialType) {
			case GOOG: super.put("google", this.socialObject);
				break;
			case FB: super.put("facebook", this.socialObject);
				break;
			case TWITTER:super.put("twitter", this.socialObject);
				break;
			default: throw new IllegalStateException();
			}
		}
	}
	
	/**
	 * Private helper class that basically stubs out the user object in non java form
	 */
	private final static class FacebookIdentity extends SocialIdentity{

		public FacebookIdentity(String access_token) {  
			super(SocialType.FB);
	        this.setAccessToken(access_token);
	    }
	}

	private final static class GoogleIdentity extends SocialIdentity{
		
		public GoogleIdentity(String access_token) {
			super(SocialType.GOOG);
	        setAccessToken( access_token);
	    }
	}

	private final static class TwitterIdentity extends SocialIdentity{ 
		
		public TwitterIdentity(String access_token, String access_token_secret, String consumer_key, String consumer_secret) {
			super(SocialType.TWITTER);
			// The extra Twitter values are added before setAccessToken nests the object, so they
			// are in place when it is stored under "twitter".
			putExtraParam("access_token_secret", access_token_secret);
			putExtraParam("consumer_key", consumer_key);
			putExtraParam("consumer_secret", consumer_secret);
	   	 	setAccessToken( access_token  );
		} 
	}
		
	/**
	 * Adapts the EntityDict result of super.save to the caller's callback type, passing failures
	 * through unchanged.
	 */
	private class BralelioUserCallback<T> extends ScalarCallback<EntityDict>{
		private final ScalarCallback<T> callback;
		
		private BralelioUserCallback(ScalarCallback<T> callback) {
			this.callback = callback;
		}

		@Override
		public void onFailure(Throwable error) {
			this.callback.onFailure(error);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(EntityDict result) {
			// unchecked cast to the caller's type
			T user = (T) result;
			this.callback.onSuccess( user );
		}
	}
}
