package com.belvadex.android

import android.content.Context

/**
 * On Android 11 and later, only packages visible to this app appear in the result.
 */
fun getInstalledApps(context: Context): List<String> {
    val packageManager = context.packageManager
    val flags = 0
    val installedApps = packageManager.getInstalledApplications(flags)
    return installedApps.map { it.packageName }
}
