/*
 * Renders a status filter whose options are built from the loader's status_counts. The chosen
 * status is written into the caller-owned state, and the loader's error text follows the filter.
 */
package com.elreren.club

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MessagesAdminStatusItem(
    private val loader: Loader,
    private val state: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            // The empty-string option, labelled All, comes first. Each status_counts entry then
            // adds its status, paired with its formatted label and its count n in parentheses.
            val statusOptions = listOf("" to "All") + getList(loader.data["status_counts"])
                .map {
                    getStr(it["status"]) to "${Fmt.label(getStr(it["status"]))} (${getStr(it["n"])})"
                }
            // A pick replaces state.value. The empty string stands for no status filter.
            Choice(
                label = "Status (last 30 days)",
                options = statusOptions,
                selected = state.value,
            ) { state.value = it }
        }
        ErrorText(loader.error)
    }
}
