// Stand-in for Google Play Billing's product details: one product the billing stand-in lists.
package com.kotlin.trivialdrive.billingrepo.localdb

data class SkuDetail(
    val sku: String,
    val type: String,
    val price: String,
    val title: String,
    val description: String
)
