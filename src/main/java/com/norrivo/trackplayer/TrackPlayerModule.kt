package com.norrivo.trackplayer

import androidx.media3.common.Player

internal fun addToPlayerAndPrepareIfInitiallyEmpty(
    player: Player,
    addedItemCount: Int,
    add: () -> Unit,
) {
    // The item count is read before add() runs, because afterwards it is no longer zero. prepare()
    // happens only on the first items added to an empty player.
    val shouldPrepare = player.mediaItemCount == 0 && addedItemCount > 0
    add()

    if (shouldPrepare) {
        player.prepare()
    }
}
