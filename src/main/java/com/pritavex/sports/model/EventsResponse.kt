package com.pritavex.sports.model

import com.google.gson.annotations.SerializedName

/**
 * Respuesta con categorías y eventos.
 */
data class EventsResponse(
    @SerializedName("ok")
    val ok: Boolean = false,

    @SerializedName("error")
    val error: Int = 99,

    @SerializedName("reason")
    val reason: String? = null,

    @SerializedName("categories")
    val categories: List<Category>? = null,

    @SerializedName("events")
    val events: List<Event>? = null,

    @SerializedName("total")
    val totalChannels: Int? = null,

    @SerializedName("last_update")
    val lastUpdate: String? = null
)
