/*
 * Hosts the app's Compose UI. The activity sets light edge-to-edge bars, initialises Api, records
 * deep-link targets in companion vars, and starts session restore before composing AppRoot.
 * MainTabs reads those targets once to pick the opening tab and possibly open an admin page. It
 * then shows either the top route of Nav.stack under a back-enabled top bar, or the five-tab
 * bottom navigation. LoginScreen gathers email and password and hands them to Session.signIn
 * through a remembered action that tracks busy and error state.
 */
package com.elreren.club

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep light system bars to match paper.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                Color.TRANSPARENT, Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                Color.TRANSPARENT, Color.TRANSPARENT,
            ),
        )
        // Api is initialised with the activity before Session or any screen calls it. The
        // unauthorized hook signs out locally by dropping the member and every pushed route, so no
        // detail screen stays open once a token is rejected.
        Api.init(this)
        Session.ensureTopic()
        Api.onUnauthorized = { Session.member = null; Nav.clear() }

        // Credentials for an automatic sign-in; nothing assigns them here.
        var autoEmail: String? = null
        var autoPassword: String? = null
        // Runs before setContent so a link in the launching intent is already stored in startTab
        // or startAdmin when MainTabs first reads them.
        handleDeepLink(intent)

        setContent {
            ClubTheme {
                // Runs once when this content first composes. On the restore path it calls
                // Session.restore, which clears Session.restoring on every path, whether the
                // stored token is valid, rejected, absent or the call fails.
                LaunchedEffect(Unit) {
                    if (autoEmail != null && autoPassword != null) {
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
     * A link arriving while the activity is alive only updates the companion vars; MainTabs acts
     * on them only when it next enters composition afresh.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        val host = uri.host ?: return
        val segments = uri.pathSegments.orEmpty()
        when {
            host == "pulse" && segments.firstOrNull() == "admin" ->
                startAdmin = uri.lastPathSegment
            uri.scheme == "memberapp" && host == "club" ->
                segments.firstOrNull()?.let { startTab = it }
        }
    }

    /**
     * Deep-link targets live here so the composables can read them without passing the Intent down.
     * Both stay null when no matching link arrived.
     * Plain vars, not state: AppRoot reads them when composed, and later changes trigger no
     * recomposition.
     */
    companion object {
        var startTab: String? = null
        var startAdmin: String? = null
    }
}

@Composable
fun MainTabs() {
    // The initial tab is computed once and kept across recompositions. startTab is matched against
    // enum names ignoring case, so "directory" gives Directory and "dude" gives Dude. With no
    // match, it falls back to Account when an admin link is pending and to Calendar otherwise.
    var tab by remember {
        mutableStateOf(
            Tab.entries.firstOrNull { it.name.equals(MainActivity.startTab, ignoreCase = true) }
                ?: if (MainActivity.startAdmin != null) Tab.Account else Tab.Calendar,
        )
    }

    // Open the admin deep link once, if the member is an admin.
    LaunchedEffect(Unit) {
        // The pending admin target is consumed once. It is cleared afterwards whether or not it
        // was opened, so a non-admin's link is simply dropped and a later composition neither
        // reopens it nor preselects Account again.
        val startAdmin = MainActivity.startAdmin
        if (startAdmin != null && Session.isAdmin()) {
            openAdmin(startAdmin)
        }
        MainActivity.startAdmin = null
    }

    // Android back peels nested pushes to the underlying screen.
    BackHandler(enabled = Nav.stack.isNotEmpty()) { Nav.pop() }

    val top = Nav.stack.lastOrNull()
    // While any route is pushed, it fills the screen and the early return hides the bottom bar.
    // The remembered tab survives because the remember call sits above this branch.
    if (top != null) {
        Scaffold(
            topBar = { ClubTopBar(title = top.title, popable = true) },
            containerColor = Palette.paper,
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                // Keying on stack depth gives each push or pop a fresh composition for the top
                // route, so state remembered inside one route's content is not carried into the
                // next.
                key(Nav.stack.size) { top.content() }
            }
        }
        return
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Palette.paper) {
                Tab.entries.forEach { t ->
                    val badged = t == Tab.Directory && Session.canEdit
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = {
                            if (badged) {
                                BadgedBox(badge = { Badge { Text("!") } }) {
                                    Icon(t.glyph, contentDescription = t.label, modifier = Modifier.size(24.dp))
                                }
                            } else {
                                Icon(t.glyph, contentDescription = t.label, modifier = Modifier.size(24.dp))
                            }
                        },
                        label = { Text(t.label) },
                        colors = NavigationBarItemDefaults.colors(
                            indicatorColor = Palette.bone,
                            selectedIconColor = Palette.ink,
                            selectedTextColor = Palette.inkSoft,
                            unselectedIconColor = Palette.ash,
                            unselectedTextColor = Palette.ash,
                        ),
                    )
                }
            }
        },
        containerColor = Palette.paper,
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Covers every Tab entry, so a new entry needs its own branch here.
            when (tab) {
                Tab.Calendar -> CalendarScreen()
                Tab.Dude -> DudeScreen()
                Tab.Directory -> DirectoryScreen()
                Tab.Service -> ServiceScreen()
                Tab.Account -> AccountScreen()
            }
        }
    }
}

@Composable
fun LoginScreen() {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Supplies the busy flag for the button and the error shown below the fields, and wraps the
    // sign-in call.
    val action = rememberAction()
    val uriHandler = LocalUriHandler.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.paper)
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        Image(
            painter = painterResource(R.drawable.club_logo),
            contentDescription = null,
            modifier = Modifier.size(120.dp),
        )
        Spacer(Modifier.height(16.dp))
        Text(
            Club.name,
            color = Palette.ink,
            fontSize = 26.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = displayFont,
            textAlign = TextAlign.Center,
        )
        Muted("Members sign in")
        Spacer(Modifier.height(24.dp))

        Field(
            label = "Email",
            value = email,
            onValueChange = { email = it },
            keyboardType = KeyboardType.Email,
        )
        Field(
            label = "Password",
            value = password,
            onValueChange = { password = it },
            keyboardType = KeyboardType.Password,
            password = true,
        )
        ErrorText(action.error)

        // Enabled only when both fields are non-blank; Session.signIn trims the email but sends
        // the password exactly as typed.
        PrimaryButton(
            text = "Sign in",
            busy = action.busy,
            enabled = email.isNotBlank() && password.isNotBlank(),
            onClick = { action.run { Session.signIn(email, password) } },
        )
        // Both links are built from Club.website plus a fixed path.
        TextButton(onClick = { uriHandler.openUri("${Club.website}/signup") }) {
            Text("Move here ›", color = Palette.ink, fontWeight = FontWeight.SemiBold)
        }
        TextButton(onClick = { uriHandler.openUri("${Club.website}/support.html") }) {
            Text("Need an invite? Ask a member.", color = Palette.ink, fontWeight = FontWeight.SemiBold)
        }
    }
}
