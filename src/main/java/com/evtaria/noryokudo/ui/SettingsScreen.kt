/*
 * Renders the settings screen and runs its account, VIP, device, sync, appearance, data and
 * sign-out actions. The screen reads the signed-in user from vm.user and keeps all dialog and form
 * state in remembered MutableState holders. Buttons launch the private suspend helpers below in
 * the composition's coroutine scope and pass those holders in. Each helper calls NoryokudoApi,
 * updates SessionStore or other stores on success, writes an error text on failure and then clears
 * its busy flag, so the screen recomposes from those flags. The usual order is that the click sets
 * the busy flag, the helper runs, and the helper clears the flag. Dialogs are emitted after the
 * main column and appear only while their show flag is true.
 */
package com.evtaria.noryokudo.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AccountState
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.GoogleAuth
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.Prefs
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.StreakStore
import com.evtaria.noryokudo.core.SyncStore
import com.evtaria.noryokudo.core.UserDTO
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.core.vipActive
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Vermillion
import com.evtaria.noryokudo.workers.ReminderWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Tài khoản, VIP, thiết bị, đồng bộ, giao diện, nhắc nhở. */
@Composable
fun SettingsScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val user = vm.user.collectAsState()
    // With no signed-in user nothing is drawn, and this return comes before every remember call
    // below, so none of the screen's state exists until a user is present.
    val u = user.value ?: return
    val pending by SyncStore.pending.collectAsState()
    val lastSync by SyncStore.lastSync.collectAsState()

    val showProfile = remember { mutableStateOf(false) }
    // Name and level are seeded from the user only on first composition, because remember has no
    // key. Later changes to the user do not overwrite what was typed into the profile dialog.
    val name = remember { mutableStateOf(u.name) }
    val level = remember { mutableStateOf(u.targetLevel) }
    val profileError = remember { mutableStateOf("") }
    val savingProfile = remember { mutableStateOf(false) }

    val showPassword = remember { mutableStateOf(false) }
    val oldPwd = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val pwdDone = remember { mutableStateOf(false) }
    val pwdError = remember { mutableStateOf<String?>(null) }
    val savingPwd = remember { mutableStateOf(false) }

    val showVerify = remember { mutableStateOf(false) }
    val verifyCodeText = remember { mutableStateOf("") }
    val verifyError = remember { mutableStateOf("") }
    val sendError = remember { mutableStateOf<String?>(null) }
    val verifyBusy = remember { mutableStateOf(false) }
    val devHint = remember { mutableStateOf<String?>(null) }
    val cooldown = remember { mutableIntStateOf(0) }
    // Each new cooldown value restarts this effect, which waits one second and then decrements.
    // Setting 60 therefore counts down to 0 in steps of about a second and stops there, because
    // the condition fails at 0. The verify button stays disabled until the count reaches 0.
    LaunchedEffect(cooldown.intValue) { if (cooldown.intValue > 0) { delay(1000); cooldown.intValue -= 1 } }

    val showVipSheet = remember { mutableStateOf(false) }
    val vipBusy = remember { mutableStateOf(false) }
    val vipMsg = remember { mutableStateOf<String?>(null) }
    val voucher = remember { mutableStateOf("") }
    val showPaywall = remember { mutableStateOf(false) }
    // The lambda passed to the paywall clears the flag, which is how that dialog closes.
    if (showPaywall.value) PaywallDialog { showPaywall.value = false }

    val devices = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val acctMsg = remember { mutableStateOf("") }
    val revoking = remember { mutableStateOf<String?>(null) }
    // Keyed on the email, so the device list loads on first composition and loads again if the
    // signed-in email changes.
    LaunchedEffect(u.email) { loadDevices(user, devices, acctMsg) }

    val syncing = remember { mutableStateOf(false) }
    val resetting = remember { mutableStateOf(false) }
    val resetDone = remember { mutableStateOf(false) }
    val confirmReset = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deletePwd = remember { mutableStateOf("") }
    val deleteError = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf(false) }
    // Only the provider string "email" counts as an email account. It decides whether the
    // change-password button shows and whether deletion asks for a password or for a fresh Google
    // sign-in.
    val isEmailProvider = u.provider == "email"

    Column(
        Modifier.fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(4.dp))
        Text("Cài đặt", fontSize = 19.sp, fontWeight = FontWeight.Bold)

        section("Tài khoản") {
            Text(u.name, fontWeight = FontWeight.Bold)
            Text("${u.email} · ${u.targetLevel}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { showProfile.value = true }) { Text("Sửa hồ sơ") }
                if (isEmailProvider) OutlinedButton(onClick = { showPassword.value = true }) { Text("Đổi mật khẩu") }
            }
            if (pwdDone.value) Text("Đã đổi mật khẩu", color = Vermillion, fontSize = 13.sp)
            // Only an explicit false shows the unverified block; a null emailVerified hides it.
            if (u.emailVerified == false) {
                Text("Email chưa xác thực", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                // The click opens the code dialog at once and sends the code request alongside it.
                // The button is disabled while a request is in flight or while the cooldown runs,
                // and the label shows the seconds left, for example "Gửi mã (42s)".
                OutlinedButton(
                    onClick = { showVerify.value = true; scope.launch { requestDevCode(verifyBusy, sendError, user, devHint, cooldown) } },
                    enabled = !verifyBusy.value && cooldown.intValue == 0,
                ) { Text(if (cooldown.intValue > 0) "Gửi mã (${cooldown.intValue}s)" else "Xác thực email") }
                sendError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }
        }

        section("VIP") {
            // A null expiry on an active VIP is shown as permanent.
            Text(if (u.vipActive) "VIP đến ${u.vipExpiresAt ?: "vĩnh viễn"}" else "Tài khoản miễn phí")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { showPaywall.value = true }) { Text("Nâng cấp") }
                // This toggles the voucher field and its redeem button below.
                OutlinedButton(onClick = { showVipSheet.value = !showVipSheet.value }) { Text("Mã VIP") }
            }
            OutlinedButton(onClick = { scope.launch { checkVipStatus(u, vipBusy, vipMsg, showVipSheet) } }, enabled = !vipBusy.value) {
                Text("Kiểm tra trạng thái VIP")
            }
            if (showVipSheet.value) {
                // Input is uppercased as it is typed; surrounding spaces are trimmed only when it
                // is redeemed.
                OutlinedTextField(voucher.value, { voucher.value = it.uppercase() }, label = { Text("Mã voucher") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedButton(
                    onClick = { scope.launch { redeemVipVoucher(u, vipBusy, vipMsg, voucher, showVipSheet) } },
                    enabled = !vipBusy.value && voucher.value.isNotBlank(),
                ) { Text("Đổi mã") }
            }
            vipMsg.value?.let { Text(it, fontSize = 13.sp, color = Vermillion) }
        }

        section("Thiết bị") {
            // Entries without a device_id are skipped, because the id is needed both for the
            // revoke call and for matching this device.
            devices.value.forEach { d ->
                val id = d["device_id"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // The device id is shown when the entry has no name.
                        Text(d["device_name"]?.jsonPrimitive?.contentOrNull ?: id, fontSize = 14.sp)
                        // OS name and last-seen time are joined with " · ", and a missing part is
                        // dropped. If both are missing the line is empty.
                        Text(listOfNotNull(d["os_name"]?.jsonPrimitive?.contentOrNull, d["last_seen"]?.jsonPrimitive?.contentOrNull).joinToString(" · "),
                            fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The current device is matched by SessionStore.deviceId and gets a label
                    // instead of a revoke button. While any revoke is in flight, every revoke
                    // button is disabled.
                    if (id == SessionStore.deviceId) Text("Máy này", fontSize = 12.sp, color = Vermillion)
                    else TextButton(
                        onClick = { revoking.value = id; scope.launch { revokeDeviceAndReload(id, user, scope, devices, revoking) } },
                        enabled = revoking.value == null,
                    ) { Text("Thu hồi") }
                }
            }
            if (acctMsg.value.isNotEmpty()) Text(acctMsg.value, fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
        }

        section("Đồng bộ") {
            Text("Chờ gửi: ${pending.size} lượt ôn · ${AccountState.pendingCount()} mục", fontSize = 13.sp)
            Text("Lần cuối: ${lastSync ?: "chưa đồng bộ"}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The flag is set before the launch so the button disables on the same frame;
            // settingsSync clears it afterwards.
            OutlinedButton(onClick = { syncing.value = true; scope.launch { settingsSync(syncing) } }, enabled = !syncing.value) {
                Text(if (syncing.value) "Đang đồng bộ…" else "Đồng bộ ngay")
            }
        }

        section("Giao diện") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The theme is applied locally first and then saved to the server in the
                // background, so the UI changes even if the save fails.
                listOf(Prefs.THEME_SYSTEM to "Hệ thống", Prefs.THEME_LIGHT to "Sáng", Prefs.THEME_DARK to "Tối").forEach { (v, label) ->
                    FilterChip(
                        selected = Prefs.themePref.value == v,
                        onClick = { Prefs.setThemePref(v); scope.launch { saveUserTheme(u.email, v) } },
                        label = { Text(label) },
                    )
                }
            }
            Text("Nghĩa hiển thị", fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The gloss language is stored only through Prefs; no server call is made here.
                listOf("vi" to "Tiếng Việt", "en" to "English").forEach { (v, label) ->
                    FilterChip(selected = Prefs.glossLang.value == v, onClick = { Prefs.setGlossLang(v) }, label = { Text(label) })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Nhắc ôn hằng ngày", Modifier.weight(1f))
                // Toggling updates both the stored preference and ReminderWorker with the same new
                // value.
                Switch(
                    checked = Prefs.reminderEnabled.value,
                    onCheckedChange = { Prefs.setReminderEnabled(it); ReminderWorker.setEnabled(context, it) },
                )
            }
        }

        section("Dữ liệu") {
            // Reset happens only through the confirmation dialog further down. The button is
            // disabled while a reset runs.
            OutlinedButton(onClick = { confirmReset.value = true }, enabled = !resetting.value) { Text("Đặt lại tiến độ học") }
            if (resetDone.value) Text("Đã đặt lại tiến độ", fontSize = 13.sp, color = Vermillion)
            // Deletion also goes through its own confirmation dialog.
            OutlinedButton(onClick = { confirmDelete.value = true }) { Text("Xoá tài khoản", color = MaterialTheme.colorScheme.error) }
            OutlinedButton(onClick = { vm.signOut() }) { Text("Đăng xuất") }
        }
        Spacer(Modifier.height(24.dp))
    }

    // Dismissing only clears the show flag. Typed values stay in their remembered state, so
    // reopening the dialog shows them again.
    if (showProfile.value) AlertDialog(
        onDismissRequest = { showProfile.value = false },
        title = { Text("Hồ sơ") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Họ tên") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Exactly one level is selected at a time, because each chip compares against
                    // a single stored string.
                    listOf("N5", "N4", "N3", "N2", "N1").forEach { l ->
                        FilterChip(selected = level.value == l, onClick = { level.value = l }, label = { Text(l) })
                    }
                }
                // Save is enabled only for a non-blank name with no save in flight. submitProfile
                // either closes the dialog or fills this error.
                if (profileError.value.isNotEmpty()) Text(profileError.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { savingProfile.value = true; scope.launch { submitProfile(user, name, level, showProfile, profileError, savingProfile) } },
                enabled = !savingProfile.value && name.value.isNotBlank(),
            ) { Text("Lưu") }
        },
        dismissButton = { TextButton(onClick = { showProfile.value = false }) { Text("Huỷ") } },
        shape = RoundedCornerShape(NKRadius.modal),
    )

    if (showPassword.value) AlertDialog(
        onDismissRequest = { showPassword.value = false },
        title = { Text("Đổi mật khẩu") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both fields are masked, and Save stays disabled until both are non-blank.
                OutlinedTextField(oldPwd.value, { oldPwd.value = it }, label = { Text("Mật khẩu cũ") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(newPwd.value, { newPwd.value = it }, label = { Text("Mật khẩu mới") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                pwdError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { savingPwd.value = true; scope.launch { submitPasswordChange(vm, user, oldPwd, newPwd, showPassword, pwdDone, pwdError, savingPwd) } },
                enabled = !savingPwd.value && oldPwd.value.isNotBlank() && newPwd.value.isNotBlank(),
            ) { Text("Lưu") }
        },
        dismissButton = { TextButton(onClick = { showPassword.value = false }) { Text("Huỷ") } },
        shape = RoundedCornerShape(NKRadius.modal),
    )

    if (showVerify.value) AlertDialog(
        onDismissRequest = { showVerify.value = false },
        title = { Text("Xác thực email") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // This hint shows only after the server has returned a dev_code.
                devHint.value?.let { Text("Mã thử nghiệm: $it", color = Vermillion, fontSize = 13.sp) }
                OutlinedTextField(verifyCodeText.value, { verifyCodeText.value = it }, label = { Text("Mã xác thực") }, singleLine = true)
                // Confirm needs a non-blank code. verifyCode closes the dialog on success or sets
                // this message on failure.
                if (verifyError.value.isNotEmpty()) Text(verifyError.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { verifyBusy.value = true; scope.launch { verifyCode(user, verifyCodeText, showVerify, verifyError, verifyBusy) } },
                enabled = !verifyBusy.value && verifyCodeText.value.isNotBlank(),
            ) { Text("Xác nhận") }
        },
        dismissButton = { TextButton(onClick = { showVerify.value = false }) { Text("Huỷ") } },
        shape = RoundedCornerShape(NKRadius.modal),
    )

    // Confirming closes this dialog and sets resetting before the launch, so the reset button is
    // already disabled when resetUserProgress starts.
    if (confirmReset.value) AlertDialog(
        onDismissRequest = { confirmReset.value = false },
        title = { Text("Đặt lại tiến độ?") },
        text = { Text("Mọi thẻ ôn tập và chuỗi ngày sẽ bị xoá.") },
        confirmButton = {
            TextButton(onClick = { confirmReset.value = false; resetting.value = true; scope.launch { resetUserProgress(vm, resetting, resetDone) } }) { Text("Đặt lại") }
        },
        dismissButton = { TextButton(onClick = { confirmReset.value = false }) { Text("Huỷ") } },
        shape = RoundedCornerShape(NKRadius.modal),
    )

    if (confirmDelete.value) AlertDialog(
        onDismissRequest = { confirmDelete.value = false },
        title = { Text("Xoá tài khoản?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Tài khoản và dữ liệu sẽ bị xoá vĩnh viễn.")
                // Only email accounts are asked for a password. Other accounts confirm by signing
                // in to Google again inside deleteAccountAndSignOut.
                if (isEmailProvider) OutlinedTextField(deletePwd.value, { deletePwd.value = it }, label = { Text("Mật khẩu") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                // The error is cleared at the start of each attempt, before the launch, so a stale
                // message does not stay on screen.
                if (deleteError.value.isNotEmpty()) Text(deleteError.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { deleting.value = true; deleteError.value = ""; scope.launch { deleteAccountAndSignOut(isEmailProvider, u.email, context, vm, deletePwd, confirmDelete, deleteError, deleting) } },
                enabled = !deleting.value && (!isEmailProvider || deletePwd.value.isNotBlank()),
            ) { Text("Xoá", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Huỷ") } },
        shape = RoundedCornerShape(NKRadius.modal),
    )
}

/**
 * This emits two children into the caller's column, a title and a card. The caller's spacing
 * therefore also falls between each title and its card. The content runs in ColumnScope, so it can
 * use modifiers such as weight.
 */
@Composable
private fun section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold, fontSize = 11.sp)
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(NKRadius.card)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** Reloads the device list in the background. */
private fun reload(scope: CoroutineScope, user: State<UserDTO?>, devices: MutableState<List<JsonObject>>) {
    // A fresh message state that nothing observes is passed in, so a failed reload shows no error
    // on screen.
    scope.launch { loadDevices(user, devices, mutableStateOf("")) }
}

private suspend fun settingsSync(syncing: MutableState<Boolean>) {
    // Each step swallows its own failure, so the flag below always clears.
    runCatching { SyncStore.push() }
    // The account sync runs after the push whether or not the push succeeded.
    runCatching { AccountState.sync() }
    syncing.value = false
}

private suspend fun saveUserTheme(email: String, value: String) {
    // Failures are dropped silently; the caller gets no signal that the save failed.
    runCatching { NoryokudoApi.updateUserTheme(email, value) }
}

/** Load the user's devices; on failure only an account message is shown. */
private suspend fun loadDevices(
    user: State<UserDTO?>,
    deviceList: MutableState<List<JsonObject>>,
    acctMsg: MutableState<String>,
) {
    runCatching {
        // Without a user the request still goes out, with an empty email. On failure the previous
        // device list is kept.
        NoryokudoApi.devices(user.value?.email ?: "")
    }.onSuccess { deviceList.value = it }
        .onFailure { acctMsg.value = "Không tải được thiết bị" }
}

private suspend fun revokeDeviceAndReload(
    deviceId: String,
    user: State<UserDTO?>,
    scope: CoroutineScope,
    devices: MutableState<List<JsonObject>>,
    revoking: MutableState<String?>
) {
    // A failed revoke is ignored, so the list is reloaded whether or not it succeeded.
    runCatching { NoryokudoApi.revokeDevice(user.value?.email ?: "", deviceId) }
    // reload starts a separate coroutine and returns at once, so revoking is cleared before the
    // new list arrives.
    reload(scope, user, devices)
    // Cleared regardless of the revoke's outcome.
    revoking.value = null
}

/** Refresh the user's VIP status. */
private suspend fun checkVipStatus(
    user: UserDTO,
    vipBusy: MutableState<Boolean>,
    vipMsg: MutableState<String?>,
    showVipSheet: MutableState<Boolean>,
) {
    // This helper sets its own busy flag, unlike most click handlers here, and clears any earlier
    // message.
    vipBusy.value = true; vipMsg.value = null
    try {
        val res = NoryokudoApi.vipStatus(user.email)
        // Same rule as redeeming: anything but a JSON true means not VIP.
        val isVip = res["is_vip"]?.jsonPrimitive?.booleanOrNull == true
        val exp = res["vip_expires_at"]?.jsonPrimitive?.content
        // The sheet closes only on confirmed VIP. Otherwise it stays open with a message so the
        // user can retry.
        if (isVip) { SessionStore.updateVip(true, exp); showVipSheet.value = false }
        else vipMsg.value = "Tài khoản chưa có VIP"
    } catch (e: Exception) { vipMsg.value = "Không kiểm tra được — thử lại" }
    finally { vipBusy.value = false }
}

/** Redeem a VIP voucher for the given user's email. */
private suspend fun redeemVipVoucher(
    user: UserDTO,
    vipBusy: MutableState<Boolean>,
    vipMsg: MutableState<String?>,
    voucher: MutableState<String>,
    showVipSheet: MutableState<Boolean>,
) {
    // Busy stays true until the finally block clears it on every path. The old message is cleared
    // first.
    vipBusy.value = true; vipMsg.value = null
    try {
        // The voucher is trimmed before sending; the typed text itself is left as it is.
        val res = NoryokudoApi.redeemVip(user.email, voucher.value.trim())
        // Only a JSON true counts as VIP. A missing, null or non-boolean field reads as not VIP.
        val isVip = res["is_vip"]?.jsonPrimitive?.booleanOrNull == true
        val exp = res["vip_expires_at"]?.jsonPrimitive?.content
        if (isVip) {
            SessionStore.updateVip(true, exp)
            vipMsg.value = "✓ VIP đã kích hoạt"
            showVipSheet.value = false
        } else {
            // When the result is not VIP, the server's message is shown if present, otherwise a
            // fixed text.
            vipMsg.value = res["message"]?.jsonPrimitive?.content ?: "Mã không hợp lệ"
        }
    } catch (e: Exception) {
        // Any exception, whatever its cause, maps to one fixed message.
        vipMsg.value = "Mã không hợp lệ hoặc đã dùng"
    } finally { vipBusy.value = false }
}

private suspend fun submitProfile(
    user: State<UserDTO?>,
    name: MutableState<String>,
    level: MutableState<String>,
    showProfile: MutableState<Boolean>,
    error: MutableState<String>,
    saving: MutableState<Boolean>
) {
    try {
        // The name is trimmed and the level is sent as selected; with no user the email sent is
        // empty.
        val u =
            NoryokudoApi.updateProfile(
                user.value?.email ?: "",
                name.value.trim(),
                level.value
            )
        // The session is replaced with the user the server returned, before the dialog closes.
        SessionStore.signIn(u)
        showProfile.value = false
    } catch (e: Exception) {
        // Long messages are cut to 140 characters; a null message uses the fixed fallback text.
        error.value = e.message?.take(140) ?: "Lưu thất bại"
    }
    // Cleared on success and failure alike.
    saving.value = false
}

// ────── ĐỔI MẬT KHẨU ──────
// Gọi API đổi mật khẩu; đổi xong thì đăng xuất để người dùng đăng nhập lại bằng mật khẩu mới.
private suspend fun submitPasswordChange(
    vm: AppViewModel, user: State<UserDTO?>,
    oldPwd: State<String>, newPwd: State<String>,
    showPassword: MutableState<Boolean>, pwdDone: MutableState<Boolean>,
    error: MutableState<String?>, saving: MutableState<Boolean>
) {
    try {
        NoryokudoApi.changePassword(user.value?.email.orEmpty(), oldPwd.value, newPwd.value)
        // The dialog is closed and the done flag set before sign-out is requested.
        showPassword.value = false; pwdDone.value = true
        vm.signOut()
    } catch (e: Exception) {
        val m = e.message.orEmpty()
        error.value = when {
            // A message containing "401" is taken as a wrong old password.
            m.contains("401") -> "Mật khẩu cũ không đúng"
            // Any other message is shown, capped at 140 characters; a null message gets the
            // generic text.
            e.message != null -> m.take(140)
            else              -> "Đổi mật khẩu thất bại"
        }
    }
    // Runs after success or any caught Exception.
    saving.value = false
}

private suspend fun requestDevCode(
    busy: MutableState<Boolean>, error: MutableState<String?>,
    user: State<UserDTO?>, devHint: MutableState<String?>, cooldown: MutableIntState
) {
    busy.value = true; error.value = null
    try {
        val res = NoryokudoApi.sendVerificationCode(user.value?.email.orEmpty())
        // devHint changes only when the response carries dev_code; otherwise it keeps its earlier
        // value.
        res["dev_code"]?.jsonPrimitive?.content?.let { devHint.value = it }
        // This sets 60 to start the countdown effect in SettingsScreen. On failure it is not set,
        // so the user can retry at once.
        cooldown.intValue = 60
    } catch (_: Throwable) { error.value = "Gửi lại mã thất bại" }
    // Reached after success or any caught Throwable, so busy is always cleared.
    busy.value = false
}

private suspend fun verifyCode(
    user: State<UserDTO?>,
    code: MutableState<String>,
    showVerify: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // The code is sent exactly as typed, without trimming.
        NoryokudoApi.verifyEmailCode(user.value?.email ?: "", code.value)
        // Marks the local copy verified without refetching; skipped when no user is present.
        user.value?.let { SessionStore.signIn(it.copy(emailVerified = true)) }
        showVerify.value = false
    } catch (e: Exception) {
        // Every failure maps to one fixed message, whatever its cause.
        error.value = "Mã không đúng hoặc đã hết hạn"
    }
    busy.value = false
}

// ── Reset hồ sơ luyện tập ─────────────────────────────────────────────────────
// Xoá tiến trình ôn (trên cloud + bản local + streak) để học lại từ đầu.
private suspend fun resetUserProgress(
    vm: AppViewModel, resetting: MutableState<Boolean>, resetDone: MutableState<Boolean>
) {
    val id = SessionStore.userId
    // Skipped without a user id; a cloud failure is ignored so local data is still cleared.
    if (id.isNotEmpty()) runCatching { NoryokudoApi.resetProgress(id) } // xoá tiến trình trên cloud
    // One failing delete stops the remaining ones, and that error is swallowed.
    runCatching { Vault.all().forEach { Vault.delete(it.itemType, it.itemKey) } } // xoá bản local
    // The streak is reset whether or not the cloud and local deletes succeeded.
    StreakStore.reset()
    vm.refreshDue()
    // Both flags change only after every step has run, so the done text appears once the reset is
    // finished.
    resetting.value = false; resetDone.value = true
}

private suspend fun deleteAccountAndSignOut(
    isEmailProvider: Boolean,
    email: String,
    context: Context,
    vm: AppViewModel,
    deletePwd: MutableState<String>,
    confirmDelete: MutableState<Boolean>,
    deleteError: MutableState<String>,
    deleting: MutableState<Boolean>,
) {
    try {
        // Email accounts authenticate the delete with the typed password. Other accounts sign in
        // to Google again and send its id token.
        if (isEmailProvider) {
            NoryokudoApi.deleteAccount(email, deletePwd.value)
        } else {
            // If the Google sign-in throws, the catch below shows its message and nothing is
            // deleted.
            val cred = GoogleAuth.signIn(context)
            // Deletion proceeds only if the freshly signed-in Google account matches the current
            // email, compared case-insensitively.
            if (!cred.email.equals(email, ignoreCase = true))
                throw Exception("Tài khoản Google không khớp với tài khoản đang đăng nhập.")
            NoryokudoApi.deleteAccount(email, providerToken = cred.idToken)
        }
        // Reached only when deleteAccount returns without throwing, so a failed delete leaves the
        // user signed in.
        confirmDelete.value = false; deletePwd.value = ""; vm.signOut()
    } catch (e: Exception) {
        // Message capped at 160 characters; fallback used when it is null.
        deleteError.value = e.message?.take(160) ?: "Xoá thất bại"
    }
    // Cleared on both success and failure, so the delete button becomes usable again.
    deleting.value = false
}
