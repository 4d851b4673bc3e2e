/*
 * Passes its fixed minute count to vm.setReminderInMinutes on each invocation.
 */
package com.cysator.app.ui

class SetReminderMinutesAction(private val vm: ParkViewModel, private val min: Int) : () -> Unit {
    override fun invoke() {
        vm.setReminderInMinutes(min)
    }
}
