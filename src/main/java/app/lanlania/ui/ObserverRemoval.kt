package app.lanlania.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer from its owner when the effect is disposed. */
internal class ObserverRemoval(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Must run on disposal, or the observer stays registered after the effect leaves.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
