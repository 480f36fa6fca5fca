/*
 * Holds the shared Compose building blocks the club screens draw with: a theme that maps the club
 * palette onto Material colours, the root switch between sign-in and tabs, and cards, rows,
 * fields, buttons, dialogs, pickers and icon helpers. Most components take their colours from
 * Palette directly. Material widgets given no colours, such as text fields, chips and switches,
 * fall back to the scheme set in ClubTheme. Several functions are thin aliases that forward to
 * another one here, so changing the target changes every alias. Icons are drawn by calling an
 * ImageVector through the invoke operator declared near the end.
 */
package com.elreren.club

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared components of the club's screens, in the club palette.

/** Headline face for names and titles. */
val displayFont: FontFamily = FontFamily.Serif

/**
 * Feeds the club palette into a light Material colour scheme, so widgets with no explicit colours
 * get accent2 as primary and ink on paper; screens must sit inside it for text fields, chips and
 * switches to use club colours.
 */
@Composable
fun ClubTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Palette.accent2, secondary = Palette.accent, background = Palette.paper,
            surface = Palette.paper, onSurface = Palette.ink, onBackground = Palette.ink,
        ),
        content = content,
    )
}

/** Signed-out members see LoginScreen, signed-in ones the tabs; a spinner while the token is checked. */
@Composable
fun AppRoot(startTab: String?, startAdmin: String?) {
    // The branches are checked in order: while restoring is true the member is not looked at, so a
    // half-restored session shows neither LoginScreen nor the tabs.
    when {
        Session.restoring -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LoadingRow() }
        Session.member == null -> LoginScreen()
        else -> MainTabs()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClubTopBar(title: String, popable: Boolean) {
    TopAppBar(
        title = { Text(title, color = Palette.ink, fontWeight = FontWeight.SemiBold) },
        navigationIcon = {
            if (popable) IconButton(onClick = { Nav.pop() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Palette.ink)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Palette.paper),
    )
}

@Composable
fun ScreenList(modifier: Modifier = Modifier, content: LazyListScope.() -> Unit) {
    // Shared scroll container: 16 dp padding around the list, a 10 dp gap between items, and it
    // fills all the space it is given.
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // Modifier order matters: clip comes before background so the fill is rounded, the border uses
    // the same 12 dp shape, and padding comes last so content sits 14 dp inside the border.
    Column(
        modifier.fillMaxWidth().clip(shape).background(Palette.surface).border(1.dp, Palette.line, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/**
 * Secondary text in inkSoft; size is in sp, 14 by default, and the captions in this file pass 12
 * or 13.
 */
@Composable
fun Muted(text: String, size: Int = 14) = Text(text, color = Palette.inkSoft, fontSize = size.sp)

@Composable
fun SectionTitle(text: String) =
    Text(text, color = Palette.ink, fontWeight = FontWeight.SemiBold, fontSize = 16.sp,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))

/**
 * Alias of SectionTitle, so both render identically and a style change there changes both.
 */
@Composable
fun SectionHead(text: String) = SectionTitle(text)

/**
 * Headline text in the serif displayFont; size has no default and is read as sp.
 */
@Composable
fun Display(text: String, size: Int) =
    Text(text, color = Palette.ink, fontSize = size.sp, fontWeight = FontWeight.SemiBold, fontFamily = displayFont)

@Composable
fun Detail(label: String, value: String) {
    // The label column is fixed at 90 dp, so values line up across stacked Detail rows; a longer
    // label wraps inside that width.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = Palette.inkSoft, modifier = Modifier.width(90.dp))
        Text(value, color = Palette.ink)
    }
}

@Composable
fun ErrorText(text: String?) {
    // Draws nothing for null, empty or whitespace-only text, so callers can pass their error state
    // on every recomposition without checking it.
    if (!text.isNullOrBlank()) Text(text, color = Palette.accent, fontSize = 14.sp)
}

/**
 * Alias of ErrorText with the same blank handling.
 */
@Composable
fun InlineError(text: String?) = ErrorText(text)

@Composable
fun InfoText(text: String?) {
    // Same blank rule as ErrorText, but in the going colour rather than accent.
    if (!text.isNullOrBlank()) Text(text, color = Palette.going, fontSize = 14.sp)
}

@Composable
fun LoadingRow() {
    // A 24 dp spinner centred in a full-width row, with a 2 dp stroke.
    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.Center) {
        CircularProgressIndicator(Modifier.size(24.dp), color = Palette.accent2, strokeWidth = 2.dp)
    }
}

/** The spinner while loading, else the empty-list text. */
@Composable
fun Placeholder(loading: Boolean, text: String) {
    // If loading is false and the text is blank, nothing is drawn at all.
    if (loading) LoadingRow() else if (text.isNotBlank()) Muted(text)
}

@Composable
fun Divider() = HorizontalDivider(color = Palette.line)

/**
 * Half-width line: 0.5 dp instead of the divider's default thickness.
 */
@Composable
fun HairlineDivider() = HorizontalDivider(thickness = 0.5.dp, color = Palette.line)

/**
 * The background is the same colour at 14% alpha, so a pill reads as text on a faint fill of its
 * own hue.
 */
@Composable
fun Pill(text: String, color: Color) = StatusPill(text, color, color.copy(alpha = 0.14f))

@Composable
fun StatusPill(text: String, fg: Color, bg: Color) {
    // RoundedCornerShape(50) rounds by half the smaller side, giving a capsule at any text length;
    // clip precedes background and padding follows, so the fill surrounds the padded text.
    Text(text, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 10.dp, vertical = 3.dp))
}

@Composable
fun Stat(label: String, value: String, modifier: Modifier = Modifier) {
    // The value sits above its label, the value at 22 sp semibold and the label muted at 12 sp.
    Column(modifier.padding(4.dp)) {
        Text(value, color = Palette.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Muted(label, 12)
    }
}

@Composable
fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    hint: String? = null,
    minLines: Int = 1,
) {
    // singleLine is derived from minLines: a minLines of 1 gives a single-line field, and any
    // larger value lets it grow. A null hint passes null supportingText, so no supporting text is
    // drawn. password only masks what is shown; keyboardType still applies.
    OutlinedTextField(
        value, onValueChange, modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = hint?.let { { Text(it) } },
        singleLine = minLines == 1,
        minLines = minLines,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/**
 * A Field with the phone keyboard; every other parameter keeps Field's default.
 */
@Composable
fun PhoneField(label: String, value: String, onValueChange: (String) -> Unit) =
    Field(label, value, onValueChange, keyboardType = KeyboardType.Phone)

@Composable
fun AppField(label: String, state: MutableState<String>, placeholder: String? = null, singleLine: Boolean = true) {
    // Writes straight into the caller's MutableState, so every keystroke recomposes whoever reads
    // it. A blank label removes the label slot entirely, and a multi-line field starts at three
    // lines.
    OutlinedTextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth(),
        label = if (label.isNotBlank()) ({ Text(label) }) else null,
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
    )
}

@Composable
fun LabeledField(label: String, content: @Composable () -> Unit) {
    // A label above arbitrary content, with a fixed 4 dp gap between them.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = Palette.ink, fontWeight = FontWeight.Medium, fontSize = 14.sp)
        Spacer(Modifier.height(4.dp))
        content()
    }
}

/** A switch row; the trailing-lambda form. */
@Composable
fun Toggle(label: String, checked: Boolean, hint: String? = null, onToggle: (Boolean) -> Unit) =
    Toggle(label, checked, onToggle, hint)

/**
 * The whole row is one toggleable with the Switch role, so tapping the label or hint flips it too.
 * The Switch gets a null callback, so it only shows checked and takes no taps itself. onChange
 * receives the new value, the opposite of checked.
 */
@Composable
fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit, hint: String? = null) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the text take the spare width, which pushes the switch to the row's end.
        Column(Modifier.weight(1f)) {
            Text(label, color = Palette.ink)
            hint?.let { Muted(it, 12) }
        }
        Switch(checked, null)
    }
}

@Composable
fun PrimaryButton(
    text: String,
    busy: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Disabled when busy as well as when enabled is false, so taps are ignored while busy; busy
    // swaps the label for a 16 dp cream spinner.
    Button(
        onClick, Modifier.fillMaxWidth().padding(vertical = 4.dp), enabled = enabled && !busy,
        colors = ButtonDefaults.buttonColors(containerColor = Palette.accent2, contentColor = Palette.cream),
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(16.dp), color = Palette.cream, strokeWidth = 2.dp)
        else Text(text)
    }
}

/**
 * Wraps PrimaryButton in a Box so the caller's modifier applies to the box, not the button; busy
 * and enabled keep their defaults.
 */
@Composable
fun AppButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
    Box(modifier) { PrimaryButton(text, onClick = onClick) }

@Composable
fun SecondaryButton(
    text: String,
    busy: Boolean = false,
    enabled: Boolean = true,
    color: Color = Palette.ink,
    onClick: () -> Unit,
) {
    // Same busy and enabled rule as PrimaryButton. The explicit text colour is dropped to inkSoft
    // when disabled, since a fixed color on the Text would otherwise hide the disabled look.
    OutlinedButton(onClick, Modifier.fillMaxWidth().padding(vertical = 2.dp), enabled = enabled && !busy) {
        Text(text, color = if (enabled && !busy) color else Palette.inkSoft)
    }
}

@Composable
fun Ghost(text: String, color: Color = Palette.accent2, onClick: () -> Unit) {
    // A borderless text button, in accent2 unless a colour is given.
    TextButton(onClick) { Text(text, color = color, fontWeight = FontWeight.Medium) }
}

/** A yes/no dialog; confirming runs [onConfirm] and closes it. */
@Composable
fun Confirm(
    title: String,
    message: String = "",
    action: String = "OK",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirming calls onConfirm first and onDismiss second. Cancel and taps outside call only
    // onDismiss. A blank message passes null text, leaving just the title and the buttons.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = if (message.isNotBlank()) ({ Text(message) }) else null,
        confirmButton = { TextButton({ onConfirm(); onDismiss() }) { Text(action, color = Palette.accent) } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}

/** Picks one value; each option is a value and its label. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun <T> Choice(label: String, options: List<Pair<T, String?>>, selected: T, onSelect: (T) -> Unit) {
    // Every option equal to selected under == is highlighted, and a null label shows as an empty
    // chip. FlowRow moves chips onto a new line when they overflow the width.
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = Palette.inkSoft, fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { (v, text) ->
                FilterChip(selected = v == selected, onClick = { onSelect(v) }, label = { Text(text.orEmpty()) })
            }
        }
    }
}

/** Tabs of labelled values; each option is a value and its label. */
@Composable
fun Segmented(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // Each option gets an equal weight, so the labels share the row evenly. The selected one is
    // bold on the surface colour, while the rest blend into paper2. Tapping calls onSelect even
    // for the value already selected.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Palette.paper2).padding(3.dp)) {
        options.forEach { (v, text) ->
            val on = v == selected
            Text(text, color = Palette.ink, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                    .background(if (on) Palette.surface else Palette.paper2)
                    .clickable { onSelect(v) }.padding(vertical = 8.dp, horizontal = 6.dp))
        }
    }
}

/** The state form: each option is a label and its value, written into [state]. */
@Composable
fun Segmented(options: List<Pair<String, String>>, state: MutableState<String>) =
    Segmented(options.map { (label, v) -> v to label }, state.value) { state.value = it }

@Composable
fun ListRow(
    title: String,
    subtitle: String? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    chevron: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    // The row is clickable only when onClick is given, and the chevron needs both chevron and
    // onClick, so a display-only row shows neither ripple nor arrow. A blank subtitle is dropped
    // like a null one.
    Row(
        Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.ink, fontWeight = FontWeight.Medium)
            subtitle?.takeIf { it.isNotBlank() }?.let { Muted(it, 13) }
        }
        trailingContent?.invoke()
        if (chevron && onClick != null) ChevronRight(Palette.inkMuted)
    }
}

@Composable
fun ActionRow(text: String, icon: ImageVector? = null, onClick: () -> Unit) =
    ListRow(text, leading = icon?.let { { it(Palette.accent2) } }, onClick = onClick)

/** A clubhouse note line: bold when [big], a link when it goes [to] somewhere. */
@Composable
fun Clubhouse(text: String, big: Boolean, to: String?, onClick: () -> Unit) {
    // Taps are handled only when to is non-null. onClick receives no target, so the caller must
    // capture where to go.
    Text(text, color = Palette.ink, fontSize = if (big) 18.sp else 14.sp,
        fontWeight = if (big) FontWeight.SemiBold else FontWeight.Medium,
        modifier = Modifier.padding(vertical = 4.dp).let { if (to != null) it.clickable(onClick = onClick) else it })
}

/**
 * Drawn through the invoke operator at its 20 dp default size.
 */
@Composable
fun ChevronRight(tint: Color) = Icons.Filled.ChevronRight(tint)

/**
 * Drawn through the invoke operator at 16 dp, smaller than the default; MailGlyph below uses the
 * same size.
 */
@Composable
fun PhoneGlyph(tint: Color) = Icons.Filled.Phone(tint, 16.dp)

@Composable
fun MailGlyph(tint: Color) = Icons.Filled.Email(tint, 16.dp)

/**
 * Unlike icons drawn through invoke, this one carries a content description, so accessibility
 * services announce it.
 */
@Composable
fun SendIcon(tint: Color) =
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = tint, modifier = Modifier.size(20.dp))

@Composable
fun RoundIconButton(onClick: () -> Unit, content: @Composable () -> Unit, background: Color,
                    modifier: Modifier = Modifier, size: Dp = 20.dp) {
    // The outer box clips to a circle and takes the taps, while the inner box fixes the content
    // area at size (20 dp by default). Without a size from the caller's modifier, the circle is
    // only as large as that area.
    Box(modifier.clip(CircleShape).background(background).clickable(onClick = onClick),
        contentAlignment = Alignment.Center) {
        Box(Modifier.size(size), contentAlignment = Alignment.Center) { content() }
    }
}

/** Icons passed as values and drawn as `Ic.Globe(tint, size = …)`. */
object Ic {
    /**
     * Bare ImageVectors, drawn by calling them with the invoke operator below.
     */
    val Send = Icons.AutoMirrored.Filled.Send
    val Calendar = Icons.Outlined.CalendarToday
    val Users = Icons.Outlined.Group
    val EyeOff = Icons.Outlined.VisibilityOff
    val Globe = Icons.Outlined.Language
    val ExternalLink = Icons.AutoMirrored.Filled.OpenInNew
    val AlertTriangle = Icons.Outlined.Warning
}

@Composable
operator fun ImageVector.invoke(tint: Color, size: Dp = 20.dp) =
    Icon(this, contentDescription = null, tint = tint, modifier = Modifier.size(size))

/** Chat text with **bold** runs. */
fun richText(s: String): AnnotatedString = buildAnnotatedString {
    // Splitting on ** makes every odd-indexed piece bold: "a **b** c" gives ["a ", "b", " c"] and
    // bolds only "b". An unmatched marker bolds everything after it, so "x **y" gives ["x ", "y"].
    // A string with no markers comes back as one plain run.
    s.split("**").forEachIndexed { i, part ->
        if (i % 2 == 1) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) } else append(part)
    }
}
