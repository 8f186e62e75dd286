/*
 * A goods tag; selections drop tags by uuid, goods carry names.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Tag(
    val name: String,
    val uuid: String? = null,
)
