package com.elreren.club

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// "Door system" section with the connection test and the key import buttons.
internal class DoorAdminControls(
    private val act: Action,
    private val d: Loader,
) {
    /**
     * Both buttons take act.busy and start their task through act.run.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            SectionTitle("Door system")
            SecondaryButton("Test connection", act.busy) {
                act.run { testDoorConnection(act) }
            }
            SecondaryButton("Import keys set up in the PDK app", act.busy) {
                // Only the import task receives the loader d; the connection test gets act alone.
                act.run { importDoorKeys(act, d) }
            }
        }
    }
}

// Asks the door system whether it answers, and shows what it reports.
internal suspend fun testDoorConnection(act: Action) {
    val r = Api.call("POST", "api/admin/door/test")
    act.info = r["message"].strOrNull ?: "Connected."
}

// Brings in the phone keys already set up in the PDK app, then reloads the door status.
internal suspend fun importDoorKeys(act: Action, d: Loader) {
    val r = Api.call("POST", "api/admin/door/import")
    act.info = "Imported ${r["imported"].int ?: 0} keys."
    d.reload()
}
