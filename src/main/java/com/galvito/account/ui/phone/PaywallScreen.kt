/*
 * Shows the phone paywall and routes its actions back to a presenter. PaywallScreen builds a
 * PaywallPresenter once, collects its state flow, and passes that state and a set of callbacks to
 * PaywallContent. PaywallContent branches on the state to draw one of five faces: signed-out,
 * purchased, loading, failed, or the offer list used for the other states, such as Loaded and
 * Purchasing. The offer list reads its data through the offers and baseActive extensions. These
 * extensions let Loaded and Purchasing share one layout. While a purchase is in flight, every
 * purchase button in that list is disabled.
 */
package com.galvito.account.ui.phone

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvito.account.AccountGraph
import com.galvito.account.AccountRepository
import com.galvito.account.DeviceRepository
import com.galvito.account.EntitlementRepository
import com.galvito.account.Offer
import com.galvito.account.PurchaseRepository
import com.galvito.ui.Ff
import com.galvito.ui.FfTheme
import com.galvito.ui.FfType
import com.galvito.ui.ffPrimaryButtonColors
import com.galvito.ui.footer.findActivity

/** Google Play's subscription page for the annual plan. */
const val MANAGE_SUBSCRIPTION_URL =
    "https://play.google.com/store/account/subscriptions?sku=familyfilter_annual&package=com.galvito.app"

/** The offers shown for a loaded or purchasing state; empty otherwise. */
val PaywallState.offers: List<Offer>
    get() = when (this) {
        is PaywallState.Loaded -> offers
        is PaywallState.Purchasing -> offers
        else -> emptyList()
    }

/** Whether the base entitlement is active; false for states that don't carry it. */
val PaywallState.baseActive: Boolean
    get() = when (this) {
        is PaywallState.Loaded -> baseEntitlementActive
        is PaywallState.Purchasing -> baseEntitlementActive
        else -> false
    }

/** The first offer that isn't an add-on. */
val List<Offer>.base: Offer?
    get() = firstOrNull { !it.isAddOn }

/** All add-on offers. */
val List<Offer>.addOns: List<Offer>
    get() = filter { it.isAddOn }

/**
 * The phone paywall, with three faces:
 *
 * 1. **Signed-out** ([PaywallState.SignedOut]): "Sign in to start your free trial" with
 *    Google + email sign-in.
 * 2. **Purchasable**: the plan card, "3 devices included", the device add-on rows once the base
 *    plan is active, and the restore / manage-subscription rows.
 * 3. **Purchased** ([PaywallState.Purchased]): a "you're all set" face with no plan card.
 *
 * @param onUseEmail opens email sign-in.
 * @param onManageDevices opens the devices screen.
 * @param onDone leaves the post-purchase screen.
 */
@Composable
fun PaywallScreen(
    purchaseRepository: PurchaseRepository = AccountGraph.purchases,
    entitlementRepository: EntitlementRepository = AccountGraph.entitlements,
    accountRepository: AccountRepository = AccountGraph.accounts,
    deviceRepository: DeviceRepository = AccountGraph.devices,
    onUseEmail: () -> Unit,
    onManageDevices: () -> Unit,
    onDone: () -> Unit,
) {
    // A scope from rememberCoroutineScope is cancelled when this composable leaves composition, so
    // any coroutine launched in it stops then too.
    val scope = rememberCoroutineScope()
    // There are no remember keys, so the presenter is built on first composition and keeps the
    // repositories it got then; different repository arguments passed on later recompositions are
    // ignored.
    val presenter = remember {
        PaywallPresenter(
            purchaseRepository,
            entitlementRepository,
            accountRepository,
            scope,
        )
    }
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the content below.
    val state by presenter.state.collectAsStateWithLifecycle()
    // The context serves two purposes: finding the Activity for purchases and starting the
    // subscription-page intent.
    val context = LocalContext.current

    // Only the signed-out Google button uses deviceRepository, so it goes straight to the content
    // and not to the presenter.
    PaywallContent(
        state = state,
        accountRepository = accountRepository,
        deviceRepository = deviceRepository,
        entitlementRepository = entitlementRepository,
        onPurchase = { offer ->
            // Purchases need the hosting Activity; without one this is a no-op.
            context.findActivity()?.let { activity -> presenter.onPurchase(activity, offer) }
        },
        onRetry = presenter::onRetry,
        onRestore = presenter::onRestore,
        onManageSubscription = {
            // Plan changes and cancellation happen on the Play subscription page.
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(MANAGE_SUBSCRIPTION_URL),
                ),
            )
        },
        onUseEmail = onUseEmail,
        onManageDevices = onManageDevices,
        onDone = onDone,
    )
}

/**
 * All input arrives through parameters and the content keeps no state of its own, so the previews
 * can draw any face from a fixed PaywallState.
 */
@Composable
private fun PaywallContent(
    state: PaywallState,
    accountRepository: AccountRepository,
    deviceRepository: DeviceRepository,
    entitlementRepository: EntitlementRepository,
    onPurchase: (Offer) -> Unit,
    onRetry: () -> Unit,
    onRestore: () -> Unit,
    onManageSubscription: () -> Unit,
    onUseEmail: () -> Unit,
    onManageDevices: () -> Unit,
    onDone: () -> Unit,
) {
    // Modifier order matters here. Background comes before the insets padding, so the ground
    // colour also fills behind the system bars. The padding comes after verticalScroll, so the
    // 24/28 dp margins scroll along with the content instead of clipping it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Ff.ground)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(Ff.gap),
    ) {
        // Branches are tried top to bottom. SignedOut, Purchased, Loading and Failed each get
        // their own face, and every other state falls through to the offer-list branch.
        when (state) {
            is PaywallState.SignedOut -> SignedOutBlock(
                accountRepository, deviceRepository, entitlementRepository, onUseEmail,
            )

            is PaywallState.Purchased -> PurchasedBlock(onDone = onDone)

            // Products not yet fetched.
            is PaywallState.Loading -> {
                Text("Subscribe", style = FfType.display)
                Text("Loading plans…", style = FfType.bodyMuted)
                Spacer(Modifier.height(4.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Ff.accent,
                )
            }

            // Lookup failed: retry, or restore.
            is PaywallState.Failed -> {
                Text("Subscribe", style = FfType.display)
                // The failure message is shown exactly as the state holds it, with no extra
                // wording added here.
                Text(state.message, style = FfType.bodyMuted)
                Spacer(Modifier.height(4.dp))
                Button(
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth(),
                    shape = Ff.buttonShape,
                    colors = ffPrimaryButtonColors(),
                ) {
                    Text("Try again", style = FfType.button.copy(color = Ff.onAccent))
                }
                // The Failed state carries no restore flag, so restore stays enabled on this face
                // even if a restore is already running.
                QuietRows(
                    restoreInProgress = false,
                    onRestore = onRestore,
                    onManageSubscription = onManageSubscription,
                )
            }

            // Loaded or Purchasing: the base plan card, the add-on rows, and the minor controls.
            else -> {
                // This is non-null only in Purchasing. Then the plan card and every add-on row are
                // disabled, though a spinner appears only where the ids match. For example, while
                // an add-on is being bought the base plan is already active, so the card shows its
                // "active" note and only that add-on's row spins.
                val purchasingOfferId = (state as? PaywallState.Purchasing)?.offerId
                // This is null in Purchasing, so the error, the message and the restore flag below
                // are read only from a Loaded state.
                val loaded = state as? PaywallState.Loaded
                Text("Subscribe", style = FfType.display)

                // The add-ons stay hidden until the base plan is active.
                val base = state.offers.base
                // If every offer is an add-on, or the list is empty, no plan card is drawn and
                // only the controls below remain.
                if (base != null) {
                    PlanCard(
                        offer = base,
                        active = state.baseActive,
                        busy = purchasingOfferId != null,
                        onPurchase = onPurchase,
                    )
                }

                // Both conditions must hold. An active base with no add-on offers shows no "Add a
                // device" heading and no Manage devices button.
                if (state.baseActive && state.offers.addOns.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text("Add a device", style = FfType.title)
                    // Add-on rows follow the order of the offers list.
                    state.offers.addOns.forEach { addOn ->
                        AddOnRow(
                            offer = addOn,
                            busy = purchasingOfferId != null,
                            busyThisOne = purchasingOfferId == addOn.id,
                            onPurchase = onPurchase,
                        )
                    }
                    TextButton(
                        onClick = onManageDevices,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Manage devices", style = FfType.button.copy(color = Ff.accent))
                    }
                }

                // The error and the message are independent, so both, one, or neither can show;
                // the error always comes first.
                val error = loaded?.error
                if (error != null) {
                    Text(error, style = FfType.small.copy(color = Ff.error))
                }
                val message = loaded?.message
                if (message != null) {
                    Text(message, style = FfType.small.copy(color = Ff.accent))
                }

                // Restore is disabled only while a Loaded state reports a restore in progress.
                // During Purchasing, loaded is null, so restore stays enabled.
                QuietRows(
                    restoreInProgress = loaded != null && loaded.restoreInProgress,
                    onRestore = onRestore,
                    onManageSubscription = onManageSubscription,
                )
            }
        }
        // This bottom gap is outside the when, so every face ends with the same extra space below
        // its last control.
        Spacer(Modifier.height(16.dp))
    }
}

/** Signed-out: pricing hidden behind a sign-in step. */
@Composable
private fun SignedOutBlock(
    accountRepository: AccountRepository,
    deviceRepository: DeviceRepository,
    entitlementRepository: EntitlementRepository,
    onUseEmail: () -> Unit,
) {
    // Pricing is stated only as plain copy here; no Offer is needed, so this face can show before
    // any products are fetched.
    Text("Sign in to start your free trial", style = FfType.display)
    Text(
        "One account covers every TV and phone in the house. " +
            "14-day free trial, then R250 a year.",
        style = FfType.bodyMuted,
    )
    Spacer(Modifier.height(8.dp))
    // Sign-in success runs no callback from this screen. The face changes only when the collected
    // state moves away from SignedOut.
    ContinueWithGoogleButton(
        onSignedIn = {},
        accountRepository = accountRepository,
        deviceRepository = deviceRepository,
        entitlementRepository = entitlementRepository,
    )
    // Email sign-in is left to the caller through onUseEmail.
    TextButton(
        onClick = onUseEmail,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Continue with email", style = FfType.button.copy(color = Ff.accent))
    }
}

/** Post-purchase: "you're all set", outside the plan card and the add-on offers. */
@Composable
private fun PurchasedBlock(onDone: () -> Unit) {
    Text("You're all set", style = FfType.display)
    Text(
        "Your subscription is active on every TV and phone signed in to this household.",
        style = FfType.bodyMuted,
    )
    Spacer(Modifier.height(8.dp))
    // Done is the only action on this face; restore and manage-subscription are not offered once
    // purchased.
    Button(
        onClick = onDone,
        modifier = Modifier.fillMaxWidth(),
        shape = Ff.buttonShape,
        colors = ffPrimaryButtonColors(),
    ) {
        Text("Done", style = FfType.button.copy(color = Ff.onAccent))
    }
}

/**
 * The base plan card: title, price, terms, "3 devices included", then one action, or a note
 * when the plan is already active. Price and terms copy come from [PlanCopy].
 */
@Composable
private fun PlanCard(
    offer: Offer,
    active: Boolean,
    busy: Boolean,
    onPurchase: (Offer) -> Unit,
) {
    // The card is drawn on the surface colour with the card shape, so it stands apart from the
    // ground colour behind the column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ff.surface, Ff.cardShape)
            .padding(Ff.cardPadding),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(PlanCopy.TITLE, style = FfType.title)
        // Price, terms and the button label are all derived from the offer by PlanCopy, so the
        // card text follows whichever offer is the base.
        Text(PlanCopy.priceLine(offer), style = FfType.body)
        Text(PlanCopy.terms(offer), style = FfType.bodyMuted)
        Text(PlanCopy.DEVICES, style = FfType.small)
        Spacer(Modifier.height(6.dp))
        // An active plan replaces the purchase button with a note, so an active base cannot be
        // bought again from this card.
        if (active) {
            Text("This plan is active.", style = FfType.body.copy(color = Ff.accent))
        } else {
            // While busy the button is disabled and its label becomes a spinner. This happens
            // whichever offer is being purchased.
            Button(
                onClick = { onPurchase(offer) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                shape = Ff.buttonShape,
                colors = ffPrimaryButtonColors(),
            ) {
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Ff.onAccent,
                    )
                } else {
                    Text(
                        PlanCopy.action(offer),
                        style = FfType.button.copy(color = Ff.onAccent),
                    )
                }
            }
        }
    }
}

/** One device add-on row: the offer's title and price, with its purchase action. */
@Composable
private fun AddOnRow(
    offer: Offer,
    busy: Boolean,
    busyThisOne: Boolean,
    onPurchase: (Offer) -> Unit,
) {
    // The row uses the plan card's background and shape but tighter padding, so add-ons read as
    // smaller cards.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ff.surface, Ff.cardShape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The weight lets the title and price take all the width left over, which keeps the Add
        // button pinned to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(offer.title, style = FfType.body)
            Text(PlanCopy.priceLine(offer), style = FfType.small)
        }
        // enabled follows the shared busy flag, while the spinner follows busyThisOne. So during
        // one add-on purchase every row is disabled, but only the matching row shows progress.
        TextButton(
            onClick = { onPurchase(offer) },
            enabled = !busy,
        ) {
            if (busyThisOne) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Ff.accent,
                )
            } else {
                Text("Add", style = FfType.button.copy(color = Ff.accent))
            }
        }
    }
}

/** The minor controls: restore purchases and the Play subscription link. */
@Composable
private fun QuietRows(
    restoreInProgress: Boolean,
    onRestore: () -> Unit,
    onManageSubscription: () -> Unit,
) {
    TextButton(
        onClick = onRestore,
        modifier = Modifier.fillMaxWidth(),
        enabled = !restoreInProgress,
    ) {
        // The label switches to "Restoring…" in step with the button being disabled, so a restore
        // cannot be started twice from a Loaded state.
        Text(
            if (restoreInProgress) "Restoring…" else "Restore purchases",
            style = FfType.small,
        )
    }
    // Manage subscription is never disabled; it only hands off to the subscription page through
    // the screen's callback.
    TextButton(
        onClick = onManageSubscription,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Manage subscription", style = FfType.small)
    }
}

// Previews: the signed-out face.

@Preview(showBackground = true, backgroundColor = 0xFF000000, widthDp = 480, heightDp = 800)
@Composable
private fun PaywallSignedOutPreview() {
    // Previews pass the real AccountGraph repositories because the signed-out face's Google button
    // takes them as parameters.
    FfTheme {
        PaywallContent(
            state = PaywallState.SignedOut,
            accountRepository = AccountGraph.accounts,
            deviceRepository = AccountGraph.devices,
            entitlementRepository = AccountGraph.entitlements,
            onPurchase = {},
            onRetry = {},
            onRestore = {},
            onManageSubscription = {},
            onUseEmail = {},
            onManageDevices = {},
            onDone = {},
        )
    }
}

// The purchased face.
@Preview(showBackground = true, backgroundColor = 0xFF000000, widthDp = 480, heightDp = 800)
@Composable
private fun PaywallSubscribedPreview() {
    FfTheme {
        // Purchased needs no offers or repositories to draw, but PaywallContent's signature still
        // requires them.
        PaywallContent(
            state = PaywallState.Purchased,
            accountRepository = AccountGraph.accounts,
            deviceRepository = AccountGraph.devices,
            entitlementRepository = AccountGraph.entitlements,
            onPurchase = {},
            onRetry = {},
            onRestore = {},
            onManageSubscription = {},
            onUseEmail = {},
            onManageDevices = {},
            onDone = {},
        )
    }
}
