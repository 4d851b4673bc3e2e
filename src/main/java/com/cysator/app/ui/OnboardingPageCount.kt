/*
 * Returns the fixed page count 3 each time it is invoked.
 */
package com.cysator.app.ui

internal object OnboardingPageCount : () -> Int {
    override fun invoke(): Int {
        return 3
    }
}
