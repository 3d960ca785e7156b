/*
 * Looks up an activity's display name by its index in the names array, and answers with the app's
 * name whenever the index falls outside that array.
 */
package com.cyrevik.abuali_anasheeds;

import android.content.Context;

/**
 * The names of the app's activities, at the indices of R.array.activity_000_classes.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * An index outside the list, such as -1 for an activity that is not listed, gives the app's
     * name.
     */
    static String getActivityName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_names);
        // Both bounds are checked, so with three names an index of 3 falls back just as -1 does.
        if (index >= 0 && index < names.length) {
            return names[index];
        }
        return context.getString(R.string.app_name);
    }
}
