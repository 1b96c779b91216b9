package com.evtaria.noryokudo.core

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Holds the signed-in user + thin persistence. */
object SessionStore {
    private const val PREFS = "noryokudo.session"
    private const val KEY_USER = "user_json"
    private const val KEY_DEVICE = "device_id"
    private const val KEY_CLIENT = "client_id"
    private const val KEY_TOKEN = "session_token"
    private const val KEY_SYNCED = "last_synced_at"

    /**
     * Holds nothing until init runs; reading deviceId, clientId, token or lastSyncedAt before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    private val _user = MutableStateFlow<UserDTO?>(null)
    val user: StateFlow<UserDTO?> = _user

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_USER, null)
        _user.value = raw?.let {
            // A stored user that no longer decodes is treated as signed out instead of failing
            // startup.
            runCatching { NoryokudoApi.json.decodeFromString(UserDTO.serializer(), it) }.getOrNull()
        }
    }

    /** Client-generated id for this device, created and stored on first use. */
    val deviceId: String
        get() = prefs.getString(KEY_DEVICE, null) ?: UUID.randomUUID().toString().also {
            // Generated on the first read, then reused for every later read.
            prefs.edit().putString(KEY_DEVICE, it).apply()
        }

    /** Stable client identifier, created and stored on first use. */
    val clientId: String
        get() = prefs.getString(KEY_CLIENT, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_CLIENT, it).apply()
        }

    /** Session token saved at sign-in. */
    val token: String? get() = prefs.getString(KEY_TOKEN, null)

    /** The signed-in user's email, or empty when signed out. */
    val userId: String get() = _user.value?.email.orEmpty()

    var lastSyncedAt: String?
        get() = prefs.getString(KEY_SYNCED, null)
        set(v) = prefs.edit().putString(KEY_SYNCED, v).apply()

    fun signIn(user: UserDTO) {
        _user.value = user
        prefs.edit().putString(KEY_USER, NoryokudoApi.json.encodeToString(UserDTO.serializer(), user)).apply()
        // A null sessionToken keeps whatever token was stored before.
        user.sessionToken?.let { prefs.edit().putString(KEY_TOKEN, it).apply() }
        Prefs.adoptServerTheme(user.themePref)
        SavedStore.configure(user.email)     // scope local stores to this account
        WrongBook.configure(user.email)
    }

    fun signOut() {
        _user.value = null
        // Device id, client id and lastSyncedAt survive sign-out.
        prefs.edit().remove(KEY_USER).remove(KEY_TOKEN).apply()
        SavedStore.configure(null)
        WrongBook.configure(null)
    }

    /** Updates the current user's VIP status and persists it. */
    fun updateVip(isVip: Boolean, expiresAt: String?) {
        // Goes through signIn so the change is persisted and the stores are rescoped; does nothing
        // when signed out.
        _user.value?.let { signIn(it.copy(isVip = isVip, vipExpiresAt = expiresAt)) }
    }
}
