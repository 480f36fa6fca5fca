/*
 * Renders a children section inside a lazy list item: a section title, then a card with one text
 * line per name in kids, in list order; an empty list still yields the title and an empty card.
 */
package com.elreren.club

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One [FamilyScreen] row: the "Children" section, one line per child name. */
class FamilyChildrenItem(
    private val kids: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        SectionTitle("Children")
        Card {
            for (k in kids) Text(k, color = Palette.ink, modifier = Modifier.padding(vertical = 3.dp))
        }
    }
}
