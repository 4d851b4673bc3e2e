/*
 * Immutable value holding a brand name and an optional logo slug, compared by both fields.
 */
package com.cysator.app.data

data class CatalogBrand(val name: String, val logoSlug: String?)
