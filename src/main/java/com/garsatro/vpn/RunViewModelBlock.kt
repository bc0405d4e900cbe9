/*
 * Suspends until the given block completes, and its exceptions pass through to the caller.
 */
package com.garsatro.vpn

/** Выполняет переданный блок в корутине ViewModel. */
private suspend fun runViewModelBlock(block: suspend () -> Unit) {
    block.invoke()
}
