package util

import state.Slot

/** Hands a slot's new state to its listener. */
class Update(private val slot: Slot, private val state: Any?, val kind: Int) : Runnable {
    override fun run() {
        slot.listener(state)
    }
}
