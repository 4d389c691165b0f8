package com.pritavex.sports.model

import com.google.gson.annotations.SerializedName

/**
 * Modelo de Categoría.
 */
data class Category(
    @SerializedName("id")
    val id: Int,

    @SerializedName("name")
    val name: String,

    @SerializedName("icon")
    val icon: String? = "\u26bd",

    @SerializedName("sort_order")
    val sortOrder: Int? = 0,

    @SerializedName("is_active")
    val isActive: Int? = 1
)
