package com.galvito.account

/** A purchasable subscription offer. */
data class Offer(
    val id: String,
    val title: String,
    /** Display price. */
    val price: String,
    /** ISO-8601 billing period ("P1M"); shortened by periodLabel for display. */
    val period: String,
    val isAddOn: Boolean,
    /** The underlying store object. */
    val raw: Any,
    /** The store offers a trial on this product. */
    val hasFreeTrial: Boolean = false,
)
