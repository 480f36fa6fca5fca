package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope

/**
 * Card body for the admin home list; vis and open are passed straight to AdminHomeCardContent.
 */
class AdminHomeItem(private val vis: Loader, private val open: Int) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Card {
            // Builds the card content and runs it in the Card's own scope via this.
            AdminHomeCardContent(vis, open)(this)
        }
    }
}

/** The admin home card: the stats, then a row for each admin pane. */
fun AdminHomeCardContent(vis: Loader, open: Int): @Composable (ColumnScope) -> Unit = { card ->
    AdminHomeStats(vis, open)()
    Divider()
    AdminHomeGroupRows(adminPanes, open)(card)
}
