package com.dalberel.molin.purchase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.kotlin.trivialdrive.billingrepo.localdb.SkuDetail
import com.nicesongs.fanchangyueyu.R

/**
 * The rows of one product list (title, price, description). A tap on a row calls onPurchaseClick.
 */
abstract class PurchaseAdapter : ListAdapter<SkuDetail, PurchaseAdapter.ViewHolder>(SkuDiff) {

    abstract fun onPurchaseClick(item: SkuDetail)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.purchase_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.title.text = item.title
        holder.price.text = item.price
        holder.description.text = item.description
        holder.itemView.setOnClickListener { onPurchaseClick(item) }
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.purchase_title)
        val price: TextView = v.findViewById(R.id.purchase_price)
        val description: TextView = v.findViewById(R.id.purchase_description)
    }
}

private object SkuDiff : DiffUtil.ItemCallback<SkuDetail>() {
    override fun areItemsTheSame(oldItem: SkuDetail, newItem: SkuDetail): Boolean = oldItem.sku == newItem.sku

    override fun areContentsTheSame(oldItem: SkuDetail, newItem: SkuDetail): Boolean = oldItem == newItem
}
