/*
 * Binds a fixed list of categories to item_category rows that show each name, and hands the
 * clicked category to the callback the screen supplied.
 */
package com.melderix.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melderix.R
import com.melderix.models.Category

/**
 * One row per category. A click, or OK on the focused row, calls onClick.
 */
class CategoryAdapter(
    private val categories: List<Category>,
    private val onClick: (Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.category_name)

        /**
         * The listener is set again on every bind because a recycled holder moves to another
         * category; a listener set only once would report the old one.
         */
        fun bind(category: Category) {
            name.text = category.categoryName
            itemView.setOnClickListener { onClick(category) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(categories[position])
    }

    /**
     * The list is fixed at construction, and the adapter offers no way to change it.
     */
    override fun getItemCount() = categories.size
}
