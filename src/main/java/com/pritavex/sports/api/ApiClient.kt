/*
 * Wraps the two endpoints of the sports backend: login posts a code and a device id as a form, and
 * getEvents fetches events for a code with an optional category filter. Both calls share one
 * OkHttp client and one Gson instance and run synchronously on the calling thread. Each decodes
 * the response body straight into a model class, and a missing body is parsed as an empty JSON
 * object.
 */
package com.pritavex.sports.api

import android.os.Build
import com.pritavex.sports.model.EventsResponse
import com.pritavex.sports.model.LoginResponse
import com.google.gson.Gson
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

object ApiClient {

    /**
     * This is read on every access, so setting the system property at runtime redirects later
     * calls. Endpoint file names are appended directly, so the value must end with a slash.
     */
    private val BASE_URL get() = System.getProperty("sports.api.url", "https://sports-api.example/ytpremium/api/")

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    fun login(code: String, deviceId: String): LoginResponse {
        val formBody = FormBody.Builder()
            .add("code", code)
            .add("device_id", deviceId)
            .build()

        val request = Request.Builder()
            .url("${BASE_URL}sports_login.php")
            .post(formBody)
            .header("User-Agent", "LiveSportsApp/1.0 Android/${Build.VERSION.SDK_INT}")
            .build()

        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: "{}"
        return gson.fromJson(body, LoginResponse::class.java)
    }

    /**
     * A null or non-positive categoryId leaves the filter off: 0 sends only the code parameter,
     * while 7 appends category_id=7.
     */
    fun getEvents(code: String, categoryId: Int? = null): EventsResponse {
        val url = buildString {
            append("${BASE_URL}sports_events.php?code=${URLEncoder.encode(code, "UTF-8")}")
            if (categoryId != null && categoryId > 0) {
                append("&category_id=$categoryId")
            }
        }

        val request = Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", "LiveSportsApp/1.0 Android/${Build.VERSION.SDK_INT}")
            .build()

        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: "{}"
        return gson.fromJson(body, EventsResponse::class.java)
    }
}
