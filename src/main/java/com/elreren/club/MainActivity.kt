package com.elreren.club

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Api.init(this)
        // On a 401, drop the member and empty the route stack so no pushed detail screen outlives
        // the session.
        Api.onUnauthorized = { Session.member = null; Nav.clear() }

        // Credentials for an automatic sign-in; nothing assigns them here.
        var autoEmail: String? = null
        var autoPassword: String? = null

        setContent {
            ClubTheme {
                // Keyed on Unit, so this runs once when first composed, not on every
                // recomposition.
                LaunchedEffect(Unit) {
                    if (autoEmail != null && autoPassword != null) {
                        // Sign-in failures are swallowed; restoring is cleared here because
                        // restore() is skipped on this path.
                        try { Session.signIn(autoEmail!!, autoPassword!!) } catch (_: Exception) {}
                        Session.restoring = false
                    } else {
                        Session.restore()
                    }
                }
                Surface(modifier = Modifier.fillMaxSize(), color = Palette.paper) {
                    AppRoot(startTab = startTab, startAdmin = startAdmin)
                }
            }
        }
    }

    /**
     * Plain vars, not state: AppRoot reads them when composed, and later changes trigger no
     * recomposition.
     */
    companion object {
        var startTab: String? = null
        var startAdmin: String? = null
    }
}
