// Stand-in for the content provider that each sibling app of the group exposes as
// "<package>.AppGroupProvider". Each registered instance keeps its own strings, as each app does.
package com.pridaza.appgroup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class AppGroupProvider extends ContentProvider {

    private final Bundle preferences = new Bundle();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("Put_string_preference".equals(method)) {
            preferences.putString(arg, extras.getString("VALUE"));
            return null;
        }
        if ("Get_string_preference".equals(method)) {
            Bundle result = new Bundle();
            result.putString(arg, preferences.getString(arg));
            return result;
        }
        return super.call(method, arg, extras);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
