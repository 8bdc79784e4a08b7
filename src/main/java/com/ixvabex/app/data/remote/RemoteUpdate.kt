package com.ixvabex.app.data.remote

/** Manifiesto remoto de actualización. */
data class RemoteUpdate(val versionCode: Int, val versionName: String, val url: String, val apkUrl: String)
