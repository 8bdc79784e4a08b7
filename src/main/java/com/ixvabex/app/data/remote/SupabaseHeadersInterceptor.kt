/*
 * Adds the anon key as the apikey header and a JSON content type to each request in the chain,
 * replacing any existing values.
 */
package com.ixvabex.app.data.remote

import okhttp3.Interceptor
import okhttp3.Response

internal class SupabaseHeadersInterceptor(
    private val anonKey: String
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
            .newBuilder()
            .header("apikey", anonKey)
            .header("Content-Type", "application/json")
            .build()
        return chain.proceed(request)
    }
}
