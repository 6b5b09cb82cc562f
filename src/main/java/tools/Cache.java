/*
 * Keeps response strings by key in the app-wide "cache" preferences file; get returns null for a
 * key never set, and set writes in the background through apply.
 */
package tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 接口返回内容的本地缓存，如 "user:"+uid、"call:"+uid，没有时返回 null。
 */
public class Cache {
	SharedPreferences preferences;

	public Cache(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
	}

	public String get(String key) {
		return preferences.getString(key, null);
	}

	public void set(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}
}
