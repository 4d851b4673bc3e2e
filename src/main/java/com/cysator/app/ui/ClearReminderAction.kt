package com.cysator.app.ui

// Minimal VM bridge actions
class ClearReminderAction(private val vm: ParkViewModel) : () -> Unit {
    override fun invoke() {
        // Null is passed where PickReminderTimeAction passes a time in milliseconds.
        vm.setReminder(null)
    }
}
