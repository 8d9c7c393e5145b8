package com.renlania.gateway.data

import com.renlania.gateway.data.db.AttemptEntity
import com.renlania.gateway.data.db.AttemptState

/**
 * An attempt is observed as finished once its state leaves [AttemptState.SENDING].
 */
internal val attemptFinished: suspend (AttemptEntity) -> Boolean =
    { it.state != AttemptState.SENDING }
