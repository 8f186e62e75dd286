/*
 * Carries one sync reply: its outcome, message, text payload and optional request type.
 */
package com.example.comiexhibitionhelper.service

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so absent JSON keys decode to false, empty text or null.
 */
@Serializable
data class SyncResponse(
    val success: Boolean = false,
    val message: String = "",
    val data: String = "",
    val type: SyncRequestType? = null
)
