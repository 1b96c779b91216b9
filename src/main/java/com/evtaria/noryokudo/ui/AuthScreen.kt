/*
 * Drives sign-in in three modes picked by state: the email-code step while pending holds an
 * unverified user, the password-reset flow while forgotOpen is set, and otherwise the login or
 * register form with optional Google sign-in. Server calls run in the screen's coroutine scope.
 * Each flow has a busy state that disables its buttons and an error state that shows a message.
 * Registration, verified logins and a correct email code all end in finishAuth, which signs the
 * user in, starts background sync and calls onDone. A login answered with 409 first asks whether
 * to replace the other device. The code and reset helpers take MutableState holders so they can
 * update this screen from outside the composable.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AccountState
import com.evtaria.noryokudo.core.ApiException
import com.evtaria.noryokudo.core.GoogleAuth
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.SyncStore
import com.evtaria.noryokudo.core.UserDTO
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Đăng nhập / đăng ký, xác thực email (OTP) và quên mật khẩu. */
@Composable
fun AuthScreen(onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // False shows the login form and true the registration form. It also decides which API submit
    // calls and which error text is shown.
    var register by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Sent with register only; the chips offer N5 through N1.
    var level by remember { mutableStateOf("N5") }
    // True while submit or Google sign-in is running; it disables both buttons so a second request
    // can't start.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set from a 409 login response; while it is non-null the replace-device dialog is shown.
    var conflict by remember { mutableStateOf<DeviceConflict?>(null) }
    // Email OTP step: the signed-in account waits here until its email is verified.
    var pending by remember { mutableStateOf<UserDTO?>(null) }
    // These are MutableState holders rather than delegated vars so the top-level helpers below can
    // read and write them.
    val otpBusy = remember { mutableStateOf(false) }
    val otpError = remember { mutableStateOf<String?>(null) }
    val otpCode = remember { mutableStateOf("") }
    // Filled only when a send response includes dev_code; it is shown above the code field.
    val devCodeHint = remember { mutableStateOf<String?>(null) }
    // Seconds left before the code can be resent; resending is enabled only at 0.
    val otpCooldown = remember { mutableIntStateOf(0) }
    // Forgot password.
    var forgotOpen by remember { mutableStateOf(false) }
    // Returns to EMAIL only through the back-to-login button at the bottom of the reset flow.
    val forgotStep = remember { mutableStateOf(ForgotStep.EMAIL) }
    val forgotBusy = remember { mutableStateOf(false) }
    val forgotError = remember { mutableStateOf<String?>(null) }
    val forgotEmail = remember { mutableStateOf("") }
    val forgotCode = remember { mutableStateOf("") }
    val forgotPw = remember { mutableStateOf("") }
    val forgotDevCode = remember { mutableStateOf<String?>(null) }
    val forgotCooldown = remember { mutableIntStateOf(0) }

    // Each decrement changes the effect's key, which restarts the effect for the next second, so a
    // value of 60 counts down to 0 over about a minute. Setting 60 again after a new send restarts
    // the countdown.
    LaunchedEffect(otpCooldown.intValue) { if (otpCooldown.intValue > 0) { delay(1000); otpCooldown.intValue -= 1 } }
    // The same countdown for the reset code, kept apart from the email-code one.
    LaunchedEffect(forgotCooldown.intValue) { if (forgotCooldown.intValue > 0) { delay(1000); forgotCooldown.intValue -= 1 } }

    // Only emailVerified equal to false leads to the code step, and a code is sent at once. Any
    // other value signs in directly.
    fun signedIn(user: UserDTO) {
        if (user.emailVerified == false) {
            pending = user
            scope.launch { resendOtpCode(user, otpBusy, otpError, devCodeHint, otpCooldown) }
        } else finishAuth(scope, onDone, user)
    }

    // forceReplace is true only for the retry that the device-conflict dialog starts.
    fun submit(forceReplace: Boolean = false): Job = scope.launch {
        busy = true; error = null
        try {
            // Email is trimmed and lowercased for both register and login; the password is sent as
            // typed.
            val e = email.trim().lowercase()
            // A new account goes straight in (Settings verifies its email); a login with an
            // unverified email goes through the OTP step first.
            if (register) finishAuth(scope, onDone, NoryokudoApi.register(e, password, name.trim(), level))
            else signedIn(NoryokudoApi.login(e, password, forceReplace = forceReplace))
        } catch (e: Exception) {
            // 409 on login: the account is signed in on another device; confirming replaces it.
            if (e is ApiException && e.code == 409 && !register) {
                // The 409 body feeds the dialog's label and message. Its confirm action reruns the
                // same login with forceReplace set.
                conflict = DeviceConflict(NoryokudoApi.json.parseToJsonElement(e.body).jsonObject) { submit(forceReplace = true) }
            } else error = e.apiError(if (register) "Đăng ký thất bại" else "Đăng nhập thất bại")
        } finally { busy = false }
    }

    // Dismissing or cancelling only clears the conflict. Confirming clears it and then starts the
    // forced login.
    conflict?.let { c ->
        AlertDialog(
            onDismissRequest = { conflict = null },
            title = { Text(c.deviceLabel) },
            text = { Text(c.message) },
            confirmButton = { TextButton(onClick = { conflict = null; c.onConfirm() }) { Text("Tiếp tục") } },
            dismissButton = { TextButton(onClick = { conflict = null }) { Text("Huỷ") } },
            shape = RoundedCornerShape(NKRadius.modal),
        )
    }

    // safeDrawingPadding keeps content clear of the system bars, which the edge-to-edge activity
    // draws under. The column scrolls so fields stay reachable when the keyboard is open.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Spacer(Modifier.height(32.dp))
        Text("能力道", fontSize = 34.sp, fontFamily = FontFamily.Serif, color = Vermillion)
        Text("Noryokudo", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Copying pending to a local val lets the smart cast to non-null hold inside the branch
        // and its click lambdas.
        val p = pending
        // pending is checked first, so the code step wins even if the reset flow was left open.
        when {
            p != null -> {
                Text("Xác thực email", fontWeight = FontWeight.Bold)
                Text("Nhập mã đã gửi tới ${p.email}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                devCodeHint.value?.let { Text("Mã thử nghiệm: $it", color = Vermillion, fontSize = 13.sp) }
                field(otpCode.value, "Mã xác thực", KeyboardType.Number) { otpCode.value = it }
                otpError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                // Enabled only with a non-blank code and no email-code request running.
                Button(
                    onClick = { scope.launch { verifyOtpCode(p, otpBusy, otpError, otpCode, scope, onDone) } },
                    enabled = !otpBusy.value && otpCode.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Vermillion),
                ) { Text("Xác nhận") }
                // Disabled during the cooldown, and the label shows the seconds left.
                TextButton(
                    onClick = { scope.launch { resendOtpCode(p, otpBusy, otpError, devCodeHint, otpCooldown) } },
                    enabled = !otpBusy.value && otpCooldown.intValue == 0,
                ) { Text(if (otpCooldown.intValue > 0) "Gửi lại mã (${otpCooldown.intValue}s)" else "Gửi lại mã") }
                // Going back drops the pending user without signing in. The typed code and dev
                // hint stay for a later attempt.
                TextButton(onClick = { pending = null }) { Text("Quay lại") }
            }
            forgotOpen -> {
                Text("Quên mật khẩu", fontWeight = FontWeight.Bold)
                when (forgotStep.value) {
                    ForgotStep.EMAIL -> {
                        // Prefilled from the login email when the flow opens; only this step lets
                        // the user edit it.
                        field(forgotEmail.value, "Email", KeyboardType.Email) { forgotEmail.value = it }
                        Button(
                            onClick = { scope.launch { sendForgotCode(forgotBusy, forgotError, forgotEmail, forgotDevCode, forgotStep, forgotCooldown) } },
                            enabled = !forgotBusy.value && forgotEmail.value.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Gửi mã") }
                    }
                    ForgotStep.RESET -> {
                        // The hint appears only if a send response carried dev_code.
                        forgotDevCode.value?.let { Text("Mã thử nghiệm: $it", color = Vermillion, fontSize = 13.sp) }
                        field(forgotCode.value, "Mã đặt lại", KeyboardType.Number) { forgotCode.value = it }
                        field(forgotPw.value, "Mật khẩu mới", KeyboardType.Password) { forgotPw.value = it }
                        Button(
                            onClick = { scope.launch { resetForgotPassword(forgotBusy, forgotError, forgotEmail, forgotCode, forgotPw, forgotStep) } },
                            enabled = !forgotBusy.value && forgotCode.value.isNotBlank() && forgotPw.value.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Đặt lại mật khẩu") }
                        TextButton(
                            onClick = { scope.launch { resendForgotCode(forgotBusy, forgotError, forgotEmail, forgotDevCode, forgotCooldown) } },
                            enabled = !forgotBusy.value && forgotCooldown.intValue == 0,
                        ) { Text(if (forgotCooldown.intValue > 0) "Gửi lại mã (${forgotCooldown.intValue}s)" else "Gửi lại mã") }
                    }
                    // This step shows only the message; the button below returns to the login
                    // form.
                    ForgotStep.DONE -> Text("Đã đặt lại mật khẩu. Hãy đăng nhập bằng mật khẩu mới.")
                }
                forgotError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                // Resetting the step makes a reopened flow start at the email field. The typed
                // code, new password and error text are kept.
                TextButton(onClick = { forgotOpen = false; forgotStep.value = ForgotStep.EMAIL }) { Text("Về đăng nhập") }
            }
            else -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = !register, onClick = { register = false }, label = { Text("Đăng nhập") })
                    FilterChip(selected = register, onClick = { register = true }, label = { Text("Đăng ký") })
                }
                // The name field appears only when registering, and the submit button then
                // requires it.
                if (register) field(name, "Họ tên") { name = it }
                field(email, "Email", KeyboardType.Email) { email = it }
                field(password, "Mật khẩu", KeyboardType.Password) { password = it }
                if (register) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("N5", "N4", "N3", "N2", "N1").forEach { l ->
                        FilterChip(selected = level == l, onClick = { level = l }, label = { Text(l) })
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                // Login needs email and password, and registration also needs a name. Busy
                // disables the button while any request runs.
                Button(
                    onClick = { submit() },
                    enabled = !busy && email.isNotBlank() && password.isNotBlank() && (!register || name.isNotBlank()),
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Vermillion),
                ) { Text(if (register) "Tạo tài khoản" else "Đăng nhập") }
                // Opens the reset flow with the email already typed for login.
                if (!register) TextButton(onClick = { forgotOpen = true; forgotEmail.value = email }) { Text("Quên mật khẩu?") }
                // The Google button appears only when GoogleAuth reports that it is configured.
                if (GoogleAuth.configured) OutlinedButton(
                    onClick = {
                        scope.launch {
                            busy = true; error = null
                            try {
                                val c = GoogleAuth.signIn(context)
                                // The Google credential is sent to the server as a social login.
                                // The returned user then goes through signedIn, like a password
                                // login.
                                signedIn(NoryokudoApi.socialLogin("google", c.idToken, c.email, c.name, c.avatarUrl))
                            } catch (e: Exception) {
                                error = e.apiError("Đăng nhập Google thất bại")
                            } finally { busy = false }
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Đăng nhập với Google") }
            }
        }
    }
}

/**
 * A single-line text field shared by all forms; the Password keyboard type also masks the input.
 */
@Composable
private fun field(value: String, label: String, type: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Signs [user] in (the stores follow the account), starts the account's sync, then [onDone]. */
internal fun finishAuth(scope: CoroutineScope, onDone: () -> Unit, user: UserDTO) {
    // Runs before the sync coroutine is launched, so the session is set when push and sync start.
    SessionStore.signIn(user)
    // Not a child of the screen's scope: the screen leaves as soon as the user is signed in.
    scope.launch(NonCancellable) {
        // Each step is wrapped on its own, so a failed push doesn't skip AccountState.sync, and
        // neither failure is shown to the user.
        runCatching { SyncStore.push() }
        runCatching { AccountState.sync() }
    }
    // Called without waiting for the sync, so the caller moves on while it runs.
    onDone()
}

/** The server's message out of an [ApiException]'s body, else [fallback]. */
internal fun Throwable.apiError(fallback: String): String =
    (this as? ApiException)?.let { e ->
        runCatching { NoryokudoApi.json.parseToJsonElement(e.body).jsonObject["message"]?.jsonPrimitive?.contentOrNull }.getOrNull()
    } ?: fallback

/** Yêu cầu xác nhận khi tài khoản đang đăng nhập trên thiết bị khác. */
private class DeviceConflict(
    body: JsonObject,
    val onConfirm: () -> Unit,
) {
    /**
     * The OS is appended in parentheses only when present, e.g. "Pixel" and "Android" give "Pixel
     * (Android)".
     */
    val deviceLabel: String = run {
        // A missing or null device name falls back to a generic label.
        val name = body["existing_device_name"]?.jsonPrimitive?.contentOrNull ?: "Thiết bị cùng nền tảng"
        val os = body["existing_os"]?.jsonPrimitive?.contentOrNull ?: ""
        if (os.isNotEmpty()) "$name ($os)" else name
    }
    /**
     * The server message is used when present; the built-in text applies only when it is absent or
     * JSON null.
     */
    val message: String = body["message"]?.jsonPrimitive?.contentOrNull
        ?: "Tài khoản đã đăng nhập trên một thiết bị khác cùng nền tảng. " +
        "Noryokudo cho phép dùng đồng thời 4 thiết bị (Windows, macOS, iOS, Android). " +
        "Nếu tiếp tục, thiết bị cũ sẽ tự động đăng xuất."
}

/**
 * Stages of the password reset flow: enter email, reset, done.
 */
internal enum class ForgotStep { EMAIL, RESET, DONE }

/**
 * Sends the code exactly as typed, untrimmed, together with the pending user's email.
 */
internal suspend fun verifyOtpCode(
  pending: UserDTO,
  otpBusy: MutableState<Boolean>,
  otpError: MutableState<String?>,
  otpCode: MutableState<String>,
  scope: CoroutineScope,
  onDone: () -> Unit
) {
  otpBusy.value = true
  otpError.value = null
  try {
    // On success, finishAuth receives a copy with emailVerified set; a rejected code throws first
    // and skips it.
    NoryokudoApi.verifyEmailCode(pending.email, otpCode.value)
    finishAuth(scope, onDone, pending.copy(emailVerified = true))
  } catch (e: Exception) {
    otpError.value = e.apiError("Mã không đúng hoặc đã hết hạn")
  } finally {
    // Cleared on success and failure alike, so the busy flag never sticks.
    otpBusy.value = false
  }
}

/**
 * Asks the server to email a new code to the pending user. It runs automatically when an
 * unverified user signs in and again from the resend button.
 */
internal suspend fun resendOtpCode(
  pending: UserDTO,
  otpBusy: MutableState<Boolean>,
  otpError: MutableState<String?>,
  devCodeHint: MutableState<String?>,
  otpCooldown: MutableIntState
) {
  otpBusy.value = true
  otpError.value = null
  try {
    // The response is read as a JSON object, here only for its optional dev_code.
    val res = NoryokudoApi.sendVerificationCode(pending.email)
    // dev_code is optional. When it is absent, any earlier hint stays as it was.
    res["dev_code"]?.jsonPrimitive?.content?.let { devCodeHint.value = it }
    // The cooldown restarts only after a successful send. A failed resend leaves it untouched.
    otpCooldown.intValue = 60
  } catch (e: Exception) {
    // The server's own message is shown when its error body has one.
    otpError.value = e.apiError("Gửi lại mã thất bại")
  } finally {
    otpBusy.value = false
  }
}

/**
 * First step of the reset flow: asks the server to email a reset code.
 */
internal suspend fun sendForgotCode(
  forgotBusy: MutableState<Boolean>,
  forgotError: MutableState<String?>,
  forgotEmail: MutableState<String>,
  forgotDevCode: MutableState<String?>,
  forgotStep: MutableState<ForgotStep>,
  forgotCooldown: MutableIntState
) {
  forgotBusy.value = true
  forgotError.value = null
  try {
    // Normalized the same way as in resetForgotPassword, so both requests carry the same address.
    val email = forgotEmail.value.trim().lowercase()
    // The response's optional dev_code becomes the hint shown in the RESET step.
    val res = NoryokudoApi.forgotPassword(email)
    res["dev_code"]?.jsonPrimitive?.content?.let { forgotDevCode.value = it }
    // Moves to RESET and starts the cooldown only when the request succeeds. Otherwise the step is
    // unchanged.
    forgotStep.value = ForgotStep.RESET
    forgotCooldown.intValue = 60
  } catch (e: Exception) {
    // On failure the user stays in the EMAIL step with this message.
    forgotError.value = e.apiError("Không gửi được mã")
  } finally {
    forgotBusy.value = false
  }
}

/** Gửi lại mã reset. */
private suspend fun resendForgotCode(
    forgotBusy: MutableState<Boolean>,
    forgotError: MutableState<String?>,
    forgotEmail: MutableState<String>,
    forgotDevCode: MutableState<String?>,
    forgotCooldown: MutableIntState,
) {
    // Busy is set before the try so the finally always clears it, even when the request throws.
    forgotBusy.value = true; forgotError.value = null
    try {
        // The email field isn't shown in the RESET step, so this resends to the same normalized
        // address as the first request.
        val email = forgotEmail.value.trim().lowercase()
        val res = NoryokudoApi.forgotPassword(email)
        // A new dev_code replaces the old hint; without one, the earlier hint stays on screen.
        res["dev_code"]?.jsonPrimitive?.content?.let { code -> forgotDevCode.value = code }
        // A missing or non-numeric cooldown falls back to 60 seconds.
        forgotCooldown.intValue = res["cooldown"]?.jsonPrimitive?.content?.toIntOrNull() ?: 60
    } catch (e: Exception) { forgotError.value = e.apiError("Gửi lại mã thất bại") }
    finally { forgotBusy.value = false }
}

/**
 * Final step of the reset flow: sends the email, the reset code and the new password in one
 * request.
 */
internal suspend fun resetForgotPassword(
  forgotBusy: MutableState<Boolean>,
  forgotError: MutableState<String?>,
  forgotEmail: MutableState<String>,
  forgotCode: MutableState<String>,
  forgotPw: MutableState<String>,
  forgotStep: MutableState<ForgotStep>
) {
  forgotBusy.value = true
  forgotError.value = null
  try {
    // Email is normalized as in sendForgotCode. Code and password are sent exactly as typed.
    NoryokudoApi.resetPassword(
      forgotEmail.value.trim().lowercase(),
      forgotCode.value,
      forgotPw.value
    )
    // Reached only if resetPassword did not throw. After a failure the step stays where it was.
    forgotStep.value = ForgotStep.DONE
  } catch (e: Exception) {
    // A wrong or expired code shows the server's message, or the fallback text.
    forgotError.value = e.apiError("Đặt lại mật khẩu thất bại")
  } finally {
    // Runs after success and failure alike, so both reset buttons become usable again.
    forgotBusy.value = false
  }
}
