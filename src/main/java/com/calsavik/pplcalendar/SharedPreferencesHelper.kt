/*
 * Returns the app-private SharedPreferences file named after the package; the widget tests write
 * their month data there.
 */
package com.calsavik.pplcalendar

import android.content.Context
import android.content.SharedPreferences

object SharedPreferencesHelper {
    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }
}
