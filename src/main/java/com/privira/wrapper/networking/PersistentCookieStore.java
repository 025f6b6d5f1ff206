/*
 * Keeps cookies in an in-memory java.net cookie store and mirrors the whole store into one shared
 * preferences string as a JSON array after every change. The constructor rebuilds the memory store
 * from that string. All public methods are synchronized, so reads and saves see a consistent
 * store.
 */
package com.privira.wrapper.networking;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * A java.net cookie store kept in shared preferences, so cookies survive restarts of the app.
 * Cookies without an expiry are kept too; expired ones are dropped when read back.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "persistent_cookies";
    private static final String KEY_COOKIES = "cookies";

    private final SharedPreferences prefs;
    /**
     * The in-memory store does all the matching by URI. This class only persists what it holds.
     */
    private final CookieStore store = new CookieManager().getCookieStore();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // Every change rewrites the full list, so storage is never behind memory.
        store.add(uri, cookie);
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = store.remove(uri, cookie);
        save();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = store.removeAll();
        save();
        return removed;
    }

    private void save() {
        JSONArray list = new JSONArray();
        long now = System.currentTimeMillis();
        try {
            for (URI uri : store.getURIs()) {
                for (HttpCookie c : store.get(uri)) {
                    JSONObject o = new JSONObject();
                    o.put("uri", uri.toString());
                    o.put("name", c.getName());
                    o.put("value", c.getValue());
                    o.put("domain", c.getDomain());
                    o.put("path", c.getPath());
                    o.put("version", c.getVersion());
                    o.put("secure", c.getSecure());
                    o.put("httpOnly", c.isHttpOnly());
                    // The relative max age becomes an absolute expiry time. For example, max age
                    // 3600 saved at time T gives T plus 3,600,000 ms, and a session cookie with
                    // max age -1 is stored as -1.
                    o.put("expires", c.getMaxAge() < 0 ? -1 : now + c.getMaxAge() * 1000);
                    list.put(o);
                }
            }
        } catch (JSONException e) {
            // On a JSON error nothing is written, so the previously saved string stays.
            return;
        }
        prefs.edit().putString(KEY_COOKIES, list.toString()).apply();
    }

    private void load() {
        String saved = prefs.getString(KEY_COOKIES, null);
        if (saved == null) {
            return;
        }
        long now = System.currentTimeMillis();
        try {
            JSONArray list = new JSONArray(saved);
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                long expires = o.getLong("expires");
                // Cookies at or past their stored expiry are skipped. -1 marks a session cookie
                // and is always kept.
                if (expires >= 0 && expires <= now) {
                    continue;
                }
                HttpCookie c = new HttpCookie(o.getString("name"), o.getString("value"));
                c.setDomain(o.optString("domain", null));
                c.setPath(o.optString("path", null));
                c.setVersion(o.getInt("version"));
                c.setSecure(o.getBoolean("secure"));
                c.setHttpOnly(o.getBoolean("httpOnly"));
                // Turns the absolute expiry back into a max age in whole seconds. For example,
                // 90,500 ms left becomes 90.
                c.setMaxAge(expires < 0 ? -1 : (expires - now) / 1000);
                store.add(new URI(o.getString("uri")), c);
            }
        } catch (Exception e) {
            // Any bad entry or URI clears every cookie loaded so far. The stored string stays
            // until the next save overwrites it.
            store.removeAll();
        }
    }
}
