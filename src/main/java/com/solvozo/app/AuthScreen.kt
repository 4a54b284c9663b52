/*
 * Renders one form whose mode decides the heading, which fields and buttons appear and which
 * callback the main button fires. Mode and email are kept with rememberSaveable, but the password
 * uses plain remember, so it does not survive recreation from saved state. The screen never signs
 * anyone in itself. It hands the trimmed email, and the password as typed, to the caller's
 * callbacks. It then reads progress back through state.status and state.message, so every result
 * of an attempt reaches it only through the next FieldUiState.
 */
package com.solvozo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Sign in, account creation and password reset on one screen; mode picks which. While an attempt
 * runs (CONNECTING) every control is disabled, and the state's message shows below the fields.
 */
@Composable
fun AuthScreen(
    state: FieldUiState,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String) -> Unit,
    onForgotPassword: (String) -> Unit,
    onGoogleSignIn: () -> Unit,
) {
    // Starts in SIGN_IN. Changing mode keeps both typed values, so an email entered on the sign-in
    // form is already filled in on the reset form.
    var mode by rememberSaveable { mutableStateOf(AuthMode.SIGN_IN) }
    var email by rememberSaveable { mutableStateOf("") }
    // The password is left out of saved state, so it is not written into the saved instance.
    var password by remember { mutableStateOf("") }
    // CONNECTING is the only status that locks the form. ERROR and every other status leave all
    // controls enabled, so the user can retry at once.
    val working = state.status == SessionStatus.CONNECTING
    // Reset needs only a non-blank email, while the other two modes also need a password. The
    // password check uses isNotEmpty, but the email check uses isNotBlank. So a password of spaces
    // is accepted, while an email of "  " keeps the button disabled.
    val canSubmit = !working && email.isNotBlank() && (mode == AuthMode.FORGOT_PASSWORD || password.isNotEmpty())

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            BrandMark(Modifier.size(48.dp))
            // The heading and the main button label come from the same mode, so they always name
            // the same action.
            Text(
                when (mode) {
                    AuthMode.SIGN_IN -> "Sign in to SolvoZo"
                    AuthMode.SIGN_UP -> "Create your account"
                    AuthMode.FORGOT_PASSWORD -> "Reset your password"
                },
                style = MaterialTheme.typography.headlineMedium,
            )
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !working,
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            // Hidden in FORGOT_PASSWORD, but the password value stays in memory, so going back to
            // sign in shows it again.
            if (mode != AuthMode.FORGOT_PASSWORD) {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !working,
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            }
            // An ERROR status colours the message as an error; any other message is progress or
            // confirmation copy.
            state.message?.takeIf { it.isNotBlank() }?.let { message ->
                Text(
                    message,
                    color = if (state.status == SessionStatus.ERROR) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
            // Each branch trims the email at the call site. The password is passed untouched, so
            // leading or trailing spaces in it count.
            Button(
                onClick = {
                    when (mode) {
                        AuthMode.SIGN_IN -> onLogin(email.trim(), password)
                        AuthMode.SIGN_UP -> onRegister(email.trim(), password)
                        AuthMode.FORGOT_PASSWORD -> onForgotPassword(email.trim())
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
            ) {
                Text(
                    when (mode) {
                        AuthMode.SIGN_IN -> "Sign in"
                        AuthMode.SIGN_UP -> "Create account"
                        AuthMode.FORGOT_PASSWORD -> "Send reset link"
                    },
                )
            }
            // Google sign-in is offered in sign in and sign up but not in reset. It ignores the
            // typed email and password entirely.
            if (mode != AuthMode.FORGOT_PASSWORD) {
                OutlinedButton(
                    onClick = onGoogleSignIn,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !working,
                ) {
                    Text("Continue with Google")
                }
            }
            // Sign in links to both other modes, while sign up and reset offer only the way back.
            // So going from sign up to reset always passes through sign in.
            if (mode == AuthMode.SIGN_IN) {
                TextButton(
                    onClick = { mode = AuthMode.SIGN_UP },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !working,
                ) { Text("New to SolvoZo? Create an account") }
                TextButton(
                    onClick = { mode = AuthMode.FORGOT_PASSWORD },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !working,
                ) { Text("Forgot password?") }
            } else {
                TextButton(
                    onClick = { mode = AuthMode.SIGN_IN },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !working,
                ) { Text("Back to sign in") }
            }
        }
    }
}
