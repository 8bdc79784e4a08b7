/*
 * Builds the single Retrofit client for Supabase, made of OkHttp with a header interceptor and a
 * token authenticator, Moshi for JSON, and the project URL as its base. create hands out that same
 * instance every time, or null when the configuration cannot be used.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object SupabaseApiFactory {
    // The project URL and anon key are build settings written into the code, like the Firebase
    // values in IxvabexApplication.
    internal val baseUrl = "https://backend.example".trimEnd('/')
    internal val anonKey = "ixvabex-anon-key".trim()

    /**
     * Built once: every caller shares one OkHttp client, its connection pool and its token
     * refresh lock.
     */
    private val api: SupabaseApi? by lazy {
        // Without a key, or over plain http, nothing is sent and callers take their unconfigured
        // paths.
        if (anonKey.isBlank() || baseUrl.isBlank() || !SupabaseUrlPolicy.isSecure(baseUrl)) return@lazy null
        // The interceptor adds the anon-key headers to every request. OkHttp calls the
        // authenticator when a response comes back 401, to get a retried request.
        val client = OkHttpClient.Builder()
            .addInterceptor(SupabaseHeadersInterceptor(anonKey))
            .authenticator(SupabaseTokenAuthenticator(baseUrl, anonKey))
            .build()
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        // Retrofit requires a base URL that ends in a slash, and the trimEnd above keeps that
        // slash from doubling.
        Retrofit.Builder()
            .baseUrl("$baseUrl/")
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(SupabaseApi::class.java)
    }

    /**
     * Returns the same instance on every call, or null on every call when the checks above failed.
     */
    fun create(): SupabaseApi? = api
}
