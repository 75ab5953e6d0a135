/*
 * Holds state shared by screen ViewModels: a repository, the application context and the version
 * name, all lateinit so reading one before it is set throws, plus a UI event flow fragments
 * collect.
 */
package net.alvanix.app.wg.android.ui.fragments.base

import android.content.Context
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import net.alvanix.app.wg.android.data.repository.entrypoint.EntryPointRepository

abstract class BaseViewModel : ViewModel() {

    lateinit var entryPointRepository: EntryPointRepository
    lateinit var appContext: Context
    lateinit var appVersionName: String

    // ─── события для Fragment (тосты и т.п.) ───
    protected val _events = MutableSharedFlow<UiEvent>()
    val events = _events
}
