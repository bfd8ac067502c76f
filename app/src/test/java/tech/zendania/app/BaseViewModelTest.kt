/*
 * Checks the base ViewModel through a small Probe: actions become result flows, results are folded
 * into a list of names, and each result also becomes an effect. Probe's emitOnStart dispatches
 * Once, so every test sees one "once" more than it dispatched itself. Each test idles the main
 * Looper before asserting, so the work posted there has run.
 */
package tech.zendania.app

import android.os.Looper
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.zendania.core.common.Action
import tech.zendania.core.common.Effect
import tech.zendania.core.common.InfiniteState
import tech.zendania.core.common.Result
import tech.zendania.core.common.ViewModel

/** The rules that every view model rests on. */
@RunWith(RobolectricTestRunner::class)
class BaseViewModelTest {
    private enum class Act : Action { Forever, Once }
    private data class Res(val name: String) : Result
    private data class Seen(val names: List<String> = emptyList()) : InfiniteState
    private data class Eff(val name: String) : Effect

    /** Forever emits and never ends; emitOnStart dispatches Once. */
    private class Probe : ViewModel<Act, Res, Seen, Eff>(Seen()) {
        override suspend fun Act.process(): Flow<Res> = when (this) {
            // Emits one result and then suspends until cancelled, so its flow never completes.
            Act.Forever -> flow { emit(Res("forever")); awaitCancellation() }
            Act.Once -> flowOf(Res("once"))
        }

        /**
         * State keeps every result's name in arrival order, so the test can count how many times
         * each action produced a result.
         */
        override fun Seen.plus(result: Res) = Seen(names + result.name)

        override fun Res.effect() = Eff(name)

        override suspend fun FlowCollector<Res>.emitOnStart() = dispatch(Act.Once)
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun theActionThatEmitOnStartDispatchesRuns() {
        val probe = Probe()
        val state = probe.observeState()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("once"), state.value.names)
    }

    @Test
    fun aNeverEndingActionDoesNotBlockAnother() {
        val probe = Probe()
        probe.dispatch(Act.Forever)
        probe.dispatch(Act.Once)
        shadowOf(Looper.getMainLooper()).idle()
        // Sorted because the two flows may interleave in either order; "once" appears twice, once
        // from emitOnStart and once from the dispatched action.
        assertEquals(listOf("forever", "once", "once"), probe.observeState().value.names.sorted())
    }

    @Test
    fun anEffectEmittedBeforeAnyoneCollectsArrivesOnce() {
        val probe = Probe()
        probe.dispatch(Act.Once)
        shadowOf(Looper.getMainLooper()).idle()
        // Two effects, from the start action and the dispatched one; the empty second take shows
        // that an effect is delivered only once, even though nothing was collecting when it was
        // emitted.
        assertEquals(listOf(Eff("once"), Eff("once")), probe.takeEffects())
        assertEquals(emptyList<Eff>(), probe.takeEffects())
    }
}
