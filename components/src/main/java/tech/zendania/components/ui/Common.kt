/*
 * Shared Compose building blocks for the checkout screens. The total line takes its amount from
 * the LocalTotalAmount composition local rather than from a parameter, so it shows a real total
 * only below a composition that provides one.
 */
package tech.zendania.components.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/** The total that the payment was started with; the start provides it. */
val LocalTotalAmount = compositionLocalOf { 0.0 }

@Composable
fun Error(error: String?) {
    // A null error falls back to the generic message, so callers can pass a throwable's nullable
    // message straight through.
    Text(
        text = error ?: "Something went wrong",
        color = MaterialTheme.colors.error,
        modifier = Modifier.padding(16.dp),
    )
}

@Composable
fun Loading() {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

@Composable
fun ScrollableTopLevelColumn(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Scroll is applied before padding, so the padding scrolls along with the content instead of
    // framing a fixed viewport.
    Column(modifier = modifier.verticalScroll(rememberScrollState()).padding(16.dp), content = content)
}

@Composable
fun TotalAmount(modifier: Modifier = Modifier) {
    // Locale.US keeps a dot as the decimal separator on every device. For example, 12.5 shows as
    // "Total: 12.50", and with no provider the default 0.0 shows as "Total: 0.00".
    Text(
        text = "Total: " + String.format(Locale.US, "%.2f", LocalTotalAmount.current),
        style = MaterialTheme.typography.h6,
        modifier = modifier,
    )
}
