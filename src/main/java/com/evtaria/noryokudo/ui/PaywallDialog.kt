/*
 * Shows a VIP purchase dialog that lists three Play Billing plans, lets the user restore
 * purchases, and redeems a voucher code through the backend. A BillingManager is created per
 * signed-in email. It reports purchase changes through callbacks that re-read VIP status from the
 * server and push it into SessionStore. Products load once when the dialog enters composition. The
 * manager is destroyed when the dialog leaves composition. priceOf and PlanRow only turn the
 * loaded ProductDetails into clickable rows.
 */
package com.evtaria.noryokudo.ui

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.android.billingclient.api.ProductDetails
import com.evtaria.noryokudo.core.BillingManager
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Vermillion

import kotlinx.coroutines.launch

/** VIP paywall via Google Play Billing: monthly / yearly / lifetime + voucher. */
@Composable
fun PaywallDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Purchases need an Activity, so a context that is not one leaves this null and every plan row
    // disabled.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val user = SessionStore.user.collectAsState().value
    // With no signed-in user the email is empty, and that empty value is still passed to billing
    // and to the API calls.
    val email = user?.email.orEmpty()

    var products by remember { mutableStateOf<List<ProductDetails>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf<String?>(null) }
    var showVoucher by remember { mutableStateOf(false) }
    var voucherCode by remember { mutableStateOf("") }

    // Keyed on email, so a different user gets a fresh BillingManager instead of reusing the
    // previous user's callbacks.
    val billing = remember(email) {
        BillingManager(
            appContext = context.applicationContext,
            userEmail = email,
            onVipChanged = {
                scope.launch {
                    // A failed status request is swallowed and SessionStore keeps its old VIP
                    // state, but the message below is still replaced.
                    runCatching { NoryokudoApi.vipStatus(email) }.getOrNull()?.let { res ->
                        val isVip = res["is_vip"].toString().contains("true")
                        // String values print with surrounding quotes, so a value printed as "abc"
                        // with its quotes becomes abc. A missing or JSON-null expiry prints as
                        // null and is mapped to a Kotlin null.
                        val exp = res["vip_expires_at"].toString().trim('"').takeIf { it != "null" }
                        SessionStore.updateVip(isVip, exp)
                    }
                    message = ""
                }
            },
            onError = { message = it },
        )
    }

    // Runs once per dialog. Products are fetched before loading is cleared so the rows never
    // render against an empty list mid-load, and purchases are restored only after that.
    LaunchedEffect(Unit) {
        products = billing.loadProducts()
        loading = false
        billing.restorePurchases()
    }
    // Keyed on Unit, so it releases only the manager that exists when the dialog leaves
    // composition.
    DisposableEffect(Unit) { onDispose { billing.destroy() } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))

                // If loading finishes with no products, the rows still show but are disabled and
                // priceOf gives them blank prices.
                if (loading) {
                    CircularProgressIndicator()
                } else {
                    // The same product ID string is used for the price lookup and the purchase
                    // launch, so the two must be changed together.
                    PlanRow(
                        title = "VIP th\u00e1ng",
                        price = priceOf(products, "com.evtaria.noryokudo.vip.monthly"),
                        enabled = activity != null && products.isNotEmpty(),
                    ) { activity?.let { billing.launchPurchase(it, "com.evtaria.noryokudo.vip.monthly") } }

                    PlanRow(
                        title = "",
                        price = priceOf(products, "com.evtaria.noryokudo.vip.yearly"),
                        enabled = activity != null && products.isNotEmpty(),
                    ) { activity?.let { billing.launchPurchase(it, "com.evtaria.noryokudo.vip.yearly") } }

                    PlanRow(
                        title = "VIP v\u0129nh vi\u1ec5n",
                        price = priceOf(products, "com.evtaria.noryokudo.vip.lifetime"),
                        enabled = activity != null && products.isNotEmpty(),
                    ) { activity?.let { billing.launchPurchase(it, "com.evtaria.noryokudo.vip.lifetime") } }
                }

                // Any non-null message, including the empty one set after a status refresh or
                // redeem, adds this spacer and text.
                message?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center)
                }

                Spacer(Modifier.height(8.dp))
                // Lets the user trigger the same restore that the launch effect runs
                // automatically.
                TextButton(onClick = { scope.launch { billing.restorePurchases() } }) {
                    Text("")
                }
                TextButton(onClick = { showVoucher = !showVoucher }) {
                    Text("")
                }
                if (showVoucher) {
                    OutlinedTextField(
                        value = voucherCode,
                        onValueChange = { voucherCode = it.uppercase().take(16) },
                        label = { Text("") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // The code is trimmed before sending. A thrown error ends up in
                                // onFailure and shows its exception message.
                                runCatching { NoryokudoApi.redeemVip(email, voucherCode.trim()) }
                                    .onSuccess { res ->
                                        if (res["success"].toString().contains("true")) {
                                            SessionStore.updateVip(
                                                true,
                                                res["vip_expires_at"].toString().trim('"')
                                                    .takeIf { it != "null" },
                                            )
                                            message = ""
                                        } else {
                                            // On a rejected code the server's message is shown
                                            // without its JSON quotes, or empty if the key is
                                            // absent.
                                            message = res["message"]?.toString()?.trim('"').orEmpty()
                                        }
                                    }
                                    .onFailure { message = it.message }
                            }
                        },
                        enabled = voucherCode.isNotBlank(),
                    ) { Text("") }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("") }
        },
        shape = RoundedCornerShape(NKRadius.modal),
    )
}

/** Localized formatted price for a SKU, or "" when not found. */
private fun priceOf(products: List<ProductDetails>, id: String): String {
    // Returns an empty string when the ID is not among the loaded products.
    val d = products.firstOrNull { it.productId == id } ?: return ""
    // Subscriptions use the first pricing phase of the first offer. Products without subscription
    // offers, such as a one-time purchase, fall through to the one-time price.
    return d.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList
        ?.firstOrNull()?.formattedPrice
        ?: d.oneTimePurchaseOfferDetails?.formattedPrice
        ?: ""
}

/**
 * Both the whole card and its button call onBuy, and both are gated by the same enabled flag.
 */
@Composable
private fun PlanRow(title: String, price: String, enabled: Boolean, onBuy: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(enabled = enabled, onClick = onBuy),
        shape = RoundedCornerShape(NKRadius.card),
        tonalElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the title take the remaining width so the price button stays at the
            // end of the row.
            Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Button(
                onClick = onBuy,
                enabled = enabled,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Vermillion),
            ) { Text(price) }
        }
    }
}
