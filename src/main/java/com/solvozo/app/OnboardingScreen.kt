/*
 * Runs a three-page onboarding walkthrough in Compose: a welcome page, a simulated transcript that
 * reveals its lines over time, and a sample result with switchable tabs. OnboardingScreen holds
 * the current page in saveable state, and each page gets callbacks that can only move forward,
 * from WELCOME to CANNED_RECORDING to CANNED_RESULT. The host's onComplete is reached either from
 * the welcome page's sign-in button or from the final page's button. Every page renders through
 * one shared scrollable layout that prints a step title above the page content, and all shown
 * content is fixed text.
 */
package com.solvozo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun OnboardingScreen(
  isSignedIn: Boolean,
  onComplete: () -> Unit,
) {
  // rememberSaveable keeps the current page across configuration changes and process recreation,
  // so rotating the device mid-walkthrough does not send the user back to WELCOME.
  var page by rememberSaveable { mutableStateOf(OnboardingPage.WELCOME) }

  Surface(
    modifier = Modifier
      .fillMaxSize()
      .safeDrawingPadding(),
    color = MaterialTheme.colorScheme.background,
  ) {
    when (page) {
      // The sign-in button calls onComplete directly and skips both demo pages, so leaving
      // onboarding from here is up to the caller.
      OnboardingPage.WELCOME -> WelcomePage(
        onContinue = { page = OnboardingPage.CANNED_RECORDING },
        onSignIn = onComplete,
      )
      OnboardingPage.CANNED_RECORDING -> CannedRecordingPage(
        onContinue = { page = OnboardingPage.CANNED_RESULT },
      )
      // isSignedIn only picks the final button's label; both labels call the same onComplete.
      OnboardingPage.CANNED_RESULT -> CannedResultPage(
        isSignedIn = isSignedIn,
        onComplete = onComplete,
      )
    }
  }
}

@Composable
private fun WelcomePage(
  onContinue: () -> Unit,
  onSignIn: () -> Unit,
) {
  OnboardingPageLayout(title = "1 of 3") {
    Icon(
      imageVector = Icons.Default.Mic,
      contentDescription = null,
      tint = MaterialTheme.colorScheme.primary,
    )
    Text(
      text = "Capture the room. Keep the follow-up.",
      style = MaterialTheme.typography.headlineLarge,
    )
    Text(
      text = "Record a meeting or quick note. By default, the transcript is saved to your account.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyLarge,
    )
    Text(
      text = "Summaries and next actions are optional. They appear only when the feature is enabled and processing succeeds.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(32.dp))
    Button(
      onClick = onContinue,
      modifier = Modifier.fillMaxWidth(),
    ) { Text("Try the workflow") }
    TextButton(
      onClick = onSignIn,
      modifier = Modifier.fillMaxWidth(),
    ) { Text("Sign in or create an account") }
  }
}

@Composable
private fun CannedRecordingPage(onContinue: () -> Unit) {
  val transcriptLines = listOf(
    "We will send the revised field-trial plan by Thursday.",
    "Maya will confirm the power requirement,",
    "and Aleksander will update the customer after the engineering review.",
  )
  // The count starts at 1 so the first line appears at once, and it is saveable so a recreated
  // screen keeps the lines already revealed.
  var visibleLines by rememberSaveable { mutableIntStateOf(1) }
  // Reveals one more transcript line every few seconds until all are shown.
  LaunchedEffect(Unit) {
    while (visibleLines < transcriptLines.size) {
      delay(6_000L)
      visibleLines += 1
    }
  }

  OnboardingPageLayout(title = "2 of 3") {
    Text(
      text = "Stay in the room",
      style = MaterialTheme.typography.headlineMedium,
    )
    Text(
      text = "This is a preloaded demonstration. SolvoZo is not using your microphone.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(16.dp),
      color = MaterialTheme.colorScheme.surface,
    ) {
      Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // take never returns more than the list holds, so any count at or above the size shows
        // every line.
        transcriptLines.take(visibleLines).forEach { line ->
          Text(line)
        }
      }
    }
    Spacer(Modifier.height(32.dp))
    Button(
      onClick = onContinue,
      modifier = Modifier.fillMaxWidth(),
    ) { Text("Continue") }
    // Skip calls the same onContinue as Continue, so either button moves to the result page
    // however many lines are showing.
    TextButton(
      onClick = onContinue,
      modifier = Modifier.fillMaxWidth(),
    ) { Text("Skip demonstration") }
  }
}

@Composable
private fun CannedResultPage(
  isSignedIn: Boolean,
  onComplete: () -> Unit,
) {
  // Kept saveable so the chosen tab survives recreation; it starts on SUMMARY.
  var selectedTab by rememberSaveable { mutableStateOf(DetailTab.SUMMARY) }

  OnboardingPageLayout(title = "3 of 3") {
    Text(
      text = "Leave with the decisions",
      style = MaterialTheme.typography.headlineMedium,
    )
    DetailTabSelector(
      selectedTab = selectedTab,
      onTabSelected = { selectedTab = it },
    )
    Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(16.dp),
      color = MaterialTheme.colorScheme.surface,
    ) {
      Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // Any tab other than SUMMARY shows the next-actions text.
        if (selectedTab == DetailTab.SUMMARY) {
          ResultLine("Summary", "The revised field-trial plan goes out by Thursday.")
        } else {
          ResultLine("Next actions", "Confirm the power requirement and update the customer after the engineering review.")
        }
      }
    }
    Text(
      text = "No microphone or recording permission has been used in this demo.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
    Text(
      text = "This sample shows optional Summary and Assistant output; real results depend on your settings and available processing.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(32.dp))
    Button(
      onClick = onComplete,
      modifier = Modifier.fillMaxWidth(),
    ) { Text(if (isSignedIn) "Start recording" else "Sign in to start") }
  }
}

/**
 * Shows a small label in the primary color with its value 2dp below it.
 */
@Composable
private fun ResultLine(label: String, value: String) {
  Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
    Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
    Text(value)
  }
}

/**
 * Scrolling lets tall pages fit small screens. Because content runs in the same ColumnScope, the
 * title and every child are spaced 20dp apart.
 */
@Composable
private fun OnboardingPageLayout(title: String, content: @Composable ColumnScope.() -> Unit) {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 24.dp, vertical = 32.dp),
    verticalArrangement = Arrangement.spacedBy(20.dp),
  ) {
    Text(
      text = title,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.labelLarge,
    )
    content()
    // Together with the 20dp spacing before it, this spacer leaves a 24dp gap below the last
    // child, inside the 32dp bottom padding.
    Spacer(Modifier.height(4.dp))
  }
}
