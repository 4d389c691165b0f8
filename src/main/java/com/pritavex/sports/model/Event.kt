package com.pritavex.sports.model

import com.google.gson.annotations.SerializedName

/**
 * Modelo de Evento / Canal con su URL de stream.
 */
data class Event(
    @SerializedName("id")
    val id: Int,

    @SerializedName("title")
    val title: String,

    @SerializedName("event_name")
    val eventName: String,

    @SerializedName("stream_url")
    val streamUrl: String,

    @SerializedName("logo_url")
    val logoUrl: String?,

    @SerializedName("category_id")
    val categoryId: Int?,

    @SerializedName("event_hour")
    val eventHour: String?,

    @SerializedName("status")
    val status: String?,

    @SerializedName("category_name")
    val categoryName: String?,

    @SerializedName("category_icon")
    val categoryIcon: String?
)
