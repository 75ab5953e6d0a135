package net.alvanix.app.wg.android.backend.impl

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.json.JsonMapper

/**
 * Holds the application context, dispatchers and JSON mapper, all supplied by Hilt through
 * constructor injection; the class declares no body of its own.
 */
class BackendResolverImpl @Inject constructor(
    @ApplicationContext val appContext: Context,
    val appDispatchers: AppDispatchers,
    val jsonMapper: JsonMapper
)
