// Stand-in for Google Play Billing, answers unpaid: it lists the products it was given, starts no
// payment and unlocks nothing.
package app.billing.ui.viewmodels

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.kotlin.trivialdrive.billingrepo.localdb.SkuDetail

class BillingViewModel(application: Application) : AndroidViewModel(application) {
    private val inAppSkuList = MutableLiveData<List<SkuDetail>>(inAppProducts.toList())
    private val subscriptionSkuList = MutableLiveData<List<SkuDetail>>(subscriptionProducts.toList())

    fun inAppSkus(): LiveData<List<SkuDetail>> = inAppSkuList

    fun subscriptionSkus(): LiveData<List<SkuDetail>> = subscriptionSkuList

    /** Starts no payment: the flow is only recorded, and the answer is unpaid. */
    fun launchBillingFlow(activity: Activity, skuDetail: SkuDetail) {
        launchedFlows.add(skuDetail)
    }

    companion object {
        var inAppProducts: MutableList<SkuDetail> = mutableListOf(
            SkuDetail("remove_ads", "inapp", "USD 1.99", "Remove ads", "Play every song without ads")
        )
        var subscriptionProducts: MutableList<SkuDetail> = mutableListOf(
            SkuDetail("monthly_pass", "subs", "USD 0.99", "Monthly pass", "Every song, renewed monthly")
        )
        val launchedFlows: MutableList<SkuDetail> = mutableListOf()
    }
}
