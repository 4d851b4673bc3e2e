/*
 * Click handler that routes the view model to the DETAIL screen.
 */
package com.cysator.app.ui

internal class HeroDetailAction(private val vm: ParkViewModel) : (() -> Unit) {
  override fun invoke() { vm.route = ParkViewModel.Route.DETAIL }
}
