/*
 * Base class for every screen's view model, tying actions, results, state and one-off effects
 * together on top of the AndroidX view model scope.
 */
package tech.zendania.core.common

import androidx.lifecycle.viewModelScope as androidxViewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * A unidirectional view model: each dispatched action runs [process] in a coroutine of its own,
 * so an action whose flow never ends does not hold back the others. Every result is folded into
 * the state through [plus] and turned into a side effect through [effect]. Effects are buffered
 * until collected, and each reaches one collector once.
 *
 * The pipeline starts on the first dispatch or observation, never in the constructor, because a
 * subclass's properties are not set yet while this constructor runs. [emitOnStart] runs once
 * when it starts; an action that it dispatches is queued and runs like any other.
 */
abstract class ViewModel<A : Action, R : Result, S : InfiniteState, E : Effect>(
    initialState: S,
) : androidx.lifecycle.ViewModel() {

    protected val viewModelScope: CoroutineScope
        get() = androidxViewModelScope

    /**
     * The channel is unlimited, so dispatch's trySend never fails for lack of room. Actions sent
     * before the pipeline starts wait here.
     */
    private val actions = Channel<A>(Channel.UNLIMITED)
    /**
     * Only the single collector in start writes this, so results are folded one at a time, in the
     * order they arrive.
     */
    private val state = MutableStateFlow(initialState)
    private val effects = Channel<E>(Channel.UNLIMITED)
    /**
     * compareAndSet makes start run once, even when the first calls come from several threads at
     * the same time.
     */
    private val started = AtomicBoolean(false)

    protected abstract suspend fun A.process(): Flow<R>

    protected abstract fun S.plus(result: R): S

    protected abstract fun R.effect(): E

    protected abstract suspend fun FlowCollector<R>.emitOnStart()

    /**
     * The action is queued before starting, so it is already in the channel when the loop first
     * reads.
     */
    fun dispatch(action: A) {
        actions.trySend(action)
        start()
    }

    fun observeState(): StateFlow<S> {
        start()
        return state
    }

    fun observeSideEffect(): Flow<E> {
        start()
        return effects.receiveAsFlow()
    }

    private fun start() {
        // Every call after the first returns here at once.
        if (!started.compareAndSet(false, true)) return
        viewModelScope.launch {
            // channelFlow lets the child coroutines send results concurrently into one flow, which
            // the outer collect then folds in sequence.
            channelFlow {
                launch { flow { emitOnStart() }.collect { send(it) } }
                for (action in actions) {
                    // Each action gets its own child coroutine, so results from actions running at
                    // the same time interleave in whatever order they are emitted.
                    launch { action.process().collect { send(it) } }
                }
            }.collect { result ->
                state.value = state.value.plus(result)
                // Every result yields an effect, even a neutral one. The state is set first, so a
                // collector reacting to an effect already sees the new state.
                effects.send(result.effect())
            }
        }
    }
}
