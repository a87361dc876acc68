/*
 * Thin wrapper over the private "layers" SharedPreferences file for boolean and float values.
 * Constructing one also makes it the instance returned by getInstance, so it must exist before
 * code such as ReviewManager reads it; a later construction replaces it.
 */
package digital.layers.Portal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

public class PreferencesManager {
    private final String PREF_LAYERS = "layers";
    private Context m_context;
    private SharedPreferences m_preferences = null;

    public PreferencesManager(Context context){
        this.m_context = context;
        instance = this;
    }

    public SharedPreferences getPreferences(){
        // Opened lazily on first use.
        if(m_preferences == null) m_preferences = m_context.getSharedPreferences(PREF_LAYERS, Context.MODE_PRIVATE);
        return m_preferences;
    }

    public Boolean getPreference(String key, Boolean def){
        return getPreferences().getBoolean(key, def);
    }

    public Float getPreference(String key, Float def){
        return getPreferences().getFloat(key, def);
    }


    /**
     * The write is skipped when the stored value, or false if none is stored, already equals the
     * new one; commit saves synchronously on the calling thread.
     */
    public void setPreference(String key, Boolean aBoolean){
        SharedPreferences prefs = getPreferences();
        Boolean oldValue = getPreference(key, false);
        if(Objects.equals(oldValue, aBoolean)) return;
        prefs.edit().putBoolean(key, aBoolean).commit();
    }

    public void setPreference(String key, Float aFloat){
        SharedPreferences prefs = getPreferences();
        Float oldValue = getPreference(key, 0f);
        if(Objects.equals(oldValue, aFloat)) return;
        prefs.edit().putFloat(key, aFloat).commit();
    }

    private static PreferencesManager instance;
    public static PreferencesManager getInstance() {
        return instance;
    }
}
