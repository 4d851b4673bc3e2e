/*
 * Declares a three-value enum whose ordinals and comparisons follow declaration order: OK 0, WARN
 * 1, BAD 2.
 */
package com.cysator.app.ui

enum class DiagState { OK, WARN, BAD }
