/*
 * Returns the package names of every app the package manager reports as installed.
 */
package com.belvadex.android

import android.content.Context

fun getInstalledApps(context: Context): List<String> {
    return context.packageManager.getInstalledApplications(0).map { it.packageName }
}
