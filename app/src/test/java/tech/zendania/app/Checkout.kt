package tech.zendania.app

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

/** Starts the checkout as a merchant app would. */
fun startCheckout(
    total: Double = 12.50,
    tax: Double = 2.10,
    phoneNumber: String? = null,
    countryCode: String? = null,
): ActivityScenario<CheckoutActivity> =
    ActivityScenario.launchActivityForResult(
        Intent(ApplicationProvider.getApplicationContext(), CheckoutActivity::class.java)
            .putExtra(CheckoutActivity.EXTRA_TOTAL, total)
            .putExtra(CheckoutActivity.EXTRA_TAX, tax)
            .putExtra(CheckoutActivity.EXTRA_PHONE_NUMBER, phoneNumber)
            .putExtra(CheckoutActivity.EXTRA_COUNTRY_CODE, countryCode),
    )
