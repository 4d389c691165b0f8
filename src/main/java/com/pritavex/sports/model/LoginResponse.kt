package com.pritavex.sports.model

import com.google.gson.annotations.SerializedName

/**
 * Respuesta del inicio de sesión.
 */
data class LoginResponse(
    @SerializedName("ok")
    val ok: Boolean = false,

    @SerializedName("error")
    val error: Int = 99,

    @SerializedName("reason")
    val reason: String? = null,

    @SerializedName("consumed")
    val consumed: Boolean? = null,

    @SerializedName("reconnected")
    val reconnected: Boolean? = null,

    @SerializedName("expires_at")
    val expiresAt: String? = null,

    @SerializedName("days_left")
    val daysLeft: Int? = null,

    @SerializedName("categories_count")
    val categoriesCount: Int? = null,

    @SerializedName("events_count")
    val eventsCount: Int? = null
)
