/*
 * Keeps lists of strings in the app's default SharedPreferences, each stored under its key as one
 * string with the items joined by a fixed separator and split on it again when read.
 */
package com.welbeno.manga_german.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public final class StringListStore {

    private SharedPreferences prefs;

    public StringListStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final ArrayList<String> getList(String key) {
        ArrayList<String> mList;
        String str = prefs.getString(key, "");
        // An empty or missing value yields an empty list.
        String[] list = TextUtils.split(str, "‚‗‚");
        mList = new ArrayList<>(Arrays.asList(list));
        return mList;
    }

    public final void setList(String key, ArrayList<String> mList) {
        if (key == null) {
            throw new NullPointerException();
        }
        String[] mStringList = mList.toArray(new String[mList.size()]);
        // For example, ["a", "b"] is stored as a, separator, b. An item that contains the
        // separator comes back as several items.
        prefs.edit().putString(key, TextUtils.join("‚‗‚", mStringList)).apply();
    }
}
