package com.dorsaza.mivoro.utils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Wrapper class for all Twitter login related data
 * Implemented as singleton
 */
public class TwitterUtil {
	/**
	 * twitter starts without an access token. setTwitter replaces it with an instance built
	 * from one.
	 */
	private Twitter twitter;
	private RequestToken requestToken = null;
	private	TwitterFactory twitterFactory = null;
	private boolean isLogin = false;

	/**
	 * Constructor, initializes a new TwitterFactory with consumer information of our application
	 */
	public TwitterUtil() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
		builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
		builder.setUseSSL(true);

		Configuration configuration = builder.build();
		twitterFactory = new TwitterFactory(configuration);
		twitter = twitterFactory.getInstance();
	}

	/**
	 * Get twitter factory global variable
	 * @return
	 */
	public TwitterFactory getTwitterFactory() {
		return twitterFactory;			
	}

	/**
	 * Set a new twitter instance from the factory with access token
	 * @param accessToken
	 */
	public void setTwitter(AccessToken accessToken) {
		// Only twitter changes; the factory and the cached request token are kept.
		this.twitter = this.twitterFactory.getInstance(accessToken);
	}

	/**
	 * Get twitter instance from twitter factory
	 * @return
	 */
	public Twitter getTwitter() {
		return twitter;			
	}

	/**
	 * Return variable stating if new user is currently logining
	 * @return
	 */
	public boolean getIsLogin() {
		return isLogin;
	}

	/**
	 * Get twitter request token for current user
	 * We are returning an already existing value to save us from unneeded overhead
	 * @param callbackUrl
	 * @param isLogin
	 * @return
	 */
	public RequestToken getRequestToken(String callbackUrl,boolean isLogin) {
		// isLogin is set even when the cached token is returned. The one-argument overload leaves
		// it unchanged.
		this.isLogin = isLogin;
		if (requestToken == null) {
			try {
				// On TwitterException the token stays null, so null is returned and the next call
				// tries again.
				requestToken = twitterFactory.getInstance().getOAuthRequestToken(callbackUrl);
			} catch (TwitterException e) {
			}
			return requestToken;	
		} else {
			return requestToken;
		}
	}

	/**
	 * Get twitter request token for current user
	 * We are returning an already existing value to save us from unneeded overhead
	 * @param callbackUrl
	 * @return
	 */
	public RequestToken getRequestToken(String callbackUrl) {
		if (requestToken == null) {
			try {
				requestToken = twitterFactory.getInstance().getOAuthRequestToken(callbackUrl);
			} catch (TwitterException e) {
			}
			return requestToken;	
		} else {
			return requestToken;
		}
	}

	/** static instance for this object */
	static TwitterUtil instance = new TwitterUtil();

	/**
	 * Return TwitterUtil instance as a singleton pattern
	 * @return
	 */
	public static TwitterUtil getInstance(){
		// Returns the current static instance. After reset this is a new object, so references
		// obtained earlier still point to the cleared one.
		return instance;
	}

	/**
	 * Resets all data about a successful or failed twitter login process for current user
	 */
	public void reset() {
		isLogin = false;
		twitter = null;
		requestToken = null;
		twitterFactory = null;
		// Callers must call getInstance again after reset, because the old object keeps a null
		// factory.
		instance = new TwitterUtil();
	}
}
