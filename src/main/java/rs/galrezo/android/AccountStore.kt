/*
 * Keeps the account's access token and, while a browser login is under way, the PKCE state and
 * code verifier until the galrezo://auth callback hands back the code.
 */
package rs.galrezo.android

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

class AccountStore(context: Context) {
    private val preferences = context.getSharedPreferences("pt_account", Context.MODE_PRIVATE)

    fun token(): String? = preferences.getString("access_token", null)?.takeIf { it.isNotBlank() }

    fun saveToken(token: String) {
        preferences.edit().putString("access_token", token).apply()
    }

    fun clear() {
        preferences.edit().remove("access_token").apply()
    }

    /** Starts a login: keeps a new state and verifier and returns the browser URL with the S256 challenge. */
    fun beginLogin(): String {
        val state = random()
        val verifier = random()
        preferences.edit().putString("pkce_state", state).putString("pkce_verifier", verifier).apply()
        val challenge = encode(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        return Uri.parse(apiHost("https://app-backend.example") + "/api/mobile-auth.php").buildUpon()
            .appendQueryParameter("action", "start")
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("redirect_uri", "galrezo://auth")
            .build().toString()
    }

    /** The kept verifier when the callback's state is the one this login sent; it is used once. */
    fun takeVerifier(state: String?): String? {
        val kept = preferences.getString("pkce_state", null)
        val verifier = preferences.getString("pkce_verifier", null)
        if (kept == null || state != kept) return null
        preferences.edit().remove("pkce_state").remove("pkce_verifier").apply()
        return verifier
    }

    private fun random(): String = encode(ByteArray(32).also { SecureRandom().nextBytes(it) })

    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
