/*
 * Keeps one shared AppSettings instance backed by the private preferences file "NxSettingsPrefs",
 * with typed getters and setters for single keys. The preferences handle is attached by the first
 * getInstance call that finds it unset, so callers obtain the instance through getInstance with a
 * Context before reading or writing. Each accessor checks prefs for null: setters then do nothing
 * and getters return their defaults.
 */
package ch.dorlevan.nxdroid.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppSettings
{
	/**
	 * Public so that other classes can edit keys that have no setter here, as Wizard does for the
	 * acceptance flag.
	 */
	public SharedPreferences prefs = null; 

	private AppSettings()
	{
	}

	/**
	 * The holder idiom creates INSTANCE when this nested class is first loaded, which happens on
	 * the first getInstance call.
	 */
	private static final class SingletonHolder
	{
		public static final AppSettings INSTANCE = new AppSettings();
	}

	public static AppSettings getInstance(Context context)
	{
		// Only a call that finds prefs unset binds it, so the Context passed to later calls is not
		// used.
		if (SingletonHolder.INSTANCE.prefs == null)
		{
			SingletonHolder.INSTANCE.prefs = context.getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE);
		}
		return SingletonHolder.INSTANCE;
	}
	
	public final void setMapSelectedLayer(String value)
	{
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("map_selected_layer", value);
			// commit writes synchronously and blocks the calling thread until the value is stored.
			editor.commit();
		}
	}
	
	public final void setShowPhoneRequest(boolean showPhoneRequest) 
	{
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("permissions_show_phone_request", showPhoneRequest);
			editor.commit();
		}
	}
	
	public final boolean isLocationNotification() 
	{
		// Returns true both when the key was never written and when prefs is unset.
		return (prefs != null) ? prefs.getBoolean("permissions_location_notification", true) : true;
	}
	
	public final void setShouldShowActivity(boolean shouldShowActivity) 
	{
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("permissions_should_show_activity", shouldShowActivity);
			editor.commit();
		}
	}
	
    public final void setHighlightType(int type)
    {
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("highlight_type", type);
            editor.commit();
        }
    }
    

    public final int getHighlightType()
    {
        return (prefs != null) ? prefs.getInt("highlight_type", 0) : 0;
    }

}
