package net.alvanix.app.wg.android.ui.fragments.base

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

/**
 * Единый базовый фрагмент:
 *    • обработка UiEvent (Toast)
 *    • хелпер repeatOnStart { … } для любых flow-коллекторов
 */
abstract class BaseFragment<VM : BaseViewModel> : Fragment() {

    /** ViewModel определяется в наследнике */
    abstract val viewModel: VM

    /** на каждом фрагменте обязаны показать версию приложения */
    abstract val appVersionNameView: AppCompatTextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // ─ события ViewModel ─
        repeatOnStart {
            // Collection pauses below STARTED. The events flow has no replay, so anything emitted
            // while paused is dropped, not queued.
            viewModel.events.collect { event ->
                onUiEvent(event)
            }
        }

        // ─ версия приложения ─
        appVersionNameView.text = viewModel.appVersionName
    }

    /**
     * По-умолчанию обрабатываем только ShowMessageUiEvent (Toast).
     * Дочерние фрагменты могут переопределить или расширить поведение, вернув true.
     */
    open fun onUiEvent(event: UiEvent): Boolean = when (event) {
        is ShowMessageUiEvent -> {
            // requireContext is safe here because events are only collected while the view is at
            // least STARTED.
            Toast.makeText(
                requireContext(),
                event.message,
                if (event.isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            ).show()
            // Returning true marks the event as handled for overriding fragments.
            true
        }

        else -> false
    }

    /**
     * Хелпер: запускает [block] в lifecycleScope представления
     * и перезапускает его каждый раз, когда жизненный цикл снова достигает STARTED.
     */
    fun repeatOnStart(block: suspend () -> Unit) {
        // Uses the view's lifecycle so the job is cancelled when the view is destroyed. Calling
        // this before onCreateView returns a view throws.
        viewLifecycleOwner.lifecycleScope.launch {
            // The block is cancelled on STOP and restarted from the beginning on each START.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                block()
            }
        }
    }
}
