/*
 * Decides whether a fetched manifest should be offered and renders the prompt for it. offers
 * accepts a higher versionCode, or the same code with a later buildTime, unless that buildTime was
 * dismissed. UpdatePrompt fetches once per service and keeps the offer, the install flag, the
 * progress and the last error in remembered state. It runs install on a scope tied to the
 * composition. A RestartRequired result hands control to exitForUpdate; a Failed result shows its
 * message and restores the buttons.
 */
package org.obtevia.ui.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.obtevia.update.UpdateManifest

/** True when [manifest] is newer than the running build and the user has not dismissed it. */
fun UpdateService.offers(manifest: UpdateManifest): Boolean =
    (manifest.versionCode > currentVersionCode ||
        (manifest.versionCode == currentVersionCode && manifest.buildTime > currentBuildTime)) &&
        !isDismissed(manifest.buildTime)

/** The running version, and a prompt for a newer build: Install (with progress) or Later. */
@Composable
fun UpdatePrompt(service: UpdateService, exitForUpdate: () -> Unit) {
    var offered by remember { mutableStateOf<UpdateManifest?>(null) }
    var installing by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<Double?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on service, so the fetch reruns only when a different service is passed; a null fetch,
    // or a manifest rejected by offers, leaves nothing offered.
    LaunchedEffect(service) { offered = service.fetchLatest()?.takeIf { service.offers(it) } }

    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(service.currentVersionLabel)
        // Nothing below the version label appears until a manifest is offered.
        offered?.let { manifest ->
            Text("Vesti ${manifest.versionName} is available")
            failure?.let { Text(it, color = MaterialTheme.colors.error) }
            if (installing) {
                // Null progress (size unknown) shows an indeterminate bar; otherwise the bar shows
                // the fraction, e.g. 0.25 fills a quarter.
                progress?.let { LinearProgressIndicator(it.toFloat()) } ?: LinearProgressIndicator()
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // State is reset before the launch, so a retry after a failure starts with no
                    // error and no stale progress.
                    Button(onClick = {
                        installing = true
                        failure = null
                        progress = null
                        scope.launch {
                            // Each progress callback writes into composable state, which redraws
                            // the bar.
                            when (val result = service.install(manifest) { progress = it }) {
                                UpdateInstallResult.RestartRequired -> exitForUpdate()
                                is UpdateInstallResult.Failed -> {
                                    failure = result.message
                                    // Clearing installing brings back the buttons, so the user can
                                    // retry or choose Later.
                                    installing = false
                                }
                            }
                        }
                    }) { Text("Install") }
                    // Passes the manifest's buildTime to dismiss, the same key that offers checks
                    // through isDismissed; clearing offered hides the prompt at once.
                    TextButton(onClick = {
                        service.dismiss(manifest.buildTime)
                        offered = null
                    }) { Text("Later") }
                }
            }
        }
    }
}
