/*
 * Describes a named prompt style, with its category.
 */
package com.solvozo.app

data class MobileStyle(
    val id: String,
    val name: String,
    val prompt: String,
    val category: String,
)
