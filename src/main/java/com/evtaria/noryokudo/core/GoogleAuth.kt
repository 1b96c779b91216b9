/*
 * Signs the user in with Google through Credential Manager and returns the account email, display
 * name, avatar URL and ID token. signIn checks the web client ID, requests a credential, then
 * parses it as a Google ID token credential. Every failure surfaces as Error with a user-facing
 * message.
 */
package com.evtaria.noryokudo.core

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.evtaria.noryokudo.BuildConfig

/**
 * Đăng nhập Google (Credential Manager) để lấy email và ID token.
 */
object GoogleAuth {
    /**
     * True only when the build supplies a non-blank web client ID; signIn refuses to run
     * otherwise.
     */
    val configured: Boolean get() = BuildConfig.GOOGLE_WEB_CLIENT_ID.isNotBlank()

    data class Credential(val email: String, val name: String?, val avatarUrl: String?, val idToken: String)

    class Error(msg: String) : Exception(msg)

    suspend fun signIn(context: Context): Credential {
        if (!configured) throw Error("Google Sign-In chưa cấu hình GOOGLE_WEB_CLIENT_ID")

        val option = GetGoogleIdOption.Builder()
            .setServerClientId(BuildConfig.GOOGLE_WEB_CLIENT_ID)
            .setFilterByAuthorizedAccounts(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()

        // The two specific catches must stay ahead of the generic Exception clause, or they would
        // never be reached.
        val result = try {
            CredentialManager.create(context).getCredential(context, request)
        } catch (e: GetCredentialCancellationException) {
            throw Error("Đã huỷ đăng nhập Google")
        } catch (e: NoCredentialException) {
            throw Error("Thiết bị chưa có tài khoản Google — thêm tài khoản trong Settings rồi thử lại")
        } catch (e: Exception) {
            throw Error("Google Sign-In thất bại: ${e.message}")
        }

        val google = try {
            // Any parse failure, such as a credential of another type, becomes one generic Error.
            GoogleIdTokenCredential.createFrom(result.credential.data)
        } catch (e: Exception) {
            throw Error("Không đọc được credential Google")
        }
        // The credential's id is taken as the email, and a blank value is rejected.
        val email = google.id
        if (email.isBlank()) throw Error("Tài khoản Google không có email")
        return Credential(email = email, name = google.displayName,
            avatarUrl = google.profilePictureUri?.toString(), idToken = google.idToken)
    }
}
