/*
 * Gives an app a client for an offers server: coupons, recommendations, offers, categories,
 * groups, templates and stamp cards are fetched over HTTP, merged into a local SQLite database and
 * passed to OffersListener callbacks as result maps. One instance sits in a static field, and most
 * state is static too: the server address, the database, HTTP and image helpers, the server clock
 * and the last location fix. So init, reached through init(Context) or through onCreate when the
 * class is the Application, must run before anything else. Every authenticated call goes through
 * apiWithToken, which gets a stored or freshly issued token, replays the offline request queue and
 * then sends the request through api. Reply handlers write a row only when the stored copy is
 * missing or older by updated_at, then mostly answer from the local tables. The request methods
 * that check Http.isConencted answer from the database with a null status when no network is
 * found.
 */
package co.zenletor.offers;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import co.zenletor.leonis.DB;
import co.zenletor.leonis.Http;
import co.zenletor.leonis.Image;
import co.zenletor.leonis.LCast;
import co.zenletor.leonis.MetaData;
import co.zenletor.leonis.Tools;
import co.zenletor.platform.Leonis;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

public class OffersKit extends Application{

	/**
	 * Receives every asynchronous result. onDone gets a map keyed by resource name, usually with a
	 * "status" entry holding an OffersStatus, or null when the answer came from the database
	 * alone. onFail gets the HTTP status of a rejected request, 0 when an image prefetch fails, or
	 * null when the reflection in linkUserWithCupido fails.
	 */
	public interface OffersListener{
		void onDone(Map<String, Object> result);
		void onFail(Integer status);
	};

	/**
	 * Server address parts. init fills them from the Leonis app info or from manifest metadata,
	 * and getServerURL joins them, so until init runs requests go to a URL built from empty
	 * strings.
	 */
	private static String SERVER_PROTOCOL = "";
	private static String SERVER_HOST     = "";
	private static String SERVER_VERSION  = "1.0";
	/**
	 * Sent as application_key in each authentication request that getAuthToken makes.
	 */
	private static String APPLICATION_KEY = "";
	/**
	 * Returned by getVersion. init assigns it again, so after init getVersion reports the string
	 * init sets.
	 */
	private static String VERSION         = "2.1.0";

	/**
	 * The shared instance. Each constructor stores itself here, so the most recently built object
	 * is the one that getInstance and the chained internal calls use.
	 */
	private static OffersKit instance = null;
	private static LocationManager locationManager;
	/**
	 * Server clock in milliseconds. init seeds it from the device clock, setServerDate replaces it
	 * from each Date header and a timer then adds 1000 every second. Zero means unknown, and
	 * getServerDate reports that as null.
	 */
	private static long server_date = 0L;
	private static Timer timerServerDate;
	private static LocationListener locationListener;
	/**
	 * Last fix as strings under latitude, longitude and location_positioning_date. It is null
	 * until the first fix and after stopLocation. The listener swaps in a new map on each fix
	 * instead of changing the old one, so a reader holding a reference keeps a consistent set of
	 * values.
	 */
	protected static HashMap<String, String> LocationMap;
	/**
	 * init replaces this with a new, empty array each time it runs.
	 */
	public  static SparseArray<String> STATUS_CODE_MESSAGES;
	/**
	 * Turns server time into 14 digits, year first, so timestamps in this form sort as text in
	 * time order. The expiry deletes and the location timestamp rely on this format.
	 */
	protected static SimpleDateFormat simpleDateFormat;
	/**
	 * The database, image cache and HTTP helpers are shared by every instance and created by init.
	 * Every read, write, image prefetch and request in this class uses them, so they are null
	 * before init.
	 */
	protected static DB dbHelper;
	protected static Image cacheImage;
	protected static Http httpObject;
	/**
	 * Read from the OFFERS_DEBUG manifest flag in init and handed to the database and HTTP
	 * helpers.
	 */
	protected static boolean debug = false;

	/**
	 * Context used for preferences, database paths and system services. A constructor,
	 * init(Context) or onCreate must set it before any request, because getContext simply returns
	 * it.
	 */
	private Context application_context;

	/**
	 * Keeps the application context of the given Application and becomes the shared instance. init
	 * still has to be called before use.
	 */
	public OffersKit(Application application_context) {
		this.application_context = application_context.getApplicationContext();
		instance = this;
	}

	/**
	 * The no-argument form lets Android build the class when it is declared as the application,
	 * and onCreate then supplies the context.
	 */
	public OffersKit() {
		instance = this;
	}

	/**
	 * Creates an instance without a context when none exists yet. Such an instance needs
	 * init(Context) before any other call.
	 */
	public static OffersKit getInstance() {
		if (instance == null) {
			instance = new OffersKit();
		}
		return instance;
	}

	/**
	 * Entry point when the class is not the Application: stores the given context, then runs the
	 * shared setup.
	 */
	public void init(Context application_context) {
		this.application_context = application_context;
		init();
	}

	/**
	 * Android calls this on the Application. A context already given to the constructor or to
	 * init(Context) is kept, and only a missing one is taken from getApplicationContext.
	 */
	public void onCreate() {
		if(application_context == null) {
			application_context = getApplicationContext();
		}
		init();
	}

	/**
	 * Releases location updates, the clock timer and the shared helpers, then clears the shared
	 * instance so that the next getInstance builds a fresh object. Android does not call
	 * onTerminate on production devices, so an app that needs this cleanup calls onDestroy itself.
	 */
	public void onTerminate() {
		onDestroy();
		instance = null;
	}
	/**
	 * Passes the stop on to the shared Http object's onStop, so it needs init to have created that
	 * object.
	 */
	public void requestsCancel() {
		httpObject.onStop();
	}

	/**
	 * Copies a database file into a folder named after the package on external storage. The copy
	 * is named with a 14-digit timestamp followed by the file name, so repeated copies sit side by
	 * side. A folder that cannot be created becomes an IOException so it ends in the same catch,
	 * and every I/O failure prints the trace and returns false.
	 */
	private static boolean copyDb2Sd(Context context, String filename) {
		try {
			// Open your local db as the input stream
			String path_sd = Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName();
			File d = new File(path_sd);
			boolean blnExistsDir;
			if(!d.exists()) {
				blnExistsDir = d.mkdirs();
			} else {
				blnExistsDir = true;
			}
			if(blnExistsDir) {
				String path_db = context.getDatabasePath(filename).getPath();
				// Open the empty db as the output stream
				String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
				String db_in_sd = path_sd + "/" + timeStamp + "." + filename;

				System.out.println("copy from(DB): "+path_db);
				System.out.println("copy to(SD) : "+db_in_sd);
				FileInputStream fisInputStream = new FileInputStream(path_db);
				FileOutputStream fosOutputStream = new FileOutputStream(db_in_sd);

				FileChannel inChannel = fisInputStream.getChannel();
				FileChannel outChannel = fosOutputStream.getChannel();

				// One transferTo call moves the whole input channel, from offset 0 for
				// inChannel.size() bytes, into the output file.
				inChannel.transferTo(0, inChannel.size(), outChannel);

				outChannel.close();
				inChannel.close();
				fosOutputStream.close();
				fisInputStream.close();
				return true;
			} else {
				throw(new IOException("FAILED_TO_CREATE_PATH_ON_SD"));
			}
		} catch (IOException ioException) {
			ioException.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds all shared state in order: server clock and date format, server address, database
	 * schema, HTTP settings, then the location listener. Requests depend on this having run,
	 * because dbHelper, httpObject and cacheImage are only assigned here.
	 */
	private void init() {
		VERSION = "1.0.3";
		// Seeding from the device clock makes getServerDate non-null from here on. The expiry
		// deletes and the location timestamp therefore work before any server Date header arrives.
		server_date = System.currentTimeMillis();
		simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		debug = MetaData.getMetaBoolean(getContext(), "OFFERS_DEBUG");

		STATUS_CODE_MESSAGES = new SparseArray<String>();

		// When the Leonis platform exists and is initialized, its application key and the OFFERs
		// entry of its server info are used instead of manifest metadata.
		Leonis leonis = Leonis.getInstance();
		if(leonis != null && leonis.isInitialized()) {
			APPLICATION_KEY = leonis.getApplicationKey();
			JSONObject app_info = leonis.getServerAppInfo("OFFERs");
			if(app_info != null) {
				try {
					// host and protocol are required. If either is missing, the outer catch prints
					// the error and leaves the earlier server values in place. version is optional
					// and falls back to 1.0.
					JSONObject connection_info = app_info.getJSONObject("server");
					SERVER_HOST = connection_info.getString("host");
					SERVER_PROTOCOL = connection_info.getString("protocol");
					try {
						SERVER_VERSION = connection_info.getString("version");
					} catch(JSONException e) {
						SERVER_VERSION = "1.0";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				System.err.println("failed to initialize OffersKit");
			}
		} else {
			// Without Leonis every value comes from manifest metadata. The version is read as a
			// float and turned into text, so a stored 2 yields "2.0" and URLs ending in /api/2.0.
			APPLICATION_KEY = MetaData.getMetaString(getContext(), "OFFERS_APPLICATION_KEY");
			SERVER_HOST = MetaData.getMetaString(getContext(), "OFFERS_SERVER_HOST");
			SERVER_PROTOCOL = MetaData.getMetaString(getContext(), "OFFERS_SERVER_PROTOCOL");
			SERVER_VERSION = String.valueOf(MetaData.getMetaFloat(getContext(), "OFFERS_SERVER_VERSION"));
		}

		cacheImage = Image.getInstance(getContext());
		//setup database
		createSQLs = new ArrayList<String>(){{
			add(OffersCoupon.createTableSQL);
			add(OffersRecommendation.createTableSQL);
			add(OffersQueue.createTableSQL);
			add(OffersGroup.createTableSQL);
			add(OffersTemplate.createTableSQL);
			add(OffersOffer.createTableSQL);
			add(OffersCategory.createTableSQL);
			add(OffersStampCard.createTableSQL);
		}};
		deleteSQLs = new ArrayList<String>(){{
			add(OffersCoupon.dropTableSQL);
			add(OffersRecommendation.dropTableSQL);
			add(OffersQueue.dropTableSQL);
			add(OffersGroup.dropTableSQL);
			add(OffersTemplate.dropTableSQL);
			add(OffersOffer.dropTableSQL);
			add(OffersCategory.dropTableSQL);
			add(OffersStampCard.dropTableSQL);
		}};

		// Each table supplies a SparseArray that maps a schema version to the statements that
		// bring that table up to it.
		final List<SparseArray<String[]>> upgradeSQLs = new ArrayList<SparseArray<String[]>>(){{
			add(OffersCoupon.upgradeSQLs);
			add(OffersRecommendation.upgradeSQLs);
			add(OffersQueue.upgradeSQLs);
			add(OffersGroup.upgradeSQLs);
			add(OffersTemplate.upgradeSQLs);
			add(OffersOffer.upgradeSQLs);
			add(OffersCategory.upgradeSQLs);
			add(OffersStampCard.upgradeSQLs);
		}};

		// offers.db is opened at schema version 12. Raising this number makes the helper call
		// onUpgrade with the old and new versions.
		dbHelper = DB.getInstance(getContext(), getContext().getDatabasePath("offers.db").getPath(), 12, new DB.DBListener() {
			public void onCreate(SQLiteDatabase db) {
				// A fresh database gets all eight tables, in list order.
				for(int i=0; i<createSQLs.size(); i++){
					db.execSQL(createSQLs.get(i));
				}
			}
			// Goes table by table and runs the statements of every key greater than
			// version_before, in ascending key order because SparseArray keeps its keys sorted.
			// For example, upgrading from 10 runs the keys 11 and 12 and skips the keys up to 10.
			// Only version_before is compared.
			public void onUpgrade(SQLiteDatabase db, int version_before, int version_after) {
				//==========================================================================
				// アップデート処理
				// バージョンを後から足してもOK
				//==========================================================================
				for (SparseArray<String[]> upgradeSQL : upgradeSQLs) {
					for (int i = 0; i < upgradeSQL.size(); i++) {
						int key = upgradeSQL.keyAt(i);
						if(version_before < key){
							String[] upgrade_sqls = upgradeSQL.valueAt(i);
							for (String sql : upgrade_sqls) {
								db.execSQL(sql);
							}
						}
					}
				}
			}
		});
		dbHelper.setDebug(debug);

		httpObject = Http.getInstance();
		httpObject.setDebug(debug);
		// 10 is the starting request timeout. setRequestTimeoutInterval changes it later and names
		// the unit seconds.
		httpObject.setTimeout(10);

		//init location
		locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		// A fix from before this init is dropped, so LocationMap stays null until the listener
		// hears from a provider again.
		LocationMap = null;

		// One listener serves every provider that startLocation registers. It is kept in a static
		// field so that stopLocation can remove it from all of them at once.
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// A null fix is ignored and the previous map stays in place.
				if(location != null) {
					LocationMap = new HashMap<String, String>();
					LocationMap.put("latitude", String.valueOf(location.getLatitude()));
					LocationMap.put("longitude", String.valueOf(location.getLongitude()));
					// The timestamp is the server clock at the moment the fix arrives, not the
					// time carried by the fix itself, in the 14-digit format.
					LocationMap.put("location_positioning_date", simpleDateFormat.format(OffersKit.getServerDate()));
				}
			}
			@Override
			public void onProviderDisabled(String provider) {
			}
			@Override
			public void onProviderEnabled(String provider) {
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
	};
	/**
	 * Sets the timeout on the shared Http object, so it affects every later request from any
	 * instance.
	 */
	public void setRequestTimeoutInterval(int sec){
		httpObject.setTimeout(sec);
	}
	public String getVersion(){
		return VERSION;
	}

	protected static String getServerURL(){
		return SERVER_PROTOCOL + "://" + SERVER_HOST + "/api/" + SERVER_VERSION;
	}
	/**
	 * Maps a status object to the enum. A null object, or one without an integer code, gives
	 * OffersKitStatusLocalLibraryError. A code missing from the enum gives
	 * OffersKitStatusUnknownError through fromInt.
	 */
	protected OffersKitStatusCode StatusCodeFromStatusInfo(JSONObject status_info){
		OffersKitStatusCode result = OffersKitStatusCode.OffersKitStatusLocalLibraryError;
		if(status_info != null){
			try{
				result = OffersKitStatusCode.fromInt(status_info.getInt("code"));
			}catch(JSONException e){
				result = OffersKitStatusCode.OffersKitStatusLocalLibraryError;
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Reads the nested status object. A null result gives OffersKitStatusServerResponseError, and
	 * a result without a status object gives OffersKitStatusLocalLibraryError. Otherwise
	 * StatusCodeFromStatusInfo decides.
	 */
	protected OffersKitStatusCode StatusCodeFromApiResult(JSONObject api_result){
		OffersKitStatusCode result = OffersKitStatusCode.OffersKitStatusServerResponseError;
		if(api_result != null){
			try {
				JSONObject status_info = api_result.getJSONObject("status");
				result = StatusCodeFromStatusInfo(status_info);
			} catch (JSONException e) {
				result = OffersKitStatusCode.OffersKitStatusLocalLibraryError;
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Fetches server info without a token and with retry off, so a user-not-found reply is passed
	 * on as it is. The status is added first. system, resources and coupon_thumbnails are added
	 * only on code 0. A missing key stops filling the map, but onDone is still called with
	 * whatever was gathered, which may be an empty map.
	 */
	public void info(final OffersListener listener) {
		api("info", "GET", null, null, false, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					Map<String, Object> result_data = new HashMap<String, Object>();
					try {
						OffersStatus status_object = new OffersStatus(resolved.getJSONObject("status"));
						result_data.put("status", status_object);
						if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
							result_data.put("system", resolved.getJSONObject("system"));
							result_data.put("resources", resolved.getJSONObject("resources"));
							result_data.put("coupon_thumbnails", resolved.getJSONObject("coupon_thumbnails"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (listener != null) listener.onDone(result_data);
				} else {
					if (listener != null) listener.onFail(rejected);
				}
			}
		});
	}
	/**
	 * Reads an HTTP Date header. The pattern stops before the zone name, and parse(String) ignores
	 * the trailing text, so the time is read in the device's default zone and then shifted by 9 ×
	 * 60 × 60 × 1000 = 32,400,000 ms. The old timer is cancelled and a new one adds 1000 ms every
	 * second, so the clock keeps moving between replies. A header that does not parse leaves both
	 * the value and the running timer as they were.
	 */
	private void setServerDate(String httpDateStr)
	{
		SimpleDateFormat sdf_http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);

		try {
			server_date = sdf_http.parse(httpDateStr).getTime();
			// デフォルトのJSTを0.0とするための補正
			server_date += 9* 60 * 60 * 1000;
			if(timerServerDate != null) {
				timerServerDate.cancel();
			}
			timerServerDate = new Timer();
			timerServerDate.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					server_date += 1000L;
				}
			}, 1000L, 1000L);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns a new Date on each call, so callers cannot move the shared clock. It is null only
	 * while server_date is 0, which is the case before init and never after it.
	 */
	public static Date getServerDate() {
		if (server_date==0) {
			return null;
		} else {
			return new Date(server_date);
		}
	}

	/**
	 * With a stored token, answers at once, on the calling thread, with {"token": value} and no
	 * status. Without one, it authenticates through getAuthToken. That network call is
	 * synchronous, so the first call after a reset blocks its thread until the auth reply arrives,
	 * and the auth reply itself, status included, is passed on.
	 */
	protected void token(final AlwaysCallback<JSONObject, Integer> callback){
		String token = getToken();
		if(token == null){
			getAuthToken(new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
					callback.onAlways(state, resolved, rejected);
				}
			});
		}else{
			try {
				JSONObject result = new JSONObject();
				result.put("token", token);
				callback.onAlways(Promise.State.RESOLVED, result, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Chains three steps: get a token, replay the offline queue, then send the request with
	 * whatever token is stored at that moment. A rejected authentication goes straight to
	 * _callback with its state and HTTP code. A queue replay that stops on a non-200 reply rejects
	 * with that code, and the request itself is then not sent. queue runs synchronously, so the
	 * thread that reaches it waits for every queued request.
	 */
	protected void apiWithToken(final String api, final String method, final Object object, final Boolean retry, final AlwaysCallback<JSONObject, Integer> _callback) {
		token(new AlwaysCallback<JSONObject, Integer>(){
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					getInstance().queue(new OffersListener() {
						@Override
						public void onDone(Map<String, Object> result) {
							// The token is read again here instead of being taken from the token
							// step, so a token just stored by getAuthToken is used. After an auth
							// reply with a non-zero status it is null, and the request goes out
							// without the Authentication-Token header.
							api(api, method, getToken(), object, retry, _callback);
						}
						@Override
						public void onFail(Integer status) {
							_callback.onAlways(Promise.State.REJECTED, null, status);
						}
					});
				}else{
					_callback.onAlways(state, resolved, rejected);
				}
			}
		});
	}

	/**
	 * The default form allows one re-authentication and retry when the server answers
	 * user-not-found.
	 */
	protected void apiWithToken(final String api, final String method, final Object object, final AlwaysCallback<JSONObject, Integer> _callback) {
		apiWithToken(api, method, object, true, _callback);

	}

	private Bundle object2Bundle(final Object object){
		return null;
	}
	/**
	 * Builds one request. The URL is getServerURL, a slash and the api path, and the path may
	 * already carry a query string such as groups?ids=3. POST maps to 1, GET to 0, PUT to 2 and
	 * DELETE to 3, and any other method string leaves the Request's own default. A token, when
	 * present, travels in the Authentication-Token header.
	 */
	private Http.Request generateApiRequest(final String api, final String method, final String token, final Object object) {
		Http.Request request = new Http.Request();
		request.url = getServerURL() + "/" + api;
		if (method.equals("POST"))
			request.method = 1;
		else if (method.equals("GET"))
			request.method = 0;
		else if (method.equals("PUT"))
			request.method = 2;
		else if (method.equals("DELETE"))
			request.method = 3;
		if (token != null) {
			request.headers.add(new Http.Param("Authentication-Token", token));
		}
		// The JSON Accept header is sent on every request, with or without a token.
		request.headers.add(new Http.Param("Accept", "application/json"));
		// A Bundle becomes string params, each value through toString and a null value as an empty
		// string. A JSONObject becomes the raw body with a JSON content type. A null object, or
		// any other type, adds nothing to the request.
		if(object != null) {
			if (object instanceof Bundle) {
				Bundle bundle = (Bundle)object;
				for (String iter : bundle.keySet()) {
					String temp = "";
					if (bundle.get(iter) != null) temp = bundle.get(iter).toString();
					request.params.add(new Http.Param(iter, temp));
				}
			}else if(object instanceof JSONObject){
				request.headers.add(new Http.Param("Content-Type", "application/json"));
				request.body = object.toString();
			}
		}
		return request;
	}

	/**
	 * Blocking form of api, used by getAuthToken, queue and the stamp add-on fetch. The HTTP
	 * status is written to response_code[0], so callers pass a one-element array. The return is
	 * null for any non-200 reply and for a 200 body that is not JSON. Unlike api, it does not
	 * check the status code inside the body and never retries.
	 */
	protected JSONObject apiSync(final String api, final String method, final String token, final Object object, int[] response_code){
		final Http.Request request = generateApiRequest(api, method, token, object);
		final Http.Response httpResponse = httpObject.requestSync(request, Http.StringResponseHandler.getInstance());
		// Every reply that carries a Date header resets the shared server clock, whatever its HTTP
		// status.
		if (httpResponse.headers != null && httpResponse.headers.containsKey("Date")) {
			setServerDate(httpResponse.headers.get("Date").toString());
		}
		JSONObject result = null;
		response_code[0] = httpResponse.code;
		if (httpResponse.code == 200) {
			final String value = (String) httpResponse.value;
			try {
				result = new JSONObject(value);
				// The ETag header is copied into the JSON under the key ETag so callers can keep
				// it. requestCoupon stores it as stamp_etag.
				if(httpResponse.headers != null && httpResponse.headers.containsKey("ETag")) {
					result.put("ETag", httpResponse.headers.get("ETag").toString());
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Asynchronous, and the callback fires once on every path.
	 */
	protected void api(final String api, final String method, final String token, final Object object, final Boolean retry, final AlwaysCallback<JSONObject, Integer> _callback) {
		// HTTP 200 with a JSON body resolves with that body, plus the ETag when present. Every
		// other HTTP code rejects with that code, and a body is not looked at.
		final Http.Request request = generateApiRequest(api, method, token, object);
		httpObject.request(request, new Http.StringResponseHandler() {
			@Override
			public void onFinish(Http.Response httpResponse) {
				if (httpResponse.headers != null && httpResponse.headers.containsKey("Date")) {
					setServerDate(httpResponse.headers.get("Date").toString());
				}
				if (httpResponse.code == 200) {
					String value = (String) httpResponse.value;
					try {
						JSONObject result = new JSONObject(value);
						//probably incorrect authenticate
						if(result.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusUserNotFound.toInt()) {
							resetToken();
							if(retry) {
								apiWithToken(api, method, object, false, _callback);
								// The return keeps _callback from firing twice. The retried
								// request reports its own result, and a second user-not-found
								// reply is passed on instead of retried.
								return;
							}
						}
						if(httpResponse.headers != null && httpResponse.headers.containsKey("ETag")) {
							result.put("ETag", httpResponse.headers.get("ETag").toString());
						}
						_callback.onAlways(Promise.State.RESOLVED, result, null);
					} catch(JSONException e) {
						// A body that is not JSON, or has no status, is rejected with the HTTP code.
						e.printStackTrace();
						_callback.onAlways(Promise.State.REJECTED, null, httpResponse.code);
					}
				} else {
					_callback.onAlways(Promise.State.REJECTED, null, httpResponse.code);
				}
			}
		});
	}
	/**
	 * Token from the default shared preferences. It is null when none was ever stored, after
	 * resetToken, and after an auth reply whose status was not code 0.
	 */
	protected String getToken(){
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("OffersToken", null);
	}

/*
	API

	[onAlways.state]
		# Promise.State.RESOLVED
		# Promise.State.REJECTED

*/
	private void getAuthToken(final AlwaysCallback<JSONObject, Integer> _callback){
		// Authenticates synchronously with POST auth, sending the uid, the application key and,
		// when Leonis is initialized, its token as params. _callback runs on the calling thread
		// before this method returns.
		String current_uid = uid();
		Bundle params = new Bundle();
		params.putString("uid", current_uid);
		params.putString("application_key", APPLICATION_KEY);
		if(Leonis.getInstance().isInitialized()) {
			String token = Leonis.getInstance().getAuthenticationToken();
			params.putString("token", token);
		}
		int[] response_codes = new int[1];
		JSONObject response = apiSync("auth", "POST", null, params, response_codes);
		
		Promise.State result_code;
		Integer response_code = response_codes[0];
		// RESOLVED only means HTTP 200 with a JSON body. A non-zero status code still stores a
		// null token, which clears any previous one, so the next call authenticates again.
		if(response_code == 200 && response != null){
			try{
				OffersStatus status_object = new OffersStatus(response.getJSONObject("status"));
				String token = null;
				if(status_object.getCode() == OffersKitStatusCode.OffersKitStatusSuccess.toInt()){
					token = response.getString("token");
				}
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
				editor.putString("OffersToken", token);
				editor.commit();
			}catch(JSONException e){
				e.printStackTrace();
			}
			result_code = Promise.State.RESOLVED;
		} else{
			result_code = Promise.State.REJECTED;
		}
		// The HTTP code goes in the third argument on both outcomes. response is null when the
		// call was rejected.
		_callback.onAlways(result_code, response, response_code);
	}
	/**
	 * Explicit id from setUid. It takes precedence over the Leonis and OpenUDID ids and is cleared
	 * by resetToken.
	 */
	private String uid = null;
	public void setUid(String uid){
		this.uid = uid;
	}
	/**
	 * Picks the id sent to auth: the setUid value first, then the Leonis uid, then the OpenUDID
	 * padded to 16 characters. It returns null when OpenUDID is not ready. %16s pads on the left
	 * with spaces that replace turns into zeros, so abc becomes 0000000000000abc. An id of 16 or
	 * more characters keeps its length, with any inner spaces also turned into zeros.
	 */
	public String uid(){
		if(uid != null){
			return uid;
		}
		String current_uid = null;
		if(Leonis.getInstance().isInitialized()){
			current_uid = Leonis.getInstance().uid();
		}else{
			OpenUDID_manager.sync(getContext());
			if(OpenUDID_manager.isInitialized()){
				String openUDID = OpenUDID_manager.getOpenUDID();
				current_uid = String.format("%16s", openUDID).replace(' ', '0');
			}
		}
		return current_uid;
	}
	/**
	 * Reports the current token under token. With a stored token no request is made and the map
	 * holds only the token. After a fresh authentication the auth reply's status is added too. A
	 * rejected authentication passes its HTTP code to onFail.
	 */
	public void authenticationToken(final OffersListener listener) {
		token(new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					try {
						Map<String, Object> result_data = new HashMap<String, Object>();
						result_data.put("token", getToken());
						if(resolved.has("status")) {
							OffersStatus status_object = new OffersStatus(resolved.getJSONObject("status"));
							result_data.put("status", status_object);
						}

						if(listener != null) {
							listener.onDone(result_data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if(listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}

	//==============================================================================================
	// coupons
	//==============================================================================================
	final private static String[] REMOTE_ONLY_KEYS = {"group_ids","category_ids"};

	/**
	 * Used only by the recommendation sort.
	 */
	private final String convertSortColumn(String targetColumn) {
		// created_at, delivery_from, delivery_to, available_from, available_to
		// created_at, delivery_from_at, delivery_to_at, available_from_at, available_to_at
		String result = "";
		// Maps public sort names to the *_at columns used by the recommendation table. An unknown
		// name returns "", but callers only pass names already in their accept lists.
		if (targetColumn.equals("created_at")) {
			result = "created_at";
		} else if (targetColumn.equals("delivery_from")) {
			result = "delivery_from_at";
		} else if (targetColumn.equals("delivery_to")) {
			result = "delivery_to_at";
		} else if (targetColumn.equals("available_from")) {
			result = "available_from_at";
		} else if (targetColumn.equals("available_to")) {
			result = "available_to_at";
		}
		return result;
	}
	/**
	 * Turns a caller-supplied name into an SQL identifier: it is wrapped in double quotes and each
	 * inner quote is doubled, so a"b becomes "a""b" and null becomes "". localCoupons uses it for
	 * the legacy order key so the value can only name a column.
	 */
	private static String quoteIdentifier(String name) {
		if (name == null) {
			name = "";
		}
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	/**
	 * Ignores case: desc or descending in any case gives desc, and any other text gives asc, so an
	 * unknown word sorts ascending instead of failing. The argument must not be null.
	 */
	private final String convertSortDirection(String targetDirection) {
		String defaultDirection = "asc";
		String result = defaultDirection;
		if (targetDirection.toLowerCase(Locale.getDefault()).equals("desc")) {
			result = "desc";
		} else if (targetDirection.toLowerCase(Locale.getDefault()).equals("descending")) {
			result = "desc";
		}
		return result;
	}

	/**
	 * On the remote path, offset and limit go only to the local query that shapes the result. The
	 * server request carries no queries, so requestCoupons asks it for as many coupons as the
	 * count endpoint reports.
	 */
	public void couponsRange(final int offset, final int limit, boolean remote_source, OffersListener listener) {
		Bundle queries = new Bundle();

		queries.putInt("offset", offset);
		queries.putInt("limit", limit);

		if(remote_source) {
			requestCoupons(queries, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("coupons", localCoupons(null));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	public void coupons(boolean remote_source, OffersListener listener) {
		if(remote_source) {
			requestCoupons(null, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("coupons", localCoupons(null));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * The same Bundle filters both the server request and the local query. A group_ids or
	 * category_ids key in it switches the result to the server's own list.
	 */
	public void coupons(boolean remote_source, Bundle queries, OffersListener listener) {
		if(remote_source) {
			requestCoupons(queries, queries, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("coupons", localCoupons(queries));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * Sends the ids as one comma-separated category_ids value, so {3, 7} becomes 3,7. Because that
	 * key is remote-only, the listener gets the server's list, not a local one. A null array sends
	 * no filter. Offline, coupons is null instead of a stored list.
	 */
	public void categoryCoupons(int[] category_ids, OffersListener listener) {
		if(Http.isConencted(getContext())) {
			Bundle queries = new Bundle();
			{
				if (category_ids != null) {
					String[] temp = new String[category_ids.length];
					int j = 0;
					for (int i : category_ids) {
						temp[j++] = String.valueOf(i);
					}
					String category_ids_str = TextUtils.join(",", temp);
					queries.putString("category_ids", category_ids_str);
				}

			}
			requestCoupons(null, queries, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("coupons", null);
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * Works like categoryCoupons, with the ids sent as group_ids, which is also a remote-only key.
	 */
	public void coupons(final int[] shop_ids, final OffersListener listener) {
		if(Http.isConencted(getContext())) {
			Bundle queries = new Bundle();
			{
				if (shop_ids != null) {
					String[] temp = new String[shop_ids.length];
					int j = 0;
					for (int i : shop_ids) {
						temp[j++] = String.valueOf(i);
					}
					String shop_ids_str = TextUtils.join(",", temp);
					queries.putString("group_ids", shop_ids_str);
				}
			}
			requestCoupons(null, queries, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("coupons", null);
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * The comma-separated ids filter only the local result. The server request itself goes out
	 * without them.
	 */
	private void requestCouponsIds(String ids, final OffersListener listener) {
		Bundle queries = new Bundle();
		queries.putString("ids", ids);
		requestCoupons(queries, listener);
	}

	private void requestCoupons(final Bundle local_queries, final OffersListener listener) {
		requestCoupons(local_queries, null, listener);
	}
	/**
	 * Two requests in sequence: coupons/count sizes the page, then coupons fetches it.
	 * remote_queries shapes the server request and local_queries the locally read answer. Offline,
	 * the local query is answered at once with a null status.
	 */
	private void requestCoupons(final Bundle local_queries, final Bundle remote_queries, final OffersListener listener){
		if(Http.isConencted(getContext())) {
			// Both requests go through apiWithToken, so the offline queue is replayed before each
			// of them.
			getInstance().requestCouponsCount(null, new OffersListener() {
				@Override
				public void onDone(Map<String, Object> response) {
					Bundle queries;
					if (remote_queries == null) {
						queries = new Bundle();
					} else {
						// The clone keeps the limit added below out of the caller's Bundle.
						queries = (Bundle) remote_queries.clone();
					}

					// Without an explicit limit, the count decides it: a count of 25 asks for 25
					// coupons. A count reply whose status is not code 0 gives limit 0.
					if (!queries.containsKey("limit")) {
						OffersStatus status_object = (OffersStatus) response.get("status");
						int countVal = 0;
						if (status_object.getCode() == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
							countVal = (Integer) response.get("count");
						}
						queries.putInt("limit", countVal);
					}

					apiWithToken("coupons", "GET", queries, new AlwaysCallback<JSONObject, Integer>() {
						@Override
						public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
							if (state == Promise.State.RESOLVED) {
								List<OffersCoupon> result_coupons = null;
								// With list-screen search parameters, the remote coupons are returned instead of the local ones
								boolean remote_only = false;
								// Any remote-only key makes the result the list parsed from this
								// reply instead of a local query, and local_queries are then
								// ignored.
								if(remote_queries != null){
									for(String key: REMOTE_ONLY_KEYS){
										if(remote_queries.containsKey(key)){
											remote_only = true;
											result_coupons = new ArrayList<OffersCoupon>();
											break;
										}
									}
								}
								// Coupons whose available_to lies before the server clock are
								// deleted first. The comparison is textual, so it follows time
								// order as long as the column holds the same 14-digit form.
								if (getServerDate() != null) {
									dbHelper.delete(OffersCoupon.class, "(available_to is not null AND available_to < ?)", new String[]{simpleDateFormat.format(getServerDate())});
								}
								OffersStatus status_object = null;
								try {
									status_object = new OffersStatus(resolved.getJSONObject("status"));
									if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
										JSONArray jsonArr = resolved.getJSONArray("coupons");
										for (int i = 0; i < jsonArr.length(); i++) {
											JSONObject jsonObject = jsonArr.getJSONObject(i);
											OffersCoupon coupon = dbHelper.getId(OffersCoupon.class, jsonObject.getInt("id"));
											OffersCoupon _coupon = new OffersCoupon(jsonObject);
											if (result_coupons != null) {
												result_coupons.add(_coupon);
											}
											// A coupon is written when it is missing locally or
											// when the stored updated_at sorts before the received
											// one as text. An equal updated_at still causes a
											// write if the quantity changed.
											if (coupon == null || coupon.getUpdatedAt().compareTo(jsonObject.getString("updated_at")) < 0) {
												ContentValues values = _coupon.createContentValues();
												dbHelper.upsert(OffersCoupon.class, "id == ?", new String[]{String.valueOf(jsonObject.getInt("id"))}, values);
											} else {
												//使い切った場合は更新する
												if (coupon.getQuantity() != _coupon.getQuantity()) {
													ContentValues values = _coupon.createContentValues();
													dbHelper.upsert(OffersCoupon.class, "id == ?", new String[]{String.valueOf(jsonObject.getInt("id"))}, values);
												}
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								//ローカルクーポン取得
								if(!remote_only){
									// The local read runs after the deletes and upserts, so it
									// includes the coupons just received and excludes the expired
									// ones.
									result_coupons = localCoupons(local_queries);
								}
								Map<String, Object> result_data = new HashMap<String, Object>();
								result_data.put("coupons", result_coupons);
								result_data.put("status", status_object);
								if (listener != null) {
									listener.onDone(result_data);
								}
							} else {
								if (listener != null) {
									listener.onFail(rejected);
								}
							}
						}
					});
				}
				@Override
				public void onFail(Integer status) {
					if (listener != null) {
						listener.onFail(status);
					}
				}
			});
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("coupons", localCoupons(local_queries));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * Turns a query Bundle into a select on the coupon table. The keys read are not_used_only,
	 * ids, offset, limit, updated_at_from, order, sort_target and sort_direction, and other keys
	 * are ignored. Filter values are bound as arguments. The limit numbers and the sort column go
	 * into the SQL text only after being read as integers or checked against a fixed list.
	 */
	private List<OffersCoupon> localCoupons(Bundle queries) {
		// BEGIN
		String whereClause = "";
		List<String> whereArgs = new ArrayList<String>();
		String orderByClause = "";
		String limitClause = "";
		String[] acceptTargets = {"available_from", "available_to", "delivery_from", "delivery_to"};
		String defaultOrderBy = "available_from ASC";

		if(queries != null) {
			// queries start
			if (queries.containsKey("not_used_only")) {
				// Used flags are stored as Booleans, which SQLite keeps as 1/0.
				whereClause += "used == ?";
				if (queries.getBoolean("not_used_only") == true) {
					whereArgs.add("0");
				} else {
					whereArgs.add("1");
				}
			}
			if(queries.containsKey("ids")){
				if(!whereClause.equals("")) whereClause += " AND ";
				// each id is bound as an argument instead of being concatenated into the SQL
				String ids = queries.getString("ids");
				String placeholders = "";
				if(ids != null) {
					for (String id : ids.split(",")) {
						placeholders += placeholders.equals("") ? "?" : ",?";
						whereArgs.add(id.trim());
					}
				}
				whereClause += "id in (" + placeholders + ")";
			}
			// With both keys, offset 20 and limit 10 produce the clause 20,10, which SQLite reads
			// as skip 20 and return 10. A null from Tools.getIntWithObject leaves that number out.
			if(queries.containsKey("offset")) {
				Integer tmpOffset = Tools.getIntWithObject(queries.get("offset"));
				if(tmpOffset != null) {
					limitClause += tmpOffset;
				}
			}
			if(queries.containsKey("limit")) {
				if(!TextUtils.isEmpty(limitClause)) {
					limitClause += ",";
				}
				Integer tmpLimit = Tools.getIntWithObject(queries.get("limit"));
				if(tmpLimit != null) {
					limitClause += tmpLimit;
				}
			}
			if (queries.containsKey("updated_at_from")) {
				whereClause += whereClause.equals("") ? "" : " AND ";
				// The comparison is strict, so only rows updated after the given text are
				// returned.
				whereClause += "updated_at > ?";
				whereArgs.add(queries.getString("updated_at_from"));
			}

			// 旧方式
			if (queries.containsKey("order")) {
				orderByClause += orderByClause.equals("") ? "" : " , ";
				// The legacy key always sorts ascending, and its quoted value can only be read as
				// a column name.
				orderByClause += quoteIdentifier(queries.getString("order")) + " ASC";
			}
			// 新方式(sort_target && sort_direction)
			if(queries.containsKey("sort_target") && Arrays.asList(acceptTargets).contains(queries.getString("sort_target"))) {
				orderByClause += orderByClause.equals("") ? "" : " , ";
				orderByClause += queries.getString("sort_target");
				if (queries.getString("sort_direction") != null) {
					orderByClause += " " + convertSortDirection(queries.getString("sort_direction"));
				}
			}
			// queries end

		}
		// With no ordering requested, coupons come back by available_from, ascending.
		if (orderByClause.equals("")) orderByClause = defaultOrderBy;

		return dbHelper.select(OffersCoupon.class, whereClause, whereArgs.toArray(new String[0]), orderByClause, limitClause);
	}

	/**
	 * Claims coupons by campaign code in up to three chained requests. Step 1 fetches the coupons
	 * for the joined codes ({A, B} becomes A,B) and caches new or newer ones. On code 0 their
	 * transaction ids are posted back, and the coupons are returned only if that post also reports
	 * code 0. On any other step 1 status, pending transactions are fetched and posted instead, and
	 * the listener gets the local coupons for their coupon ids, or only step 1's status when that
	 * lookup fails. campaign_codes must not be null.
	 */
	public void campaignCoupons(final String[] campaign_codes, final OffersListener listener) {
		StringBuilder temp = new StringBuilder();
		for (int i = 0; i < campaign_codes.length; i++) {
			temp.append(campaign_codes[i]);
			if (i != campaign_codes.length - 1) {
				temp.append(",");
			}
		}
		final String campaign_code = temp.toString();
		//REQUEST STEP1
		Bundle bundle = new Bundle();
		bundle.putString("campaign_code", campaign_code);

		apiWithToken("coupons", "GET", bundle, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					OffersStatus status_object = null;
					List<OffersCoupon> list = new ArrayList<OffersCoupon>();
					try {
						status_object = new OffersStatus(resolved.getJSONObject("status"));
						if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
							JSONArray jsonArr = resolved.getJSONArray("coupons");
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject jsonObject = jsonArr.getJSONObject(i);
								// The list receives the stored coupon when it is current and the
								// newly parsed one otherwise, so it holds the freshest copy
								// without reading the table again.
								OffersCoupon coupon = dbHelper.getId(OffersCoupon.class, jsonObject.getInt("id"));
								if (coupon == null || coupon.getUpdatedAt().compareTo(jsonObject.getString("updated_at")) < 0) {
									coupon = new OffersCoupon(jsonObject);
									ContentValues values = coupon.createContentValues();
									dbHelper.upsert(OffersCoupon.class, "id == ?", new String[]{String.valueOf(jsonObject.getInt("id"))}, values);
								}
								list.add(coupon);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					final OffersStatus result_status = status_object;
					//REQUEST STEP2-1
					if (status_object.getCode() == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
						// Joins each coupon's campaign coupon transaction id with commas, for
						// example 11,12.
						String ids = "";
						for (OffersCoupon coupon : list) {
							if (!ids.equals("")) ids += ",";
							ids += coupon.getCampaignCouponTransactionId();
						}
						getInstance().requestCampaignCouponTransactionIds(ids, new OffersListener() {
							@Override
							public void onDone(Map<String, Object> response) {
								OffersStatus status_object = (OffersStatus) response.get("status");

								Map<String, Object> result_data = new HashMap<String, Object>();
								result_data.put("status", status_object);
								if (status_object.getCode() == OffersKitStatusCode.OffersKitStatusSuccess.toInt())
									result_data.put("coupons", list);
								if (listener != null) {
									listener.onDone(result_data);
								}
							}

							@Override
							public void onFail(Integer status) {
								if (listener != null) {
									listener.onFail(status);
								}
							}
						});
					} else {
						//REQUEST STEP2-2
						getInstance().requestCampaignCouponTransactions(new OffersListener() {
							@Override
							public void onDone(Map<String, Object> response) {
								OffersStatus status_object = (OffersStatus) response.get("status");
								if (status_object.getCode() == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
									// coupon_ids was added to this map by
									// requestCampaignCouponTransactions after its post went
									// through.
									List<Integer> coupon_ids = LCast.list(response.get("coupon_ids"), Integer.class);
									String ids = "";
									for (Integer id : coupon_ids) {
										if (!ids.equals("")) ids += ",";
										ids += id;
									}
									getInstance().requestCouponsIds(ids, new OffersListener() {
										@Override
										public void onDone(Map<String, Object> response) {
											if (listener != null) {
												listener.onDone(response);
											}
										}

										@Override
										public void onFail(Integer status) {
											if (listener != null) {
												listener.onFail(status);
											}
										}
									});
								} else {
									Map<String, Object> result_data = new HashMap<String, Object>();
									result_data.put("status", result_status);
									if (listener != null) {
										listener.onDone(result_data);
									}
								}
							}

							@Override
							public void onFail(Integer status) {
								if (listener != null) {
									listener.onFail(status);
								}
							}
						});
					}
				} else {
					if (listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}

	/**
	 * Counts every stored coupon by reading the full list, while unreadCouponsCount counts in SQL.
	 */
	public int couponsCount() {
		return localCoupons(null).size();
	}

	/**
	 * Coupons are counted with read != 1, while recommendations use unread = 1, because the two
	 * tables store the flag with opposite meanings. In SQLite a NULL value matches neither
	 * comparison, so such rows are not counted.
	 */
	public int unreadCouponsCount() {
		return dbHelper.count(OffersCoupon.class, "read != 1", null);
	}

	/**
	 * count is added only when the status is code 0, and requestCoupons turns a missing count into
	 * limit 0.
	 */
	private void requestCouponsCount(final Bundle queries, final OffersListener listener) {
		apiWithToken("coupons/count", "GET", queries, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					try {
						OffersStatus status_object = new OffersStatus(resolved.getJSONObject("status"));
						Map<String, Object> result_data = new HashMap<String, Object>();
						if (status_object.getCode() == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
							JSONObject coupons = resolved.getJSONObject("coupons");
							result_data.put("count", coupons.getInt("count"));
						}
						result_data.put("status", status_object);

						if (listener != null) listener.onDone(result_data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}

	/**
	 * The remote path first refreshes the stored coupon. Both paths then return the database row
	 * under coupon.
	 */
	public void coupon(int coupon_id, boolean remote_source, OffersListener listener) {
		if(remote_source) {
			requestCoupon(coupon_id, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("coupon", localCoupon(coupon_id));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}
	/**
	 * Fetches one coupon. For a stamp coupon it also fetches the stamp add-on and merges the
	 * content id, ETag, stamp groups and stamp history into the coupon JSON. It then loads every
	 * stamp image into the image cache before anything is stored, so a stored stamp coupon has its
	 * images cached. An image that cannot be loaded ends with onFail(0) and no write. What reaches
	 * onDone is the row read back from the database.
	 */
	private void requestCoupon(final int coupon_id, final OffersListener listener){
		if(Http.isConencted(getContext())) {
			apiWithToken("coupons/" + coupon_id, "GET", null, new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
					if (state == Promise.State.RESOLVED) {
						try {
							Map<String, Object> result_data = new HashMap<String, Object>();
							if (resolved.has("coupon") && !resolved.isNull("coupon")) {
								JSONObject coupon = resolved.getJSONObject("coupon");
								// Only coupons whose coupon_type equals this literal take the
								// add-on path. Any other coupon is stored from the coupon reply
								// alone.
								if (coupon.getString("coupon_type").equals("スタンプ")) {
									int[] response_codes = new int[1];
									// apiSync blocks the thread running this callback until the
									// add-on reply arrives.
									JSONObject temp = apiSync("coupons/" + coupon_id + "/addons/stamp", "GET", getToken(), null, response_codes);
									Integer response_code = response_codes[0];
									if (response_code == 200 && temp != null) {
										if (temp.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
											if (temp.has("ETag")) {
												// JSONObject.put with a null value removes the key.
												// A null ETag therefore leaves no stamp_etag, and
												// the ETag comparison below is skipped.
												coupon.put("stamp_etag", temp.isNull("ETag")?null:temp.getString("ETag"));
											}
											coupon.put("content_id", temp.getJSONObject("content").getInt("id"));
											JSONArray stamp_groups = temp.getJSONArray("stamp_groups");
											if (stamp_groups != null) {
												for (int i = 0; i < stamp_groups.length(); i++) {
													JSONObject stamp_group = stamp_groups.getJSONObject(i);
													JSONArray stamps = stamp_group.getJSONArray("stamps");
													for (int j = 0; j < stamps.length(); j++) {
														JSONObject stamp = stamps.getJSONObject(j);
														JSONObject image = stamp.getJSONObject("image");
														String url = image.getJSONObject("original").getString("url");
														// A null from getSyncBitmap counts as a failed
														// download and ends the call before anything is
														// stored.
														Bitmap stamp_image = cacheImage.getSyncBitmap(url);
														if (stamp_image == null) {
															if (listener != null) {
																listener.onFail(0);
															}
															return;
														}
													}
												}
											}
											coupon.put("stamp_groups", stamp_groups);
											if (temp.has("stamp_history") && !temp.isNull("stamp_history")) {
												JSONObject stamp_history = temp.getJSONObject("stamp_history");
												String url = stamp_history.getJSONObject("image").getJSONObject("original").getString("url");
												Bitmap stamp_history_image = cacheImage.getSyncBitmap(url);
												if (stamp_history_image == null) {
													if (listener != null) {
														listener.onFail(0);
													}
													return;
												}
												coupon.put("stamp_history", temp.getJSONObject("stamp_history"));
											} else {
												// Putting null removes the key, so the stored coupon
												// then carries no stamp history at all.
												coupon.put("stamp_history", null);
											}
										} else {
											result_data.put("status", new OffersStatus(temp.getJSONObject("status")));
										}
									} else {
										if (listener != null) {
											listener.onFail(response_codes[0]);
											return;
										}
									}
								}
								// The coupon is rewritten when it is missing, older, without
								// detail, without a stored stamp ETag, or with a different ETag.
								// For example, a stored ETag x and a received y force a write even
								// when updated_at is equal.
								OffersCoupon _coupon = dbHelper.getId(OffersCoupon.class, coupon.getInt("id"));
								if (_coupon == null || _coupon.getUpdatedAt().compareTo(coupon.getString("updated_at")) < 0 ||
										!_coupon.hasDetail() || _coupon.getStampEtag() == null ||
										(coupon.has("stamp_etag") && !coupon.getString("stamp_etag").equals(_coupon.getStampEtag()))) {
									_coupon = new OffersCoupon(coupon);
									ContentValues values = _coupon.createContentValues();
									dbHelper.upsert(OffersCoupon.class, "id == ?", new String[]{String.valueOf(_coupon.getId())}, values);
								}
							}
							result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));
							result_data.put("coupon", localCoupon(coupon_id));
							if (listener != null) {
								listener.onDone(result_data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						if (listener != null) {
							listener.onFail(rejected);
						}
					}
				}
			});
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("coupon", localCoupon(coupon_id));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}
	/**
	 * Null when no coupon with this id is stored.
	 */
	protected OffersCoupon localCoupon(int coupon_id) {
		return dbHelper.getId(OffersCoupon.class, coupon_id);
	}

	/**
	 * Builds a coupon and its template from the preview reply for display only, and nothing is
	 * stored. The token is placed in the path as given.
	 */
	public void previewCoupon(String token, final OffersListener listener) {
		apiWithToken("coupons/preview/" + token, "GET", null, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					try {
						OffersCoupon coupon_object = null;
						Map<String, Object> result_data = new HashMap<String, Object>();
						if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
							JSONObject coupon = resolved.getJSONObject("coupon");
							coupon_object = new OffersCoupon(coupon);
							coupon_object.couponTemplate = new OffersTemplate(resolved.getJSONObject("coupon_template"));
							result_data.put("coupon", coupon_object);
						}
						result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

						if(listener != null) {
							listener.onDone(result_data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}

	//==============================================================================================
	// location
	//==============================================================================================
	public void startLocation(){
		// Registers the shared listener with every enabled provider, at zero minimum time and
		// distance, so each fix replaces LocationMap. Without an explicit Looper,
		// requestLocationUpdates needs a calling thread that has one, such as the main thread, and
		// the app must hold location permission.
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			if(locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			}
		}
	}

	/**
	 * Static, so it removes the shared listener from every provider and clears the last fix for
	 * all instances.
	 */
	public static void stopLocation() {
		locationManager.removeUpdates(locationListener);
		LocationMap = null;
	}

	//==============================================================================================
	// campaign
	//==============================================================================================
	private void requestCampaignCouponTransactionIds(String ids, final OffersListener listener){
		// Posts the comma-separated transaction ids and reports only the reply's status.
		Bundle bundle = new Bundle();
		bundle.putString("ids", ids);

		apiWithToken("campaign_coupon_transactions/", "POST", bundle, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					try {
						Map<String, Object> result_data = new HashMap<String, Object>();
						result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

						if(listener != null) {
							listener.onDone(result_data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}

	private void requestCampaignCouponTransactions(final OffersListener listener){
		// Gets pending campaign coupon transactions and collects their ids and coupon ids, keeping
		// the same order. It then posts the ids back and adds coupon_ids to the post's result map.
		// With no transactions, or a non-zero status, no post is made and only the get's status is
		// reported.
		apiWithToken("campaign_coupon_transactions/", "GET", null, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					try {
						String ids = "";
						final List<Integer> coupon_ids = new ArrayList<Integer>();
						if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
							JSONArray campaign_coupon_transactions = resolved.getJSONArray("campaign_coupon_transactions");
							for (int i = 0; i < campaign_coupon_transactions.length(); i++) {
								JSONObject campaign_coupon_transaction = campaign_coupon_transactions.getJSONObject(i);
								if (!ids.equals("")) ids += ",";
								ids += campaign_coupon_transaction.getInt("id");
								coupon_ids.add(campaign_coupon_transaction.getInt("coupon_id"));
							}
						}
						if (!ids.equals("")) {
							requestCampaignCouponTransactionIds(ids, new OffersListener() {
								@Override
								public void onDone(Map<String, Object> response) {
									response.put("coupon_ids", coupon_ids);
									if (listener != null) {
										listener.onDone(response);
									}
								}

								@Override
								public void onFail(Integer status) {
									if (listener != null) {
										listener.onFail(status);
									}
								}
							});
						} else {
							Map<String, Object> result_data = new HashMap<String, Object>();
							result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));
							if (listener != null) {
								listener.onDone(result_data);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}

	//==============================================================================================
	// category
	//==============================================================================================
	public void categories(boolean remote_source, OffersListener listener) {
		// The remote path refreshes all categories. The local path returns the stored ones with a
		// null status.
		if(remote_source) {
			requestCategories(null, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("categories", localCategories());
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}
	/**
	 * Caches each category that is missing or older, then returns the whole category table.
	 * categories is present only on code 0, and the status whenever it parses.
	 */
	private void requestCategories(Bundle queries, final OffersListener listener){
		if(Http.isConencted(getContext())) {
			apiWithToken("categories", "GET", queries, new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
					if (state == Promise.State.RESOLVED) {
						try {
							Map<String, Object> result_data = new HashMap<String, Object>();
							if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
								JSONArray categories = resolved.getJSONArray("categories");
								for (int i = 0; i < categories.length(); i++) {
									JSONObject jsonObject = categories.getJSONObject(i);
									OffersCategory category = dbHelper.getId(OffersCategory.class, jsonObject.getInt("id"));
									if (category == null || category.getUpdatedAt().compareTo(jsonObject.getString("updated_at")) < 0) {
										category = new OffersCategory(jsonObject);
										ContentValues values = category.createContentValues();
										dbHelper.upsert(OffersCategory.class, "id == ?", new String[]{String.valueOf(category.getId())}, values);
									}
								}
								result_data.put("categories", localCategories());
							}
							result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

							if(listener != null) {
								listener.onDone(result_data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						if (listener != null) {
							listener.onFail(rejected);
						}
					}
				}
			});
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("categories", localCategories());
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}
	private List<OffersCategory> localCategories() {
		return dbHelper.select(OffersCategory.class, null, null);
	}

	public void category(int category_id, boolean remote_source, OffersListener listener) {
		if(remote_source) {
			requestCategory(category_id, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("category", localCategory(category_id));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * The id travels as the ids param, which the Bundle conversion turns into text such as 5. The
	 * reply is cached like in requestCategories, and the listener gets the stored row for the id,
	 * which is null when it was neither returned nor stored before.
	 */
	private void requestCategory(int category_id, final OffersListener listener){
		Bundle bundle = new Bundle();
		bundle.putInt("ids", category_id);

		if(Http.isConencted(getContext())) {
			apiWithToken("categories", "GET", bundle, new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
					if (state == Promise.State.RESOLVED) {
						try {
							Map<String, Object> result_data = new HashMap<String, Object>();
							if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
								JSONArray categories = resolved.getJSONArray("categories");
								for (int i = 0; i < categories.length(); i++) {
									JSONObject jsonObject = categories.getJSONObject(i);
									OffersCategory category = dbHelper.getId(OffersCategory.class, jsonObject.getInt("id"));
									if (category == null || category.getUpdatedAt().compareTo(jsonObject.getString("updated_at")) < 0) {
										category = new OffersCategory(jsonObject);
										ContentValues values = category.createContentValues();
										dbHelper.upsert(OffersCategory.class, "id == ?", new String[]{String.valueOf(category.getId())}, values);
									}
								}
								result_data.put("category", localCategory(category_id));
							}
							result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

							if(listener != null) {
								listener.onDone(result_data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						if (listener != null) {
							listener.onFail(rejected);
						}
					}
				}
			});
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("category", localCategory(category_id));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}
	private OffersCategory localCategory(int category_id) {
		return dbHelper.getId(OffersCategory.class, category_id);
	}

	//==============================================================================================
	// blocking
	//==============================================================================================
	public void block(final OffersListener listener) {
		// Reads the blocking settings. OffersBlocking is built from the whole reply and added only
		// on code 0.
		apiWithToken("blocking", "GET", null, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					try {
						OffersBlocking blocking_object = null;
						Map<String, Object> result_data = new HashMap<String, Object>();
						if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
							blocking_object = new OffersBlocking(resolved);
							result_data.put("blocking", blocking_object);
						}
						result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

						if(listener != null) {
							listener.onDone(result_data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}
	/**
	 * Sends the blocked categories as one string. news and push_notify are sent inverted: an
	 * enabled feature sends 0 and a disabled one sends 1, matching the blocking sense of this
	 * endpoint.
	 */
	public void saveBlocking(OffersBlocking blocking, final OffersListener listener) {
		Bundle bundle = new Bundle();
		bundle.putString("block_categories", blocking.getStringCategories());
		bundle.putString("news", blocking.isNewsEnabled() ? "0" : "1");
		bundle.putString("push_notify", blocking.isPushEnabled() ? "0" : "1");

		apiWithToken("blocking", "POST", bundle, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					try {
						Map<String, Object> result_data = new HashMap<String, Object>();
						result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

						if(listener != null) {
							listener.onDone(result_data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}

	//==============================================================================================
	// templates
	//==============================================================================================
	protected void requestTemplates(final OffersListener listener) {
		// Caches each template that is missing or older and returns the whole template table under
		// templates on code 0.
		if(Http.isConencted(getContext())) {
			apiWithToken("coupon_templates", "GET", null, new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
					List<OffersTemplate> list = new ArrayList<OffersTemplate>();
					if (state == Promise.State.RESOLVED) {
						try {
							Map<String, Object> result_data = new HashMap<String, Object>();
							if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
								JSONArray coupon_templates = resolved.getJSONArray("coupon_templates");
								for (int i = 0; i < coupon_templates.length(); i++) {
									JSONObject jsonObject = coupon_templates.getJSONObject(i);
									OffersTemplate template = dbHelper.getId(OffersTemplate.class, jsonObject.getInt("id"));
									if (template == null || template.getUpdatedAt().compareTo(jsonObject.getString("updated_at")) < 0) {
										template = new OffersTemplate(jsonObject);
										ContentValues values = template.createContentValues();
										dbHelper.upsert(OffersTemplate.class, "id == ?", new String[]{String.valueOf(jsonObject.getInt("id"))}, values);
									}
									list.add(template);
								}
								result_data.put("templates", localTemplate());
							}
							result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

							if(listener != null) {
								listener.onDone(result_data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						if (listener != null) {
							listener.onFail(rejected);
						}
					}
				}
			});
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("templates", localTemplate());
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	private List<OffersTemplate> localTemplate(){
		return dbHelper.select(OffersTemplate.class, null, null);
	}

	/**
	 * Refreshes one template, also rewriting a stored copy that lacks detail, and returns the
	 * object itself without reading the table again. The offline answer has no status key at all,
	 * unlike the other offline answers, which add a null status.
	 */
	protected void requestTemplate(final int coupon_template_id, final OffersListener listener) {
		if(Http.isConencted(getContext())) {
			apiWithToken("coupon_templates/" + coupon_template_id, "GET", null, new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
					if (state == Promise.State.RESOLVED) {
						try {
							OffersTemplate coupon_template = null;
							Map<String, Object> result_data = new HashMap<String, Object>();
							if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
								JSONObject temp = resolved.getJSONObject("coupon_template");
								coupon_template = dbHelper.getId(OffersTemplate.class, temp.getInt("id"));
								if (coupon_template == null || coupon_template.getUpdatedAt().compareTo(temp.getString("updated_at")) < 0 || !coupon_template.hasDetail()) {
									coupon_template = new OffersTemplate(temp);
									ContentValues values = coupon_template.createContentValues();
									dbHelper.upsert(OffersTemplate.class, "id == ?", new String[]{String.valueOf(coupon_template.getId())}, values);
								}
								result_data.put("template", coupon_template);
							}
							result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

							if(listener != null) {
								listener.onDone(result_data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						if (listener != null) {
							listener.onFail(rejected);
						}
					}
				}
			});
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("template", localTemplate(coupon_template_id));
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	private OffersTemplate localTemplate(int coupon_template_id){
		return dbHelper.getId(OffersTemplate.class, coupon_template_id);
	}

	//==============================================================================================
	// groups
	//==============================================================================================
	public void groups(boolean remote_source, OffersListener listener) {
		if(remote_source) {
			requestGroups(null, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("groups", localGroups(null));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * The same Bundle goes to the server and to localGroups, which reads only ids, so the result
	 * is every stored group matching that list.
	 */
	protected void requestGroups(Bundle queries, final OffersListener listener) {
		if(Http.isConencted(getContext())) {
			apiWithToken("groups", "GET", queries, new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
					if (state == Promise.State.RESOLVED) {
						try {
							Map<String, Object> result_data = new HashMap<String, Object>();
							if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
								// Each received group is written when missing or older by
								// updated_at text order.
								for (int i = 0; i < resolved.getJSONArray("groups").length(); i++) {
									JSONObject group = resolved.getJSONArray("groups").getJSONObject(i);
									OffersGroup group_object = dbHelper.getId(OffersGroup.class, group.getInt("id"));

									if (group_object == null || group_object.getUpdatedAt().compareTo(group.getString("updated_at")) < 0) {
										group_object = new OffersGroup(group);
										ContentValues values = group_object.createContentValues();
										dbHelper.upsert(OffersGroup.class, "id == ?", new String[]{String.valueOf(group_object.getId())}, values);
									}
								}
								result_data.put("groups", localGroups(queries));
							}
							result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

							if(listener != null) {
								listener.onDone(result_data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						if (listener != null) {
							listener.onFail(rejected);
						}
					}
				}
			});
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("groups", localGroups(queries));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * Builds id in (?,?) with one bound argument per comma-separated id, trimmed, so "3, 7" gives
	 * the two arguments 3 and 7. Without ids the where clause is empty and every group is
	 * returned. An empty ids string still binds a single empty argument.
	 */
	protected List<OffersGroup> localGroups(Bundle queries){
		String whereClause = "";
		List<String> whereArgs = new ArrayList<String>();

		if(queries != null){
			if(queries.containsKey("ids")) {
				// each id is bound as an argument instead of being concatenated into the SQL
				String ids = queries.getString("ids");
				String placeholders = "";
				if(ids != null) {
					for (String id : ids.split(",")) {
						placeholders += placeholders.equals("") ? "?" : ",?";
						whereArgs.add(id.trim());
					}
				}
				whereClause += "id in (" + placeholders + ")";
			}
		}

		return dbHelper.select(OffersGroup.class, whereClause, whereArgs.toArray(new String[0]));
	}

	public void group(int group_id, boolean remote_source, OffersListener listener) {
		if(remote_source) {
			requestGroup(group_id, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("group", localGroup(group_id));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * The id travels in the path as groups?ids=N, with no separate params. Only the first returned
	 * group is cached. The listener gets the stored row for group_id, which is null if the server
	 * sent nothing and none was stored before.
	 */
	protected void requestGroup(final int group_id, final OffersListener listener) {
		if(Http.isConencted(getContext())) {
			apiWithToken("groups?ids=" + group_id, "GET", null, new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
					if (state == Promise.State.RESOLVED) {

						try {
							OffersGroup group_object = null;
							Map<String, Object> result_data = new HashMap<String, Object>();
							if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
								if (resolved.getJSONArray("groups").length() > 0) {
									JSONObject group = resolved.getJSONArray("groups").getJSONObject(0);
									group_object = dbHelper.getId(OffersGroup.class, group.getInt("id"));

									if (group_object == null || group_object.getUpdatedAt().compareTo(group.getString("updated_at")) < 0) {
										group_object = new OffersGroup(group);
										ContentValues values = group_object.createContentValues();
										dbHelper.upsert(OffersGroup.class, "id == ?", new String[]{String.valueOf(group_object.getId())}, values);
									}
								}

								result_data.put("group", localGroup(group_id));
							}
							result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

							if(listener != null) {
								listener.onDone(result_data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						if (listener != null) {
							listener.onFail(rejected);
						}
					}
				}
			});
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("group", localGroup(group_id));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	private OffersGroup localGroup(int group_id){
		return dbHelper.getId(OffersGroup.class, group_id);
	}


	//==============================================================================================
	// offers
	//==============================================================================================
	public void offers(boolean remote_source, OffersListener listener) {
		if(remote_source) {
			requestOffers(null, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("offers", localOffers());
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * Deletes expired coupons and recommendations, then caches each received offer row, keyed by
	 * id and offer_type, together with its coupon or recommendation in that type's own table. The
	 * answer is localOffers, so offers whose coupon or recommendation has just expired drop out.
	 */
	private void requestOffers(Bundle queries, final OffersListener listener) {
		if(Http.isConencted(getContext())) {
			apiWithToken("offers", "GET", queries, new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
					if (state == Promise.State.RESOLVED) {
						if (getServerDate() != null) {
							dbHelper.delete(OffersCoupon.class, "(available_to is not null AND available_to < ?)", new String[]{simpleDateFormat.format(getServerDate())});
						}
						if (getServerDate() != null) {
							dbHelper.delete(OffersRecommendation.class, "delivery_to_at is not null AND delivery_to_at < ?", new String[]{simpleDateFormat.format(getServerDate())});
						}

						Map<String, Object> result_data = new HashMap<String, Object>();
						OffersStatus status_object = null;
						try {
							status_object = new OffersStatus(resolved.getJSONObject("status"));
							if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
								JSONArray jsonOffers = resolved.getJSONArray("offers");
								for (int i = 0; i < jsonOffers.length(); i++) {
									JSONObject jsonObject = jsonOffers.getJSONObject(i);
									String offer_type = jsonObject.getString("offer_type");

									// Offers are identified by id together with offer_type, so a
									// coupon and a recommendation may share an id.
									List<OffersOffer> offer_query = dbHelper.select(OffersOffer.class, "id = ? AND offer_type = ?", new String[]{String.valueOf(jsonObject.getInt("id")), jsonObject.getString("offer_type")});

									OffersOffer o = null;
									if (offer_query.size() > 0) o = offer_query.get(0);

									if (o == null || o.getUpdatedAt().compareTo(jsonObject.getString("updated_at")) < 0) {
										o = new OffersOffer(jsonObject);
										ContentValues values = o.createContentValues();
										dbHelper.upsert(OffersOffer.class, "id == ? and offer_type == ?", new String[]{String.valueOf(o.getId()), o.getOfferType()}, values);
									}
									// The same JSON item is parsed again as a coupon or
									// recommendation, so an offer item must carry that type's
									// fields as well.
									if (offer_type.equals("coupon")) {
										OffersCoupon coupon_object = dbHelper.getId(OffersCoupon.class, jsonObject.getInt("id"));
										if (coupon_object == null || coupon_object.getUpdatedAt().compareTo(jsonObject.getString("updated_at")) < 0) {
											coupon_object = new OffersCoupon(jsonObject);
											ContentValues values = coupon_object.createContentValues();
											dbHelper.upsert(OffersCoupon.class, "id == ?", new String[]{String.valueOf(jsonObject.getInt("id"))}, values);
										}
										o.setObject(coupon_object);
									} else if (offer_type.equals("recommendation")) {
										OffersRecommendation recommendation_object = dbHelper.getId(OffersRecommendation.class, jsonObject.getInt("id"));
										if (recommendation_object == null || recommendation_object.getUpdatedAt().compareTo(jsonObject.getString("updated_at")) < 0) {
											recommendation_object = new OffersRecommendation(jsonObject);
											ContentValues values = recommendation_object.createContentValues();
											dbHelper.upsert(OffersRecommendation.class, "id == ?", new String[]{String.valueOf(jsonObject.getInt("id"))}, values);
										}
										o.setObject(recommendation_object);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						//ローカルオファー取得
						result_data.put("offers", localOffers());
						result_data.put("status", status_object);

						if (listener != null) {
							listener.onDone(result_data);
						}
					} else {
						if (listener != null) {
							listener.onFail(rejected);
						}
					}
				}
			});
		} else {
			//ローカルオファー取得
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("offers", localOffers());
			result_data.put("status", null);

			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * Reads every offer row and attaches its coupon or recommendation by id. A row whose target is
	 * gone, or whose type is neither coupon nor recommendation, is deleted from the table and left
	 * out, so each read also prunes the offer table.
	 */
	private List<OffersOffer> localOffers() {
		String whereClause = "";
		List<String> whereArgs = new ArrayList<String>();
		String orderByClause = "";
		String limitClause = "";
		List<OffersOffer> offers_query = dbHelper.select(OffersOffer.class, whereClause, whereArgs.toArray(new String[0]), orderByClause, limitClause);

		List<OffersOffer> offers = new ArrayList<OffersOffer>();

		for (int i = 0; i < offers_query.size(); i++) {
			OffersOffer o = offers_query.get(i);
			Object object = null;
			if (o.getOfferType().equals("coupon")) {
				object = dbHelper.getId(OffersCoupon.class, o.getId());
			} else if (o.getOfferType().equals("recommendation")) {
				object = dbHelper.getId(OffersRecommendation.class, o.getId());
			}
			if (object == null) {
				dbHelper.delete(OffersOffer.class, "id = ? AND offer_type = ?", new String[]{String.valueOf(o.getId()), o.getOfferType()});
			} else {
				o.setObject(object);
				offers.add(o);
			}
			o.setObject(object);
		}

		return offers;
	}

	//==============================================================================================
	// dashboard
	//==============================================================================================
	public int offersCount() {
		// Adds the number of all stored coupons to the number of all stored recommendations, both
		// read as full lists.
		return couponsCount() + recommendationsCount();
	}

	public int unreadOffersCount() {
		return unreadCouponsCount() + unreadRecommendationsCount();
	}

	//==============================================================================================
	// recommendations
	//==============================================================================================
	public void recommendations(boolean remote_source, OffersListener listener) {
		if(remote_source) {
			requestRecommendations(null, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("recommendations", localRecommendations());
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * On the remote path the same Bundle is sent to the server and shapes the local read. On the
	 * local path it shapes only the read.
	 */
	public void recommendations(boolean remote_source, Bundle queries, OffersListener listener) {
		if(remote_source) {
			requestRecommendations(queries, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("recommendations", localRecommendations(queries));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * Deletes recommendations whose delivery_to_at is before the server clock and caches received
	 * ones that are missing or older. It answers with the local read even when the status is not
	 * code 0.
	 */
	private void requestRecommendations(Bundle queries, final OffersListener listener){
		if(Http.isConencted(getContext())) {
			apiWithToken("recommendations", "GET", queries, new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
					if (state == Promise.State.RESOLVED) {
						if (getServerDate() != null) {
							dbHelper.delete(OffersRecommendation.class, "delivery_to_at is not null AND delivery_to_at < ?", new String[]{simpleDateFormat.format(getServerDate())});
						}

						Map<String, Object> result_data = new HashMap<String, Object>();
						OffersStatus status_object = null;
						try {
							status_object = new OffersStatus(resolved.getJSONObject("status"));
							if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
								JSONArray jsonArr = resolved.getJSONArray("recommendations");
								for (int i = 0; i < jsonArr.length(); i++) {
									JSONObject jsonObject = jsonArr.getJSONObject(i);
									OffersRecommendation recommendation = dbHelper.getId(OffersRecommendation.class, jsonObject.getInt("id"));
									if (recommendation == null || recommendation.getUpdatedAt().compareTo(jsonObject.getString("updated_at")) < 0) {
										recommendation = new OffersRecommendation(jsonObject);
										ContentValues values = recommendation.createContentValues();
										dbHelper.upsert(OffersRecommendation.class, "id == ?", new String[]{String.valueOf(jsonObject.getInt("id"))}, values);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						result_data.put("recommendations", localRecommendations(queries));
						result_data.put("status", status_object);

						if(listener != null) {
							listener.onDone(result_data);
						}
					} else {
						if (listener != null) {
							listener.onFail(rejected);
						}
					}
				}
			});
		} else {
			//ローカルレコメンド取得
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("recommendations", localRecommendations(queries));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	private List<OffersRecommendation> localRecommendations() {
		return localRecommendations(null);
	}

	/**
	 * Accepts sort_target delivery_from, delivery_to or created_at, turned into the table's _at
	 * columns by convertSortColumn, plus sort_direction, offset and limit. Example: delivery_to
	 * with desc gives delivery_to_at desc. Without an accepted target, no order clause is passed
	 * on.
	 */
	private List<OffersRecommendation> localRecommendations(Bundle queries) {
		String whereClause = "";
		List<String> whereArgs = new ArrayList<String>();
		String orderByClause = "";
		String limitClause = "";

		if(queries != null) {
			// order by
			String[] acceptTargets = {"delivery_from", "delivery_to", "created_at"};
			if(queries.containsKey("sort_target") && Arrays.asList(acceptTargets).contains(queries.getString("sort_target"))) {
				orderByClause += orderByClause.equals("") ? "" : ", ";
				orderByClause += convertSortColumn(queries.getString("sort_target"));
				if (queries.containsKey("sort_direction")) {
					orderByClause += " " + convertSortDirection(queries.getString("sort_direction"));
				}
			}
			// limit
			if(queries.containsKey("offset")) {
				Integer tmpOffset = Tools.getIntWithObject(queries.get("offset"));
				if(tmpOffset != null) {
					limitClause += tmpOffset;
				}
			}
			if(queries.containsKey("limit")) {
				if(!TextUtils.isEmpty(limitClause)) {
					limitClause += ",";
				}
				Integer tmpLimit = Tools.getIntWithObject(queries.get("limit"));
				if(tmpLimit != null) {
					limitClause += tmpLimit;
				}
			}
		}

		return dbHelper.select(OffersRecommendation.class, whereClause, whereArgs.toArray(new String[0]), orderByClause, limitClause);
	}

	public void recommendation(int recommendation_id, boolean remote_source, OffersListener listener) {
		if(remote_source) {
			requestRecommendation(recommendation_id, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("recommendation", localRecommendation(recommendation_id));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * Caches the recommendation when it is missing, older or stored without detail. When the reply
	 * holds no recommendation and its code is 100, the stored row is deleted, so the listener then
	 * receives null.
	 */
	private void requestRecommendation(final int recommendation_id, final OffersListener listener) {
		if(Http.isConencted(getContext())) {
			apiWithToken("recommendations/" + recommendation_id, "GET", null, new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
					if (state == Promise.State.RESOLVED) {
						try {
							OffersRecommendation recommendation = null;
							Map<String, Object> result_data = new HashMap<String, Object>();
							if (resolved.has("recommendation") && !resolved.isNull("recommendation")) {
								JSONObject temp = resolved.getJSONObject("recommendation");
								recommendation = dbHelper.getId(OffersRecommendation.class, temp.getInt("id"));
								if (recommendation == null || recommendation.getUpdatedAt().compareTo(temp.getString("updated_at")) < 0 || !recommendation.hasDetail()) {
									recommendation = new OffersRecommendation(temp);
									ContentValues values = recommendation.createContentValues();
									dbHelper.upsert(OffersRecommendation.class, "id == ?", new String[]{String.valueOf(recommendation.getId())}, values);
								}
							} else if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusNotFound.toInt()) {
								dbHelper.delete(OffersRecommendation.class, "id == ?", new String[]{String.valueOf(recommendation_id)});
							}

							result_data.put("recommendation", localRecommendation(recommendation_id));
							result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

							if(listener != null) {
								listener.onDone(result_data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						if (listener != null) {
							listener.onFail(rejected);
						}
					}
				}
			});
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("recommendation", localRecommendation(recommendation_id));
			result_data.put("status", null);

			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	private OffersRecommendation localRecommendation(int recommendation_id){
		return dbHelper.getId(OffersRecommendation.class, recommendation_id);
	}

	public int recommendationsCount() {
		return localRecommendations().size();
	}

	public int unreadRecommendationsCount() {
		return dbHelper.count(OffersRecommendation.class, "unread = 1", null);
	}

	//==============================================================================================
	// stamp cards
	//==============================================================================================
	public void stampCards(boolean remote_source, OffersListener listener) {
		if(remote_source) {
			requestStampCards(null, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("stamp_cards", localStampCards());
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	public void stampCards(boolean remote_source, Bundle queries, OffersListener listener) {
		if(remote_source) {
			requestStampCards(queries, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("stamp_cards", localStampCards(queries));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * Deletes stamp cards whose delivery_to is before the server clock and stores only cards not
	 * yet known. It returns the local read on code 0 only, while the status is set whenever it
	 * parses.
	 */
	private void requestStampCards(Bundle queries, final OffersListener listener){
		if(Http.isConencted(getContext())) {
			apiWithToken("stamp_cards", "GET", queries, new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
					if (state == Promise.State.RESOLVED) {
						if(getServerDate() != null) {
							dbHelper.delete(OffersStampCard.class, "delivery_to is not null AND delivery_to < ?", new String[]{simpleDateFormat.format(getServerDate())});
						}

						Map<String, Object> result_data = new HashMap<String, Object>();
						OffersStatus status_object = null;
						try {
							status_object = new OffersStatus(resolved.getJSONObject("status"));
							if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
								JSONArray jsonArr = resolved.getJSONArray("stamp_cards");
								for (int i = 0; i < jsonArr.length(); i++) {
									JSONObject jsonObject = jsonArr.getJSONObject(i);
									OffersStampCard stampCard = dbHelper.getId(OffersStampCard.class, jsonObject.getInt("id"));
									// only new stamp cards are stored, so stored detail data is kept
									if(stampCard == null){
										stampCard = new OffersStampCard(jsonObject);
										ContentValues values = stampCard.createContentValues();
										dbHelper.upsert(OffersStampCard.class, "id == ?", new String[]{String.valueOf(jsonObject.getInt("id"))}, values);
									}
								}
								result_data.put("stamp_cards", localStampCards(queries));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						result_data.put("status", status_object);

						if(listener != null) {
							listener.onDone(result_data);
						}
					} else {
						if (listener != null) {
							listener.onFail(rejected);
						}
					}
				}
			});
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("stamp_cards", localStampCards(queries));
			result_data.put("status", null);

			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}
	private List<OffersStampCard> localStampCards() {
		return localStampCards(null);
	}

	/**
	 * Same paging and sort rules as localRecommendations, on the stamp card's delivery_from and
	 * delivery_to columns.
	 */
	private List<OffersStampCard> localStampCards(Bundle queries) {
		String whereClause = "";
		List<String> whereArgs = new ArrayList<String>();
		String orderByClause = "";
		String limitClause = "";

		if(queries != null) {
			// order by
			String[] acceptTargets = {"delivery_from", "delivery_to"};
			if(queries.containsKey("sort_target") && Arrays.asList(acceptTargets).contains(queries.getString("sort_target"))) {
				orderByClause += orderByClause.equals("") ? "" : ", ";
				orderByClause += queries.getString("sort_target");
				if (queries.containsKey("sort_direction")) {
					orderByClause += " " + convertSortDirection(queries.getString("sort_direction"));
				}
			}
			// limit
			if(queries.containsKey("offset")) {
				Integer tmpOffset = Tools.getIntWithObject(queries.get("offset"));
				if(tmpOffset != null) {
					limitClause += tmpOffset;
				}
			}
			if(queries.containsKey("limit")) {
				if(!TextUtils.isEmpty(limitClause)) {
					limitClause += ",";
				}
				Integer tmpLimit = Tools.getIntWithObject(queries.get("limit"));
				if(tmpLimit != null) {
					limitClause += tmpLimit;
				}
			}
		}

		return dbHelper.select(OffersStampCard.class, whereClause, whereArgs.toArray(new String[0]), orderByClause, limitClause);
	}

	public void stampCard(int stampCard_id, boolean remote_source, OffersListener listener) {
		if(remote_source) {
			requestStampCard(stampCard_id, listener);
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("stamp_card", localStampCard(stampCard_id));
			result_data.put("status", null);
			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * Fetches the card with its current history and merges the content id, stamp groups and
	 * histories into the card JSON. The card is stored when it is missing, lacks updated_at on
	 * either side, is older or lacks detail. Then the background, action, stamp and history images
	 * of the stored card are loaded into the image cache synchronously. The first image that fails
	 * ends with onFail(0), with the card already written.
	 */
	private void requestStampCard(final int stampCard_id, final OffersListener listener) {
		if(Http.isConencted(getContext())) {
			apiWithToken("stamp_cards/" + stampCard_id + "?current_history=true", "GET", null, new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
					if (state == Promise.State.RESOLVED) {
						try {
							OffersStampCard stampCard = null;
							Map<String, Object> result_data = new HashMap<String, Object>();
							if (resolved.has("stamp_card") && !resolved.isNull("stamp_card")) {
								JSONObject temp = resolved.getJSONObject("stamp_card");
								// content, stamp_groups and histories must all be present in the
								// reply. Without them the JSON error is printed before anything is
								// stored.
								temp.put("content_id", resolved.getJSONObject("content").getInt("id"));

								temp.put("stamp_groups", resolved.getJSONArray("stamp_groups"));
								temp.put("histories", resolved.getJSONArray("histories"));
								stampCard = dbHelper.getId(OffersStampCard.class, temp.getInt("id"));
								if (stampCard == null || stampCard.getUpdatedAt() == null
										|| !temp.has("updated_at")
										|| stampCard.getUpdatedAt().compareTo(temp.getString("updated_at")) < 0
										|| !stampCard.hasDetail()) {
									stampCard = new OffersStampCard(temp);
									ContentValues values = stampCard.createContentValues();
									dbHelper.upsert(OffersStampCard.class, "id == ?", new String[]{String.valueOf(stampCard.getId())}, values);
								}
								// Images are taken from the stored card, not from the reply, so a
								// current stored copy is checked too. Background and action images
								// keep their URL directly under original, while stamps and
								// histories keep it under original.url.
								JSONObject background_image = new JSONObject(stampCard.getBackgroundImage());
								Bitmap background_image_bmp = cacheImage.getSyncBitmap(background_image.getString("original"));
								if (background_image_bmp == null) {
									if (listener != null) {
										listener.onFail(0);
									}
									return;
								}
								JSONArray actions = new JSONArray(stampCard.getActions());
								if (actions != null) {
									for (int i = 0; i < actions.length(); i++) {
										JSONObject action = actions.getJSONObject(i);
										Bitmap action_bmp = cacheImage.getSyncBitmap(action.getJSONObject("image").getString("original"));
										if (action_bmp == null) {
											if (listener != null) {
												listener.onFail(0);
											}
											return;
										}
									}
								}
								JSONArray stamp_groups = new JSONArray(stampCard.getOriginalStampGroups());
								if (stamp_groups != null) {
									for (int i = 0; i < stamp_groups.length(); i++) {
										JSONObject stamp_group = stamp_groups.getJSONObject(i);
										JSONArray stamps = stamp_group.getJSONArray("stamps");
										for (int j = 0; j < stamps.length(); j++) {
											JSONObject stamp = stamps.getJSONObject(j);
											JSONObject image = stamp.getJSONObject("image");
											String url = image.getJSONObject("original").getString("url");
											Bitmap stamp_image = cacheImage.getSyncBitmap(url);
											if (stamp_image == null) {
												if (listener != null) {
													listener.onFail(0);
												}
												return;
											}
										}
									}
								}
								JSONArray histories = new JSONArray(stampCard.getOriginalHistories());
								if (histories != null) {
									for (int i = 0; i < histories.length(); i++) {
										JSONObject history = histories.getJSONObject(i);
										Bitmap history_bmp = cacheImage.getSyncBitmap(history.getJSONObject("image").getJSONObject("original").getString("url"));
										if (history_bmp == null) {
											if (listener != null) {
												listener.onFail(0);
											}
											return;
										}
									}
								}
							}
							result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));
							result_data.put("stamp_card", localStampCard(stampCard_id));
							if (listener != null) {
								listener.onDone(result_data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						if (listener != null) {
							listener.onFail(rejected);
						}
					}
				}
			});
		} else {
			Map<String, Object> result_data = new HashMap<String, Object>();
			result_data.put("stamp_card", localStampCard(stampCard_id));
			result_data.put("status", null);

			if(listener != null) {
				listener.onDone(result_data);
			}
		}
	}

	/**
	 * A card stored without detail is reported as null, so a card known only from the list request
	 * is not returned until requestStampCard has stored it.
	 */
	private OffersStampCard localStampCard(int id){
		OffersStampCard stampCard = dbHelper.getId(OffersStampCard.class, id);
		if(stampCard != null && stampCard.hasDetail()){
			return stampCard;
		}else{
			return null;
		}
	}
	/**
	 * Counts every stored stamp card, including those without detail.
	 */
	public int stampCardsCount() {
		return localStampCards().size();
	}

	//==============================================================================================
	// external_service_registrations
	//==============================================================================================
	public void externalServiceRegistrations(Bundle bundle, final OffersListener listener) {
		// Posts the caller's Bundle as string params and reports only the status.
		apiWithToken("external_service_registrations/", "POST", bundle, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					try {
						Map<String, Object> result_data = new HashMap<String, Object>();
						result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

						if(listener != null) {
							listener.onDone(result_data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}

	//==============================================================================================
	// end_user_extensions
	//==============================================================================================
	// setEndUserExtension
	private void setEndUserExtension(String resource_name, String key, String value, final OffersListener listener) {
		// Stores one key and value under a resource name on the server. The deprecated add form
		// and linkUserWithCupido both send through here.
		Bundle bundle = new Bundle();
		bundle.putString("resource_name", resource_name);
		bundle.putString("key", key);
		bundle.putString("value", value);

		apiWithToken("end_user_extensions", "POST", bundle, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					try {
						Map<String, Object> result_data = new HashMap<String, Object>();
						result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

						if(listener != null) {
							listener.onDone(result_data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}

	// addEndUserExtension
	@Deprecated
	public void addEndUserExtension(String resource_name, String key, String value, final OffersListener listener) {
		setEndUserExtension(resource_name, key, value, listener);
	}

	@Deprecated
	public void addEndUserExtensions(JSONObject resources, final OffersListener listener) {
		// The whole resources object is sent as one string param named resources, not as a JSON
		// body.
		Bundle bundle = new Bundle();
		bundle.putString("resources", resources.toString());

		apiWithToken("end_user_extensions", "POST", bundle, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					try {
						Map<String, Object> result_data = new HashMap<String, Object>();
						result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

						if(listener != null) {
							listener.onDone(result_data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}

	// removeEndUserExtension
	@Deprecated
	public void removeEndUserExtension(String resource_name, String key, final OffersListener listener){
		// A DELETE whose params name the resource and key to remove.
		Bundle bundle = new Bundle();
		bundle.putString("resource_name", resource_name);
		bundle.putString("key", key);

		apiWithToken("end_user_extensions", "DELETE", bundle, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					try {
						Map<String, Object> result_data = new HashMap<String, Object>();
						result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

						if(listener != null) {
							listener.onDone(result_data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}

	@Deprecated
	public void removeEndUserExtensions(JSONObject resources, final OffersListener listener) {
		Bundle bundle = new Bundle();
		bundle.putString("resources", resources.toString());

		apiWithToken("end_user_extensions", "DELETE", bundle, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					try {
						Map<String, Object> result_data = new HashMap<String, Object>();
						result_data.put("status", new OffersStatus(resolved.getJSONObject("status")));

						if(listener != null) {
							listener.onDone(result_data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}

	// Link User with Cupido
	public void linkUserWithCupido(Object instance, OffersListener listener){
		// Reads an id from any object by reflection, trying getCurrentUID and then getCurrentUDID,
		// and stores it as the uid extension under the resource name given here. The failure paths
		// call the listener without a null check, so it must not be null. A missing method, a
		// failing call, a null object or a result that is not a String all end in onFail(null).
		Method method = null;
		try {
			try{
				method = instance.getClass().getMethod("getCurrentUID");
			}catch (NoSuchMethodException e) {
				e.printStackTrace();
				try{
					method = instance.getClass().getMethod("getCurrentUDID");
				}catch (NoSuchMethodException e2) {
					e2.printStackTrace();
					listener.onFail(null);
					return;
				}
			}
			String cupido_uid = (String) method.invoke(instance);
			setEndUserExtension("cupido", "uid", cupido_uid, listener);
		}catch(Exception e){
			e.printStackTrace();
			listener.onFail(null);
		}
	}

	//==============================================================================================
	// Unlock
	//==============================================================================================
	// Unlock 案件
	public void unlockCoupons(final OffersListener listener) {
		// Writes every returned coupon without comparing updated_at, and returns the parsed
		// coupons rather than rows read back.
		apiWithToken("coupons/unlock", "GET", null, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					try {
						OffersStatus status_object = new OffersStatus(resolved.getJSONObject("status"));

						List<OffersCoupon> result_coupons = new ArrayList<OffersCoupon>();

						Map<String, Object> result_data = new HashMap<String, Object>();
						if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
							JSONArray coupons = resolved.getJSONArray("coupons");
							for (int i = 0; i < coupons.length(); i++) {
								JSONObject jsonObject = coupons.getJSONObject(i);
								OffersCoupon coupon = new OffersCoupon(jsonObject);

								ContentValues values = coupon.createContentValues();
								dbHelper.upsert(OffersCoupon.class, "id == ?", new String[]{String.valueOf(jsonObject.getInt("id"))}, values);
								result_coupons.add(coupon);
							}
							result_data.put("coupons", result_coupons);
						}
						result_data.put("status", status_object);

						if(listener != null) {
							listener.onDone(result_data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}

	//==============================================================================================
	// Stamp Present
	//==============================================================================================
	public void hasStampCardPresents(int stampCardId, OffersListener listener) {
		// Makes no request: onDone receives an empty map at once.
		if (listener != null) {
			Map<String, Object> result_data = new HashMap<String, Object>();
			listener.onDone(result_data);
		}
	}

	public void stampCardPresents(int stampCardId, final OffersListener listener){
		// The stamp card id goes into the path's query string. Present coupons are written without
		// an updated_at check and returned under presents, then coupons.
		apiWithToken("stamp_card/presents?stamp_card_id=" + stampCardId, "GET", null, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
				if (state == Promise.State.RESOLVED) {
					try {
						OffersStatus status_object = new OffersStatus(resolved.getJSONObject("status"));

						List<OffersCoupon> result_coupons = new ArrayList<OffersCoupon>();

						Map<String, Object> result_data = new HashMap<String, Object>();
						Map<String, Object> result_presents = new HashMap<String, Object>();
						if (resolved.getJSONObject("status").getInt("code") == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
							JSONObject presents = resolved.getJSONObject("presents");
							if(presents.getJSONArray("coupons") != null) {
								JSONArray coupons = presents.getJSONArray("coupons");
								for (int i = 0; i < coupons.length(); i++) {
									JSONObject jsonObject = coupons.getJSONObject(i);
									OffersCoupon coupon = new OffersCoupon(jsonObject);

									ContentValues values = coupon.createContentValues();
									dbHelper.upsert(OffersCoupon.class, "id == ?", new String[]{String.valueOf(jsonObject.getInt("id"))}, values);
									result_coupons.add(coupon);
								}
								result_presents.put("coupons", result_coupons);
							}
							result_data.put("presents", result_presents);
						}
						result_data.put("status", status_object);

						if(listener != null) {
							listener.onDone(result_data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(rejected);
					}
				}
			}
		});
	}

	//==============================================================================================
	// Sqlite Query Request APIs
	//==============================================================================================
	protected void getQueues(final OffersListener listener){
		// Returns every queued request row, synchronously, on the calling thread.
		Map<String, Object> result_data = new HashMap<String, Object>();
		List<OffersQueue> result_queues = dbHelper.select(OffersQueue.class, null, null);

		result_data.put("queues", result_queues);

		if (listener != null) {
			listener.onDone(result_data);
		}
	}
	/**
	 * Looks the row up by its local _id column through get_id, not by a server id.
	 */
	protected void getQueue(int id, final OffersListener listener){
		Map<String, Object> result_data = new HashMap<String, Object>();
		OffersQueue result_queue = dbHelper.get_id(OffersQueue.class, id);

		result_data.put("queue", result_queue);

		if (listener != null) {
			listener.onDone(result_data);
		}
	}

	private static int queueTryCount = 5;
	boolean isQueue = false;
	List<OffersListener> queues = new ArrayList<OffersListener>();

	/**
	 * Replays pending queue rows oldest first (by _id) through synchronous calls, so this must run
	 * off the main thread. The first non-200 response, or one whose body is not JSON, stops the
	 * loop, reports the HTTP code and leaves the remaining rows for a later run.
	 */
	protected void queue(final OffersListener listener) {
		// Offline, nothing is replayed, and onDone(null) lets apiWithToken go on to send its own
		// request.
		if (Http.isConencted(getContext())) {
			List<OffersQueue> queues_query = dbHelper.select(OffersQueue.class, null, null, "_id ASC", null);
			for (int i = 0; i < queues_query.size(); i++) {
				// ------- Request Define -------
				OffersQueue queue = queues_query.get(i);
				String api = queue.getApi();
				String method = queue.getMethod();
				String _params = queue.getParams();
				String sendType = queue.getSendType();
				String targetName = queue.getTargetName();
				int targetId = queue.getTargetId();
				int _id = queue.get_id();

				Object params = null;
				if(_params != null){
					try {
						// Rows with send_type json are sent as a JSON body. All others have their
						// top-level keys flattened into string params. Params that fail to parse
						// leave params null, and the row is sent with none.
						if (sendType != null && sendType.equals("json")) {
							params = new JSONObject(_params);
						} else {
							Bundle bundle_p = new Bundle();
							JSONObject p = new JSONObject(_params);
							Iterator<String> keys = p.keys();
							while (keys.hasNext()) {
								String key = keys.next();
								String value = p.getString(key);
								bundle_p.putString(key, value);
							}
							params = bundle_p;
						}
					}catch (JSONException e){
						e.printStackTrace();
					}
				}
				// ------- Request -------
				int[] response_codes = new int[1];
				// Each replay uses the token stored now, which apiWithToken has just made sure of.
				JSONObject response = apiSync(api, method, getToken(), params, response_codes);
				final Integer response_code = response_codes[0];
				final Promise.State result_code;
				if(response_code == 200 && response != null){
					result_code = Promise.State.RESOLVED;
				} else {
					result_code = Promise.State.REJECTED;
				}

				Map<String, Object> result_data = null;

				if (result_code == Promise.State.RESOLVED) {
					// ------- Response -------
					int send_count = queue.getSendCount();
					// The send count is raised and saved for every 200 reply before its status is
					// read, so a row kept for another run records how often it got through.
					queue.setSendCount(send_count + 1);
					dbHelper.upsert(OffersQueue.class, "_id == ?", new String[]{String.valueOf(queue.get_id())}, queue.createContentValues());

					try {
						result_data = new HashMap<String, Object>();
						OffersStatus status_object = new OffersStatus((JSONObject) response.get("status"));
						result_data.put("status", result_data);

						// Code 0 removes the row. The listed codes, 100, 101, 300, 420, 500, 701
						// and 710, also remove it and call reset on the coupon, recommendation or
						// stamp card it targets. Any other code, such as 950, keeps the row for
						// the next replay.
						if (status_object.getCode() == OffersKitStatusCode.OffersKitStatusSuccess.toInt()) {
							OffersQueue.delete(_id);
						} else if (status_object.getCode() == OffersKitStatusCode.OffersKitStatusInvalidParameter.toInt()
								|| status_object.getCode() == OffersKitStatusCode.OffersKitStatusOutOfService.toInt()
								|| status_object.getCode() == OffersKitStatusCode.OffersKitStatusAvailableLimitOver.toInt()
								|| status_object.getCode() == OffersKitStatusCode.OffersKitStatusNotPublished.toInt()
								|| status_object.getCode() == OffersKitStatusCode.OffersKitStatusNotFound.toInt()
								|| status_object.getCode() == OffersKitStatusCode.OffersKitStatusServerError.toInt()
								|| status_object.getCode() == OffersKitStatusCode.OffersKitStatusUserNotFound.toInt()) {
							OffersQueue.delete(_id);
							// targetName picks the table whose row is reset. A row that targets
							// none of the three is only removed from the queue.
							if(targetName.equals("coupon")){
								OffersCoupon coupon = dbHelper.getId(OffersCoupon.class, targetId);
								if(coupon != null){
									coupon.reset();
								}
							}else if(targetName.equals("recommendation")){
								OffersRecommendation recommendation = dbHelper.getId(OffersRecommendation.class, targetId);
								if(recommendation != null){
									recommendation.reset();
								}
							}else if(targetName.equals("stamp_card")){
								OffersStampCard stampCard = dbHelper.getId(OffersStampCard.class, targetId);
								if(stampCard != null){
									stampCard.reset();
								}
							}
						}


					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// ------- Response -------
					if (listener != null) {
						listener.onFail(response_code);
					}
					return;
				}
			}
		}
		// onDone carries no map, and apiWithToken treats it only as a signal to go on.
		if (listener != null) {
			listener.onDone(null);
		}
	}

	/**
	 * Forgets the setUid override, the stored token and the externalServiceRegistrations flag,
	 * plus the Leonis token when Leonis is initialized, so the next token call authenticates
	 * again.
	 */
	private void resetToken(){
		uid = null;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString("OffersToken", null);
		editor.putBoolean("externalServiceRegistrations", false);
		if(Leonis.getInstance().isInitialized()) {
			editor.putString("LeonisToken", null);
		}
		editor.commit();
	}
	/**
	 * Clears the credentials first, then the cached files and the database.
	 */
	public void resetAll(){
		resetToken();
		resetContent();
	}
	/**
	 * Deletes every file in the app's cache directory, oldest first, then the offers.db file and
	 * its journal, and finally closes the database helper.
	 */
	public void resetContent(){
		File dir = getContext().getCacheDir();
		File[] cache_files = dir.listFiles();

		SortedMap<Long, File> sorted_cache_files = new TreeMap<Long, File>();

		// Cache files are keyed by lastModified. A file that another with the same timestamp
		// replaces in the map is deleted at once.
		for (int i = 0, len = cache_files.length; i < len; i++) {
			File replaced = sorted_cache_files.put(cache_files[i].lastModified(), cache_files[i]);
			if (replaced != null) replaced.delete();
		}

		// Removing the smallest key on each pass deletes the remaining files in ascending
		// lastModified order.
		while(sorted_cache_files.size() > 0) {
			long key = sorted_cache_files.firstKey();
			File file = sorted_cache_files.get(key);
			file.delete();
			sorted_cache_files.remove(key);
		}

		// The journal file is removed together with the database, so a later open does not find a
		// stray journal for the deleted file.
		File file = new File(getContext().getDatabasePath("offers.db").getPath());
		file.delete();
		file = new File(getContext().getDatabasePath("offers.db-journal").getPath());
		file.delete();
		dbHelper.close();
	}

	/**
	 * Static, so it acts on the one image cache shared by every instance.
	 */
	public static void onStop(){
		cacheImage.onStop();
	}

	/**
	 * Stops location updates and cancels the clock timer, so server_date stops advancing. It then
	 * shuts down the three shared helpers, whose fields keep their references.
	 */
	public void onDestroy() {
		stopLocation();

		if(timerServerDate != null) {
			timerServerDate.cancel();
			timerServerDate = null;
		}

		if(dbHelper != null) {
			dbHelper.onDestory();
		}
		if(cacheImage != null) {
			cacheImage.onDestory();
		}
		if(httpObject != null) {
			httpObject.onDestory();
		}
	}

	/**
	 * Null until a constructor, init(Context) or onCreate sets it. Every preference, database path
	 * and system service lookup in this class goes through it.
	 */
	protected Context getContext() {
		return application_context;
	}

	/**
	 * Values of the code field inside a reply's status object. Zero and the positive values are
	 * compared against server replies in this class, while the two negative values used here,
	 * LocalLibraryError and ServerResponseError, are produced on the client when a status cannot
	 * be read.
	 */
	public enum OffersKitStatusCode {
		OffersKitStatusSuccess				(0),
		OffersKitStatusNotFound			    (100),
		OffersKitStatusNotPublished		    (101),

		OffersKitStatusCampaignNotFound		(151),
		OffersKitStatusInvalidParameter		(300),
		OffersKitStatusAuthenticationFailed	(400),
		OffersKitStatusIdentificationMismatch(410),
		OffersKitStatusUserNotFound			(420),
		OffersKitStatusServerError			(500),
		OffersKitStatusUsedCoupon			(700),
		OffersKitStatusAvailableLimitOver	(701),
		OffersKitStatusLockedCoupon			(702),
		OffersKitStatusOutOfService			(710),
		OffersKitStatusInvalidCoupon		(720),
		OffersKitStatusSuspendedCoupon		(721),

		OffersKitStatusUnavailableCampaign	(751),
		OffersKitStatusUsedCampaign			(752),
		OffersKitStatusOutOfServiceCampaign	(753),
		OffersKitStatusCampaignCouponRequestLockout	(754),
		OffersKitStatusInvalidatedCampaign	(761),
		OffersKitStatusSuspendedCampaign	(762),
		OffersKitStatusNotModified			(800),
		OffersKitStatusPleaseRetry			(950),
		OffersKitStatusUnknownError			(999),
		OffersKitStatusLocalDatabaseError	(-100),
		OffersKitStatusServerResponseError	(-200),
		OffersKitStatusImplementError		(-256),
		OffersKitStatusApplyFailed			(-512),
		OffersKitStatusLocalLibraryError	(-1024),
		;

		private final int value;
		private OffersKitStatusCode(int value){
			this.value = value;
		}
		public int toInt(){
			return value;
		}
		/**
		 * Looks up by code value; a code not listed gives OffersKitStatusUnknownError.
		 */
		public static OffersKitStatusCode fromInt(int value){
			for (OffersKitStatusCode code : values()) {
				if (code.value == value) return code;
			}
			return OffersKitStatusUnknownError;
		}
	}

	private List<String> createSQLs;
	private List<String> deleteSQLs;

}
