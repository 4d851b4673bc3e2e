package com.cysator.core

/**
 * Evento di connessione o disconnessione dell'auto.
 */
data class CarLinkEvent(
    val timestamp: Long,
    val kind: CarLinkKind,
    val connected: Boolean,
    val deviceId: String? = null,
)
