/*
 * Holds process-wide state for the radio app: on start it restores location, tokens, starred-sync
 * markers and interstitial counters from the default SharedPreferences, loads the country table
 * from a content provider, and sets up crash reporting, image loading, analytics and ads. Other
 * code reads its public fields and calls its URL builders, which join the cached domains, the
 * shared commonQuery and the encoded token parameters, and return null while the needed domain
 * field is null. Each setter updates the field first and then persists it with apply(). Remote
 * config is created lazily on first use and cached in a field.
 */
package com.renvezo.radiobox;

import io.fabric.sdk.android.Fabric;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import android.support.v4.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.ads.AudienceNetworkAds;
import com.renvezo.radiobox.model.Station;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.naij.radio.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Application extends android.support.multidex.MultiDexApplication {
	/**
	 * Keys for the default SharedPreferences. Most back a field restored in onCreate;
	 * KEY_LAST_STATIONS_LIST is only written by setInitState, and ACTION_INIT_STATE with KEY_STATE
	 * name the local broadcast and its int extra.
	 */
	public static final String KEY_CDN_DOMAIN = "com.renvezo.radiobox.Application.KEY_CDN_DOMAIN";
	public static final String KEY_API_DOMAIN = "com.renvezo.radiobox.Application.KEY_API_DOMAIN";
	public static final String KEY_TRACK_URL = "com.renvezo.radiobox.Application.KEY_TRACK_URL";
	public static final String KEY_COUNTRY_ID = "com.renvezo.radiobox.Application.KEY_COUNTRY_ID.1";
	public static final String KEY_REGION_ID = "com.renvezo.radiobox.Application.KEY_REGION_ID";
	public static final String KEY_CITY_ID = "com.renvezo.radiobox.Application.KEY_CITY_ID";
	public static final String KEY_RADIO_BOX_TOKEN = "com.renvezo.radiobox.Application.KEY_RADIO_BOX_TOKEN.2";
	public static final String KEY_NO_AD = "com.renvezo.radiobox.Application.KEY_NO_AD";
	public static final String KEY_PAIR_TOKEN = "com.renvezo.radiobox.Application.KEY_PAIR_TOKEN";
	public static final String KEY_STARRED_UPDATED = "com.renvezo.radiobox.Application.KEY_STARRED_UPDATED";
	public static final String KEY_SERVER_TIME_DIFF = "com.renvezo.radiobox.Application.KEY_SERVER_TIME_DIFF";
	public static final String KEY_STARRED_UPDATE_TIME = "com.renvezo.radiobox.Application.KEY_STARRED_UPDATE_TIME";
	public static final String KEY_STARRED_COUNT = "com.renvezo.radiobox.Application.KEY_STARRED_COUNT";
	public static final String KEY_INTERSTITIAL_COUNT = "com.renvezo.radiobox.Application.KEY_INTERSTITIAL_COUNT";
	public static final String KEY_INTERSTITIAL_TIME = "com.renvezo.radiobox.Application.KEY_INTERSTITIAL_TIME";
	public static final String KEY_LAST_STATIONS_LIST = "com.renvezo.radiobox.Application.KEY_LAST_STATIONS_LIST";
	public static final String ACTION_INIT_STATE = "com.renvezo.radiobox.Application.ACTION_INIT_STATE";
	public static final String KEY_STATE = "com.renvezo.radiobox.Application.KEY_STATE";

	/**
	 * Built once when the class loads, so a later locale change is not seen until the process
	 * restarts. Example: "platform=android&sdk=28&app=188&language=en"; the language part is
	 * dropped when empty. It has no leading separator, so callers put '?' or '&' before it.
	 */
	final static String commonQuery;
	static {
		String language = Locale.getDefault().getLanguage();
		commonQuery = "platform=android&sdk=" + Build.VERSION.SDK_INT + "&app=188" + (TextUtils.isEmpty(language) ? "" : "&language=" + language);
	}
	
	public FirebaseAnalytics analytics;
	private FirebaseRemoteConfig remoteConfig;
	private GoogleAnalytics googleAnalytics;
	public Tracker tracker;
	private boolean noAd;
	
	/**
	 * Set through setInitState, which also broadcasts it; 3 is the only value this class treats
	 * specially.
	 */
	public int initState;
	
	public SharedPreferences prefs;
	
	String cdnDomain;
	String apiDomain;
	public String trackUrl;
	public int countryId;
	public int regionId;
	public int cityId;
	private String radioBoxToken;
	String pairToken;
	/**
	 * Seconds, as written by updateServerTime.
	 */
	long starredUpdated;
	/**
	 * Seconds to add to device time to get server time (server minus device).
	 */
	private long serverTimeDiff;
	/**
	 * Milliseconds, compared with currentTimeMillis in shouldUpdateStarred.
	 */
	long starredUpdateTime;
	public int starredCount;
	public int selectedStationId;
	
	/**
	 * Filled by loadCountries from the country table: id to two-letter code, and id to continent
	 * id.
	 */
	public Map<Integer, String> countryCodes = new ConcurrentHashMap<>();
	private Map<Integer, Integer> countryContinents = new ConcurrentHashMap<>();
	
	@Override
	public void onCreate() {
		// Any failure is swallowed so startup continues either way.
		try {
			// Load AsyncTask on the main thread
			Class.forName("android.os.AsyncTask");
		}
        catch (Throwable e) {}
		
		super.onCreate();
		
		// Crash reporting is registered before the rest of startup, so later failures in onCreate
		// are reported.
		Crashlytics crashlytics = new Crashlytics.Builder()
				.core(new CrashlyticsCore.Builder()
						.disabled(false)
						.build())
				.build();
        Fabric.with(this, crashlytics);
		// Missing keys fall back to null, 0 or false, which the rest of the class treats as "not
		// set".
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		cdnDomain = prefs.getString(KEY_CDN_DOMAIN, null);
		apiDomain = prefs.getString(KEY_API_DOMAIN, null);
		trackUrl = prefs.getString(KEY_TRACK_URL, null);
		countryId = prefs.getInt(KEY_COUNTRY_ID, 0);
		regionId = prefs.getInt(KEY_REGION_ID, 0);
		cityId = prefs.getInt(KEY_CITY_ID, 0);
		radioBoxToken = prefs.getString(KEY_RADIO_BOX_TOKEN, null);
		noAd = prefs.getBoolean(KEY_NO_AD, false);
		pairToken = prefs.getString(KEY_PAIR_TOKEN, null);
		starredUpdated = prefs.getLong(KEY_STARRED_UPDATED, 0);
		serverTimeDiff = prefs.getLong(KEY_SERVER_TIME_DIFF, 0);
		starredUpdateTime = prefs.getLong(KEY_STARRED_UPDATE_TIME, 0);
		starredCount = prefs.getInt(KEY_STARRED_COUNT, 0);
		interstitialCount = prefs.getInt(KEY_INTERSTITIAL_COUNT, 0);
		interstitialTime = prefs.getLong(KEY_INTERSTITIAL_TIME, 0);
		
		// Must run before getCountryCode below, which looks codes up in countryCodes.
		loadCountries();
		
		// Image loader display options
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_sync_grey)
				.showImageOnFail(R.drawable.ic_sync_problem_grey)
				.showImageForEmptyUri(R.drawable.ic_sync_problem_grey)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
		// The true flag prefers external storage when available; UnlimitedDiskCache never evicts
		// by size.
		File cacheDir = StorageUtils.getCacheDirectory(this, true);
		UnlimitedDiskCache diskCache = new UnlimitedDiskCache(cacheDir);
		
		// Image loader configuration
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.diskCache(diskCache)
				.build());
		
		analytics = FirebaseAnalytics.getInstance(this);
		
		// Null when countryId is 0 or not in the loaded table, and the property is then left
		// unset.
		String countryCode = getCountryCode();
        if (!TextUtils.isEmpty(countryCode))
			analytics.setUserProperty("countryCode", countryCode);
        
        googleAnalytics = GoogleAnalytics.getInstance(this);
		tracker = googleAnalytics.newTracker("UA-00000000-0");
		tracker.enableAdvertisingIdCollection(true);
		
		// Automatic activity tracking
		tracker.enableAutoActivityTracking(true);
		
		AudienceNetworkAds.initialize(this);
		
		Context context = getApplicationContext();
		String adMobAppId = getString(R.string.admobAppId);
		// Mobile ads initialization
		MobileAds.initialize(context, adMobAppId);
	}
	
	/**
	 * Calling super is required here, since MultiDexApplication installs the secondary dex files
	 * in this method.
	 */
	@Override
	public void attachBaseContext(Context base) {
    	super.attachBaseContext(base);
    }
	
	/**
	 * A country-specific key is the code followed by the option, e.g. "ng" + "AD_TOP" gives
	 * "ngAD_TOP", and it wins when its getSource() is nonzero. Returns "" when remote config is
	 * unavailable or no value exists.
	 */
	public final String getConfigString(String option, String countryCode) {
		FirebaseRemoteConfig config = getRemoteConfig();
		if (config == null)
			return "";
		if (!TextUtils.isEmpty(countryCode)) {
			FirebaseRemoteConfigValue value = config.getValue(countryCode + option);
			// Source 0 is the static source, meaning neither a fetched nor a default value exists
			// for the country key, so the plain key is used.
			if (value.getSource() != 0)
				return value.asString();
		}
		return config.getString(option);
	}

	/**
	 * Same country-first lookup as getConfigString, returning 0 when remote config cannot be
	 * created.
	 */
	public final long getConfigLong(String option, String countryCode) {
		FirebaseRemoteConfig config = getRemoteConfig();
		if (config == null)
			return 0L;
		if (!TextUtils.isEmpty(countryCode)) {
			FirebaseRemoteConfigValue value = config.getValue(countryCode + option);
			if (value.getSource() != 0)
				return value.asLong();
		}
		return config.getLong(option);
	}
	
	/**
	 * No country override here; false when remote config cannot be created.
	 */
	public final boolean getConfigBoolean(String option) {
		FirebaseRemoteConfig config = getRemoteConfig();
		if (config == null)
			return false;
		return config.getBoolean(option);
	}
	
    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on the main
     * thread or another looper thread. The fetch is throttled by the 60-minute minimum interval
     * set in getRemoteConfig; results are only logged, and activated values become visible to the
     * getConfig methods.
     */
    public final void fetchConfig() {
		Log.v("Application", "fetchConfig: postDelayed fetch()");
		FirebaseRemoteConfig config = getRemoteConfig();
		if (config == null)
			return;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.v("Application", "fetchConfig: fetchAndActivate()");
				config.fetchAndActivate()
						.addOnFailureListener(new OnFailureListener() {
							@Override public final void onFailure(Exception e) {
								Log.w("Application", "fetchConfig: onFailure()", e);
							}
						})
						.addOnSuccessListener(new OnSuccessListener<Object>() {
							@Override public final void onSuccess(Object updated) {
								Log.v("Application", "fetchConfig: onSuccess(): " + updated);
							}
						});
			}
		}, 1_000);
	}
    
    /**
     * The broadcast goes out on every call, even when the state does not change; state 3 also
     * stamps the time of the last station-list load.
     */
    public final void setInitState(final int state) {
    	initState = state;
    	if (initState == 3) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putLong(KEY_LAST_STATIONS_LIST, System.currentTimeMillis());
			prefsEditor.apply();
    	}
        Intent intent = new Intent(ACTION_INIT_STATE);
        intent.putExtra(KEY_STATE, initState);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    public final String getLogoUrl(Station station) {
		return (cdnDomain == null) ? null :
			"http://" + cdnDomain + "/img/logo/" + (station._id % 10) + "/" + station._id +
				(station.version > 0 ? ".v" + station.version : "") + ".png";
    }

    /**
     * Carries both the user token and the pair token, each added only when set.
     */
    public final String getPlayUrl(Station station) {
    	return (apiDomain == null) ? null : "https://" + apiDomain + "/json/" + station.country + "/" +
    			station.alias + "/play?" + commonQuery + getTokenParam() + getPairTokenParam();
    }
    
    /**
     * Example: ("ng", 0, 50, true, false) gives ".../json/ng/?lastUpdate=0&size=50&regions=1&"
     * followed by commonQuery; a limit of 0 or less omits size.
     */
    public final String getStationsUrl(String countryCode, long lastUpdate, int limit, boolean regions, boolean cities) {
    	return (apiDomain == null) ? null :
    			"https://" + apiDomain + "/json/" + countryCode + "/?lastUpdate=" + lastUpdate
    			+ (limit > 0 ? "&size=" + limit : "") + (regions ? "&regions=1" : "")
    			+ (cities ? "&cities=1" : "") + "&" + commonQuery;
    }
    
    /**
     * Unlike getPlayUrl, only the user token is added, never the pair token.
     */
    public final String getStationInfoUrl(Station station) {
    	return (apiDomain == null) ? null : "https://" + apiDomain + "/json/" + station.country
    			+ "/" + station.alias + "?" + commonQuery + getTokenParam();
    }
    
    public final String getConnectUrl(String deviceId, int code) {
    	if (apiDomain == null)
    		return null;
    	// URLEncoder.encode throws on null, so deviceId must be non-null. Device name and model are
    	// added only when non-empty.
    	String deviceData = "&code=" + code;
		try {
			deviceData += "&deviceId=" + URLEncoder.encode(deviceId, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {}
		// This system setting may be absent, in which case the name parameter is left out.
		String name = Settings.System.getString(getContentResolver(), "device_name");
		if (!TextUtils.isEmpty(name)) {
			try {
				deviceData += "&name=" + URLEncoder.encode(name, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {}
		}
		name = Build.MODEL;
		if (!TextUtils.isEmpty(name)) {
			try {
				deviceData += "&model=" + URLEncoder.encode(name, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {}
		}
		// The code and device parameters come last, after commonQuery and both tokens.
		return "https://" + apiDomain + "/json/connect?" + commonQuery + getTokenParam()
				+ getPairTokenParam() + deviceData;
    }
    
    /**
     * The add/remove choice travels as a method query parameter. Example: (42, false) gives
     * ".../json/favorites/42?method=DELETE&" followed by commonQuery and the tokens.
     */
    public final String getFavoriteUrl(int stationId, boolean add) {
    	return (apiDomain == null) ? null : "https://" + apiDomain + "/json/favorites/" + stationId
    			+ "?method=" + (add ? "POST" : "DELETE") + '&' + commonQuery + getTokenParam() + getPairTokenParam();
    }
    
    /**
     * 0 when the current country is not in the loaded table.
     */
    public final int getContinentId() {
    	Integer continentId = countryContinents.get(countryId);
    	return continentId != null ? continentId : 0;
    }
    
    /**
     * "gb" is looked up as "uk". The scan is linear and returns 0 when nothing matches;
     * countryCode must be non-null, since equals is called on it.
     */
    public final int getCountryIdByCode(String countryCode) {
		if ("gb".equals(countryCode))
			countryCode = "uk";
        for (Map.Entry<Integer, String> kv : countryCodes.entrySet())
        	if (countryCode.equals(kv.getValue()))
        		return kv.getKey();
        return 0;
    }
    
    /**
     * Inverts countryCodes into a new map; if two ids share a code, the one iterated last wins.
     */
    public final Map<String, Integer> getCountryCodeMap() {
    	Map<String, Integer> result = new HashMap<>(countryCodes.size());
        for (Map.Entry<Integer, String> kv : countryCodes.entrySet())
        	result.put(kv.getValue(), kv.getKey());
    	return result;
    }
    
    /**
     * Country is always stored, even 0, while a region or city of 0 or less removes its key so it
     * reads back as 0 on the next start.
     */
    public final void setLocation(int countryId, int regionId, int cityId) {
        this.countryId = countryId;
        this.regionId = regionId;
        this.cityId = cityId;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt(KEY_COUNTRY_ID, this.countryId);
		if (regionId > 0)
			prefsEditor.putInt(KEY_REGION_ID, this.regionId);
		else
			prefsEditor.remove(KEY_REGION_ID);
		if (cityId > 0)
			prefsEditor.putInt(KEY_CITY_ID, this.cityId);
		else
			prefsEditor.remove(KEY_CITY_ID);
		prefsEditor.apply();
		// getCountryCode may be null here, which clears the property.
		analytics.setUserProperty("countryCode", getCountryCode());
    }
    
    public final void loadCountries() {
        final String[] COUNTRY_COLUMNS = new String[] { "_id", "iso2Code", "continentId" };

        // Column indexes below follow the order of COUNTRY_COLUMNS.
        Cursor cursor = getContentResolver().query(
        		ContentRepository.getUri("country"), COUNTRY_COLUMNS, null, null, null);
        // With no cursor the previously loaded maps are kept.
        if (cursor == null) {
            return;
        }
        try {
        	// Both maps are cleared before the refill, so other threads may briefly see them
        	// empty.
        	countryCodes.clear();
        	countryContinents.clear();
	        while (cursor.moveToNext()) {
	        	int id = cursor.getInt(0);
	        	countryCodes.put(id, cursor.getString(1));
	        	countryContinents.put(id, cursor.getInt(2));
	        }
        }
        finally {
            cursor.close();
        }
    }
    
    public final String getCountryCode() {
    	return countryCodeById(countryId);
    }
    
    /**
     * Null for ids of 0 or less and for ids missing from the table.
     */
    private String countryCodeById(int id) {
    	return (id > 0) ? countryCodes.get(id) : null;
    }
    
    public final boolean hasToken() {
    	return !TextUtils.isEmpty(radioBoxToken);
    }
    
    public final void setNoAd(boolean noAd) {
    	this.noAd = noAd;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Clearing removes the key instead of storing false; both read back as false.
		if (noAd)
			prefsEditor.putBoolean(KEY_NO_AD, true);
		else
			prefsEditor.remove(KEY_NO_AD);
		prefsEditor.apply();
    }
    
    public final boolean isNoAd() {
    	return noAd;
    }

    public final void setToken(String token) {
        radioBoxToken = token;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Null and empty tokens both remove the key, so hasToken stays false after a restart.
		if (TextUtils.isEmpty(radioBoxToken))
			prefsEditor.remove(KEY_RADIO_BOX_TOKEN);
		else
			prefsEditor.putString(KEY_RADIO_BOX_TOKEN, radioBoxToken);
		prefsEditor.apply();
    }
    
    public final void setPairToken(String token) {
        pairToken = token;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Unpairing also resets both starred-sync markers, so a new pairing starts from zero;
		// shouldUpdateStarred returns false while no pair token is set.
		if (TextUtils.isEmpty(pairToken)) {
			prefsEditor.remove(KEY_PAIR_TOKEN);
            starredUpdated = 0;
            starredUpdateTime = 0;
			prefsEditor.remove(KEY_STARRED_UPDATED);
			prefsEditor.remove(KEY_STARRED_UPDATE_TIME);
		}
		else
			prefsEditor.putString(KEY_PAIR_TOKEN, pairToken);
		prefsEditor.apply();
    }
    
    public final boolean hasPairToken() {
    	return !TextUtils.isEmpty(pairToken);
    }
    
    /**
     * Works in seconds. Without a value from the server, starredUpdated is estimated with the old
     * offset before it is replaced. Example: now 1000 s, old offset 5, newStarredUpdated 0 gives
     * starredUpdated 1005; serverTime 1010 then sets the offset to 10.
     */
    public final void updateServerTime(long newStarredUpdated, long serverTime) {
		long now = System.currentTimeMillis() / 1000;
		if (newStarredUpdated > 0)
			starredUpdated = newStarredUpdated;
		else
			starredUpdated = now + serverTimeDiff;
		if (serverTime > 0)
			serverTimeDiff = serverTime - now;
		SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong(KEY_STARRED_UPDATED, starredUpdated);
        prefsEditor.putLong(KEY_SERVER_TIME_DIFF, serverTimeDiff);
		prefsEditor.apply();
    }
    
    public final boolean shouldUpdateStarred() {
        // A starredUpdateTime of 0 always counts as stale; otherwise a refresh is due once it is
        // more than 5 minutes old.
        return hasPairToken() && starredUpdateTime < System.currentTimeMillis() - 5 * 60 * 1000L;
    }
    
    /**
     * Restored in onCreate and updated by onInterstitialShown.
     */
    long interstitialTime;
    int interstitialCount;
    
    public final void onInterstitialShown() {
        // The config value is in seconds. Example: 600 gives 600000 ms; a previous showing 200 s
        // ago adds one to the count, while one 700 s ago restarts it at 1.
        long period = (int) getConfigLong("AD_INTERSTITIAL_PERIOD", null) * 1000L;
        long now = System.currentTimeMillis();
        if (interstitialTime < now - period
                || interstitialTime > now) { // 1st time or long interval or time error
            interstitialCount = 1;
        }
        else
            interstitialCount++;
        interstitialTime = now;
		SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(KEY_INTERSTITIAL_COUNT, interstitialCount);
        prefsEditor.putLong(KEY_INTERSTITIAL_TIME, interstitialTime);
		prefsEditor.apply();
    }
    
    /**
     * Empty string when there is no token; the leading '&' lets it follow commonQuery directly.
     */
    final String getTokenParam() {
    	try {
			String token = radioBoxToken;
			if (!TextUtils.isEmpty(token))
				return "&token=" + URLEncoder.encode(token, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {}
    	return "";
    }
    
    /**
     * Same pattern as getTokenParam, for the pair token.
     */
    final String getPairTokenParam() {
    	try {
    		if (!TextUtils.isEmpty(pairToken))
    			return "&pairToken=" + URLEncoder.encode(pairToken, "UTF-8");
    	}
		catch (UnsupportedEncodingException e) {}
    	return "";
    }
    
    /**
     * A null result is not cached, so a later call tries again once a FirebaseApp exists.
     */
    private FirebaseRemoteConfig getRemoteConfig() {
        if (this.remoteConfig != null)
            return this.remoteConfig;
		if (FirebaseApp.getApps(this).isEmpty()) {
			Log.e(Application.class.getSimpleName(), "FirebaseApp is empty when FirebaseRemoteConfig.getInstance");
			return null;
		}
		FirebaseRemoteConfig config;
		try {
			config = FirebaseRemoteConfig.getInstance();
		}
		catch (Throwable e) {
			Log.e(Application.class.getSimpleName(), "FirebaseRemoteConfig.getInstance", e);
			return null;
		}
		
		// Fetches are throttled to one per hour (3600 seconds).
		int minutes = 60;
		config.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
				.setMinimumFetchIntervalInSeconds(minutes * 60L).build());
		
		// Set the defaults
		config.setDefaultsAsync(R.xml.remote_config_defaults);
		
		this.remoteConfig = config;
		return this.remoteConfig;
	}
}
