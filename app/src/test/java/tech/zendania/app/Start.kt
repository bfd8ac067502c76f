/*
 * Launches the checkout under Robolectric with the amounts and optional phone details given as
 * system properties, waits until the screens are idle, and prints every text of the screen
 * reached. Each text goes on its own line, top to bottom.
 */
package tech.zendania.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * Starts the checkout under Robolectric as a merchant app would and prints the texts of the
 * screen it reaches: mvn test -Dtest=Start -Dtotal=12.50 -Dtax=2.10 [-Dphone=… -Dcountry=…]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = stopKoin()

    @Test
    fun start() {
        startCheckout(
            total = System.getProperty("total", "0").toDouble(),
            tax = System.getProperty("tax", "0").toDouble(),
            phoneNumber = System.getProperty("phone")?.takeIf { it.isNotBlank() },
            countryCode = System.getProperty("country")?.takeIf { it.isNotBlank() },
        )
        compose.waitForIdle()
        // Unmerged tree, so each node reports only its own text.
        println(texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
    }

    /**
     * Depth-first: a node's editable text, then its text pieces joined by spaces, then its
     * children's texts; blank texts are dropped.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        ).filter { it.isNotBlank() } + node.children.flatMap(::texts)
}
