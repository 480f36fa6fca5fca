package com.elreren.club

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Stand-ins for outside services this app has no host for here: billing (payment methods) and
// push messaging. They only say so; no payment or push request is ever made.

/** Billing stand-in: no payment provider is connected, so there is nothing on file. */
@Composable
fun ColumnScope.PaymentMethodsCard() {
    Text("Payment methods", fontWeight = FontWeight.SemiBold)
    Muted("No payment method on file. Online payments aren't set up in this app.")
}

/** Push messaging stand-in: this build has no push service. */
@Composable
fun ColumnScope.PushCard() {
    Text("Push notifications", fontWeight = FontWeight.SemiBold)
    Muted("Push notifications aren't available on this device.")
}
