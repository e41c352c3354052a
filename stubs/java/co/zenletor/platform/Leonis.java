/*
 * Plain stand-in for the maker's platform (a sign-in service), which is not rebuilt here. It stays
 * uninitialized, so OffersKit reads its OFFERS_* meta-data, unless the app initializes it through
 * init(); then OffersKit's init, auth and uid take the platform's values.
 */
package co.zenletor.platform;

import org.json.JSONObject;

public class Leonis {
    private static final Leonis instance = new Leonis();

    private String applicationKey;
    private JSONObject serverAppInfos;
    private String uid;
    private String authenticationToken;

    public static Leonis getInstance() {
        return instance;
    }

    /**
     * serverAppInfos maps a service name to its info, e.g.
     * {"OFFERs": {"server": {"protocol": "http", "host": "...", "version": "1.0"}}}.
     * A null applicationKey leaves the platform uninitialized.
     */
    public void init(String applicationKey, JSONObject serverAppInfos, String uid, String authenticationToken) {
        this.applicationKey = applicationKey;
        this.serverAppInfos = serverAppInfos;
        this.uid = uid;
        this.authenticationToken = authenticationToken;
    }

    public boolean isInitialized() {
        return applicationKey != null;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public JSONObject getServerAppInfo(String name) {
        return serverAppInfos == null ? null : serverAppInfos.optJSONObject(name);
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public String uid() {
        return uid;
    }
}
