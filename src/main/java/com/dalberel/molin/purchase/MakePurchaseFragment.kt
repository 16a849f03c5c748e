/*
 * A FragmentActivity that lists purchasable products in two RecyclerViews, one for in-app items
 * and one for subscriptions. onCreate inflates the layout, attaches an adapter to each list,
 * creates the BillingViewModel and observes its two SkuDetail streams. Each observer pushes the
 * lists it receives into its own adapter. A tap on an item reaches the adapter subclass's
 * onPurchaseClick, which calls back into the activity to launch the billing flow. The close icon
 * finishes the activity.
 */
package com.dalberel.molin.purchase

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.ui.viewmodels.BillingViewModel
import com.kotlin.trivialdrive.billingrepo.localdb.SkuDetail
import com.nicesongs.fanchangyueyu.R
import com.dalberel.molin.MarketLauncher

// MakePurchaseFragment displays the in-app and subscription SkuDetail lists to the user.
// It provides them an opportunity to select one and purchase.
class MakePurchaseFragment : FragmentActivity() {
    private val logTag = "MakePurchaseFragment"

    private lateinit var billingViewModel: BillingViewModel

    private fun setupRecyclerView(rvInventory: RecyclerView, adapter: PurchaseAdapter) {
        rvInventory.layoutManager = LinearLayoutManager(rvInventory.context)
        rvInventory.adapter = adapter
    }

    /**
     * Reached only from adapter clicks, after onCreate has initialised the lateinit
     * billingViewModel.
     */
    private fun startPurchase(view: View, skuDetails: SkuDetail) {
        // The activity itself is passed as the host the billing flow is launched from.
        billingViewModel.launchBillingFlow(this, skuDetails)
        Log.d(logTag, "starting purchase flow for SkuDetail:\n $skuDetails")
    }

    fun goToManageYourSubs(view: View) {
        // Opens the store's subscription management page through MarketLauncher.
        MarketLauncher.openUrl(this, "https://play.google.com/store/account/subscriptions")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(logTag, "onViewCreated")
        setContentView(R.layout.fragment_make_purchase)
        // Set up inApp list
        val inAppAdapter = InAppAdapter(this)
        // Both adapters hold this activity so their click handlers can start purchases.
        val subsAdapter = SubsAdapter(this)

        val inAppRecyclerView:RecyclerView = findViewById(R.id.inapp_inventory)
        setupRecyclerView(inAppRecyclerView, inAppAdapter)

        val subsRecyclerView: RecyclerView = findViewById(R.id.subs_inventory)
        setupRecyclerView(subsRecyclerView, subsAdapter)

        // The view model must exist before the observers below subscribe to its lists.
        billingViewModel = BillingViewModel(application)
        // Observing with this activity as LifecycleOwner delivers updates only while it is active
        // and drops the observer when it is destroyed.
        billingViewModel.inAppSkus().observe(this, InAppListObserver(inAppAdapter))
        billingViewModel.subscriptionSkus().observe(this, SubsListObserver(subsAdapter))

        // Closing simply finishes the activity, with no purchase started.
        findViewById<ImageView>(R.id.close).setOnClickListener {
            finish()
        }

    }

    private class InAppListObserver(
            private val adapter: InAppAdapter
    ) : Observer<List<SkuDetail>> {
        /**
         * A null list is ignored, so the adapter keeps showing its previous contents.
         */
        override fun onChanged(list: List<SkuDetail>?) {
            list?.run {
                adapter.submitList(this)
            }
        }
    }

    private class SubsListObserver(
            private val adapter: SubsAdapter
    ) : Observer<List<SkuDetail>> {
        override fun onChanged(list: List<SkuDetail>?) {
            list?.run {
                adapter.submitList(this)
            }
        }
    }

    class InAppAdapter constructor(
            private val fragment: MakePurchaseFragment
    ) : PurchaseAdapter() {
        override fun onPurchaseClick(item: SkuDetail) {
            // The list view is looked up again by id only to satisfy startPurchase's view
            // parameter.
            val inAppRecyclerView = fragment.findViewById<RecyclerView>(R.id.inapp_inventory)
            fragment.startPurchase(inAppRecyclerView, item)
        }
    }

    class SubsAdapter constructor(
            private val fragment: MakePurchaseFragment
    ) : PurchaseAdapter() {
        override fun onPurchaseClick(item: SkuDetail) {
            // Same lookup as the in-app adapter, but against the subscription list.
            val subsRecyclerView = fragment.findViewById<RecyclerView>(R.id.subs_inventory)
            fragment.startPurchase(subsRecyclerView, item)
        }
    }
}
