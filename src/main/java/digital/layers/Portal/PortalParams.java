package digital.layers.Portal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The portal that PortalActivity shows, as LayersPortal.open puts it in the intent.
 */
public class PortalParams {
    private static final String PREF_PORTAL = "layers:portal:";

    public String id;
    public String alias;
    public String title;
    public String appId;
    public String appName;
    public String communityId;
    public String description;
    public String session;
    public String userId;
    public String accountId;
    public String accountToken;
    public ArrayList<String> features;
    public ArrayList<String> origins;
    public String location;
    public String baseLocation;
    public String icon;
    public int themeColor;

    private Context context;

    public static PortalParams fromIntent(Intent intent, Context context) {
        PortalParams params = new PortalParams();
        params.context = context;
        params.id = intent.getStringExtra("id");
        params.alias = intent.getStringExtra("alias");
        params.title = intent.getStringExtra("title");
        params.appId = intent.getStringExtra("appId");
        params.appName = intent.getStringExtra("appName");
        params.communityId = intent.getStringExtra("communityId");
        params.description = intent.getStringExtra("description");
        params.session = intent.getStringExtra("session");
        params.userId = intent.getStringExtra("userId");
        params.accountId = intent.getStringExtra("accountId");
        params.accountToken = intent.getStringExtra("accountToken");
        params.features = listExtra(intent, "features");
        params.origins = listExtra(intent, "origins");
        params.location = intent.getStringExtra("location");
        params.baseLocation = intent.getStringExtra("baseLocation");
        params.icon = intent.getStringExtra("icon");
        params.themeColor = intent.getIntExtra("themeColor", 0);
        return params;
    }

    private static ArrayList<String> listExtra(Intent intent, String name) {
        ArrayList<String> list = intent.getStringArrayListExtra(name);
        return list == null ? new ArrayList<>() : list;
    }

    public boolean hasFeature(String name) {
        return features.contains(name);
    }

    /**
     * The hosts of location and baseLocation, and every entry of origins ("*.x" entries match
     * the subdomains of x).
     */
    public boolean isTrustedDomain(String host) {
        ArrayList<String> domains = new ArrayList<>(origins);
        for (String location : new String[] { this.location, this.baseLocation }) {
            if (location != null) domains.add(Uri.parse(location).getHost());
        }
        return PortalUtil.domainMatches(host, domains);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREF_PORTAL + id, Context.MODE_PRIVATE);
    }

    public void setPreference(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public boolean getPreferenceBool(String key) {
        return "yes".equals(getPreferences().getString(key, null));
    }
}
