/*
 * Click handler that calls pick with its stored server's id, passing the model and onClose along.
 */
package com.garsatro.vpn

internal class ServerPickAction2(
    private val server: Server,
    private val model: AppModel,
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke() {
        pick(model, onClose, server.id)
    }
}
