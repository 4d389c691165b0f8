/*
 * Controls entry to MainActivity with an access code that the server checks. On creation it reads
 * a stored code from the "sports_app" preferences and, if one is present, forwards it at once.
 * Otherwise the button handler checks the input and calls performLogin. performLogin sends the
 * code with the device's ANDROID_ID on a background thread and handles the reply on the UI thread.
 * On success it stores the code, the expiry and the days left, then navigates. On failure it shows
 * a message picked by the numeric error.
 */
package com.pritavex.sports.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.pritavex.sports.R
import com.pritavex.sports.api.ApiClient
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class LoginActivity : AppCompatActivity() {

    private lateinit var etCode: TextInputEditText
    private lateinit var btnLogin: MaterialButton
    private lateinit var tvError: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * The preferences are opened lazily on first use. The same file is read at startup and written
     * after a successful login.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("sports_app", Context.MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etCode = findViewById(R.id.etCode)
        btnLogin = findViewById(R.id.btnLogin)
        tvError = findViewById(R.id.tvError)
        progressBar = findViewById(R.id.progressBar)

        // Check if already activated
        val savedCode = prefs.getString("access_code", null)
        // A stored blank code counts as absent, and the form is shown. Returning here skips the
        // listener setup because the activity finishes.
        if (!savedCode.isNullOrBlank()) {
            navigateToMain(savedCode)
            return
        }

        btnLogin.setOnClickListener {
            // Null text becomes an empty string, and surrounding whitespace is trimmed, so "  ABC
            // " sends "ABC".
            val code = etCode.text?.toString()?.trim() ?: ""
            if (code.isEmpty()) {
                showError(getString(R.string.login_error_empty))
                return@setOnClickListener
            }
            performLogin(code)
        }
    }

    /**
     * Returns "unknown" when ANDROID_ID is null or the lookup throws, so login always receives a
     * non-null string.
     */
    private fun getDeviceFingerprint(): String {
        return try {
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            androidId ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    private fun performLogin(code: String) {
        // Clears any earlier error and disables the button, which blocks repeated submissions
        // until a result arrives.
        tvError.visibility = android.view.View.GONE
        progressBar.visibility = android.view.View.VISIBLE
        btnLogin.isEnabled = false

        // The network call runs off the main thread. Every view change goes through runOnUiThread.
        Thread {
            try {
                val response = ApiClient.login(code, getDeviceFingerprint())
                runOnUiThread {
                    progressBar.visibility = android.view.View.GONE
                    // Progress and the button are restored before either outcome is handled.
                    btnLogin.isEnabled = true

                    // A missing expiry is stored as an empty string and a missing day count as 0.
                    if (response.ok) {
                        // Save to SharedPreferences
                        prefs.edit()
                            .putString("access_code", code)
                            .putString("expires_at", response.expiresAt ?: "")
                            .putInt("days_left", response.daysLeft ?: 0)
                            .apply()

                        // Only an exact true selects the reconnection message. Null or false shows
                        // the activation message.
                        val msg = if (response.reconnected == true)
                            "✅ Reconectado exitosamente" else "✅ Código activado correctamente"
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                        navigateToMain(code)
                    } else {
                        // Codes 2 to 5 map to string resources. Any other code, including null,
                        // uses the server's reason, then a fixed fallback.
                        val errorMsg = when (response.error) {
                            2 -> getString(R.string.login_error_invalid)
                            3 -> getString(R.string.login_error_expired)
                            4 -> getString(R.string.login_error_used)
                            5 -> getString(R.string.login_error_blocked)
                            else -> response.reason ?: "Error desconocido"
                        }
                        showError(errorMsg)
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown by ApiClient.login is shown as the network error, whatever
                // its cause.
                runOnUiThread {
                    progressBar.visibility = android.view.View.GONE
                    btnLogin.isEnabled = true
                    showError(getString(R.string.login_error_network))
                }
            }
        }.start()
    }

    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility = android.view.View.VISIBLE
    }

    private fun navigateToMain(code: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("code", code)
        }
        startActivity(intent)
        // Finishing removes login from the back stack, so Back from MainActivity does not return
        // here.
        finish()
    }
}
