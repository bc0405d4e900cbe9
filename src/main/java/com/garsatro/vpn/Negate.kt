/*
 * Suspend function object that returns the opposite of the Boolean it is given.
 */
package com.garsatro.vpn

internal class Negate : suspend (Boolean) -> Boolean {
    public override suspend operator fun invoke(on: Boolean): Boolean {
        return !on
    }
}
