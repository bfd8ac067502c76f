package tech.zendania.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = stopKoin()

    @Test
    fun withoutPhoneNumberShowsThePhoneScreenWithTheTotal() {
        startCheckout()
        compose.onNodeWithText("Total: 12.50").assertExists()
        compose.onNodeWithText("Pay now").assertIsNotEnabled()
    }
}
