/*
 * Holds one category's id and display name, compared by value.
 */
package com.melderix.models

data class Category(val categoryId: String, val categoryName: String)
