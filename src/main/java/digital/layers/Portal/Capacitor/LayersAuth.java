/*
 * Capacitor plugin that keeps a login token and community in private SharedPreferences and starts
 * browser sign-in. authenticate opens the given URL in a Custom Tab; the result arrives as an
 * intent with scheme "layers" and host "auth", whose token and community query parameters
 * handleOnNewIntent stores through setSession. Each changed preference fires a general and a
 * key-specific "updated:preference" event, and setSession also fires a session event. Clearing the
 * token also clears the community.
 */
package digital.layers.Portal.Capacitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.Objects;

@NativePlugin
public class LayersAuth extends Plugin {
    static final String PREF_LAYERS = "layers";
    static final String KEY_COMMUNITY = "community";
    static final String KEY_SESSION = "session";
    static final String KEY_TOKEN = "token";
    static final String AUTH_SCHEMA = "layers";
    static final String AUTH_HOST = "auth";

    SharedPreferences preferences = null;

    @PluginMethod()
    public void authenticate(PluginCall call) {
        // A stored token blocks a new sign-in, so the page has to call logout first.
        if (getToken() != null) {
            call.error("logout before authenticating");
            return;
        }

        String url = call.getString("url");

        if (url == null) {
            call.error("error:missing_url");
            return;
        }

        Uri tabUri;

        try {
            tabUri = Uri.parse(url);
        } catch (Exception exception) {
            call.error("error:invalid_url");
            return;
        }

        try {
            this.authenticate(tabUri);
            // Success only means the tab was launched; the token arrives later through
            // handleOnNewIntent.
            call.success();
        } catch (Exception exception) {
            call.error("error:failed_to_authenticate: " + exception.toString());
            return;
        }


    }

    public void authenticate(Uri tabUri) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(this.getContext(), tabUri);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        Uri intentData = intent.getData();
        // Intents without data, with another scheme or host, or without a token leave the stored
        // session untouched; a missing community is stored as null.
        if (intentData == null) { return; }

        if (AUTH_SCHEMA.equals(intentData.getScheme()) && AUTH_HOST.equals(intentData.getHost())) {
            String newToken = intentData.getQueryParameter("token");

            if (newToken == null) {
                return;
            }

            setSession(newToken, intentData.getQueryParameter("community"));
        }
    }

    @PluginMethod
    public void getCommunity(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("community", this.getCommunity());
        call.resolve(ret);
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("token", this.getToken());
        call.resolve(ret);
    }

    @PluginMethod
    public void getFirstOpenLocation(PluginCall call) {
        JSObject ret = new JSObject();
        // Always reports null.
        ret.put("firstOpenLocation", (String) null);
        call.resolve(ret);
    }

    @PluginMethod
    public void logout(PluginCall call) {
        // Clearing the token also clears the community, and a session event with both values null
        // is fired.
        this.setSession(null, null);
        call.success();
    }

    @PluginMethod
    public void setCurrentCommunity(PluginCall call) {
        String newCommunity = call.getString("community");

        if (newCommunity == null) {
            call.error("error:missing_community");
            return;
        }

        this.setCommunity(newCommunity);
        call.success();
    }

    @PluginMethod
    public void setCurrentToken(PluginCall call) {
        String newToken = call.getString("token");

        if (newToken == null) {
            call.error("error:missing_token");
            return;
        }

        this.setToken(newToken);
        call.success();
    }


    /**
     * The preferences handle is fetched on first use and cached.
     */
    public SharedPreferences getPreferences() {
        if (this.preferences == null) {
            this.preferences = this.getContext().getSharedPreferences(PREF_LAYERS, Context.MODE_PRIVATE);
        }

        return this.preferences;
    }

    public String getPreference(String key) {
        return this.getPreferences().getString(key, null);
    }

    public void setPreference(String key, String value) {
        SharedPreferences storage = this.getPreferences();

        // An unchanged value, including null over a missing key, causes no write and no events.
        if (Objects.equals(this.getPreference(key), value)) { return; }

        // commit writes synchronously, so the reads in setSession see the new value; a null value
        // removes the key.
        storage.edit().putString(key, value).commit();
        JSObject data = new JSObject();
        data.put("key", key);
        data.put("value", value);

        this.notifyListeners("updated:preference", data);
        this.notifyListeners("updated:preference:" + key, data);
    }

    public void setCommunity(String community) {
        this.setPreference(KEY_COMMUNITY, community);
    }

    public String getCommunity() {
        return this.getPreference(KEY_COMMUNITY);
    }

    /**
     * A null token also clears the community, so logout leaves no stale community behind.
     */
    public void setToken(String token) {
        this.setPreference(KEY_TOKEN, token);

        if (token == null) {
            this.setCommunity(null);
        }
    }

    public String getToken() {
        return this.getPreference(KEY_TOKEN);
    }

    /**
     * setToken(null) clears the community before setCommunity stores the given one, so the session
     * event carries the values as read back after both writes.
     */
    public void setSession(String token, String community) {
        this.setToken(token);
        this.setCommunity(community);

        JSObject data = new JSObject();
        data.put("token", this.getToken());
        data.put("community", this.getCommunity());

        this.notifyListeners("updated:preference:session", data);
    }
}
