package com.cysator.app.ui

/**
 * Reordering these entries changes their ordinals and compareTo results.
 */
enum class DState { OK, WARN, BAD }
