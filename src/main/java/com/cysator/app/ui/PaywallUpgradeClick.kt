package com.cysator.app.ui

// Click handler of a plan button: passes the plan id on to the caller.
internal fun upgradeClick(onUpgrade: (String) -> Unit, id: String): () -> Unit = { onUpgrade(id) }
