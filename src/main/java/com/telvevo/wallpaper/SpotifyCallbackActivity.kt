/*
 * Handles the OAuth redirect for Spotify. It reads code and state from the incoming URI, then on a
 * background thread posts an "exchange" request and, with the returned claimId, a "claim" request
 * to the same auth endpoint. Both calls go through postJson, which turns any reply into a
 * JSONObject, so callers only check "ok" and the fields they need. Each path ends in
 * finishWithResult, which switches to the UI thread and returns to PreviewActivity. On success it
 * passes the tokens as a JSON string extra; on failure it first shows the error text for a moment.
 */
package com.telvevo.wallpaper

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Landing ligero post-OAuth: intercambia el code por tokens y vuelve a PreviewActivity. */
class SpotifyCallbackActivity : AppCompatActivity() {

    /**
     * Created lazily once the activity exists; it is both the whole content view and the place
     * where failure messages are shown.
     */
    private val statusView: TextView by lazy {
        TextView(this).apply {
            gravity = Gravity.CENTER
            setPadding(64, 64, 64, 64)
            textSize = 16f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        statusView.text = "Conectando Spotify…"
        setContentView(statusView)

        val uri = intent?.data
        val code = uri?.getQueryParameter("code")
        val state = uri?.getQueryParameter("state")
        val oauthError = uri?.getQueryParameter("error")
        // A redirect carrying an error parameter, or missing code or state, is rejected before any
        // network call; state is not checked here, only forwarded to the backend.
        if (oauthError != null || code.isNullOrBlank() || state.isNullOrBlank()) {
            finishWithResult("Spotify no autorizó la conexión", null)
            return
        }
        // Network I/O runs off the main thread; every outcome, including a thrown exception, ends
        // in finishWithResult, so the screen is always left.
        Thread {
            try {
                val exchange = postJson(
                    JSONObject()
                        .put("action", "exchange")
                        .put("code", code)
                        .put("state", state),
                )
                val claimId = exchange.optString("claimId", "")
                if (!exchange.optBoolean("ok") || claimId.isBlank()) {
                    // The server's message is preferred, then its error field, then the literal
                    // "exchange_fail".
                    finishWithResult(
                        exchange.optString("message", exchange.optString("error", "exchange_fail")),
                        null,
                    )
                    return@Thread
                }
                val claim = postJson(
                    JSONObject().put("action", "claim").put("claimId", claimId),
                )
                val accessToken = claim.optString("accessToken", "")
                if (!claim.optBoolean("ok") || accessToken.isBlank()) {
                    finishWithResult("No se pudo guardar la sesión de Spotify", null)
                    return@Thread
                }
                // Without an expiresAt in the claim reply, expiry defaults to now plus 3,300,000
                // ms, which is 55 minutes; tokenType defaults to "Bearer" and refreshToken to an
                // empty string.
                finishWithResult(
                    null,
                    JSONObject()
                        .put("accessToken", accessToken)
                        .put("refreshToken", claim.optString("refreshToken", ""))
                        .put("expiresAt", claim.optLong("expiresAt", System.currentTimeMillis() + 3_300_000L))
                        .put("tokenType", claim.optString("tokenType", "Bearer")),
                )
            } catch (_: Exception) {
                finishWithResult("Error de red al conectar Spotify", null)
            }
        }.start()
    }

    /**
     * Sends body as UTF-8 JSON. Non-2xx statuses are read from errorStream, a null stream becomes
     * "{}" and unparsable text becomes an empty object, so bad replies show up as a false "ok"
     * instead of an exception. Connection and write failures still throw to the caller's catch.
     */
    private fun postJson(body: JSONObject): JSONObject {
        val connection = URL(SPOTIFY_AUTH_ENDPOINT).openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json")
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
            try {
                JSONObject(responseText)
            } catch (_: Exception) {
                JSONObject()
            }
        } finally {
            // Runs whether parsing succeeded or the write threw, so the connection is always
            // released.
            connection.disconnect()
        }
    }

    /**
     * Called from the worker thread, so view updates and navigation are posted to the UI thread.
     */
    private fun finishWithResult(error: String?, tokens: JSONObject?) {
        runOnUiThread {
            val back = Intent(this, PreviewActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP hands this intent to an existing PreviewActivity in
                // the task rather than stacking a new copy.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                if (tokens != null) {
                    putExtra(PreviewActivity.EXTRA_SPOTIFY_TOKENS, tokens.toString())
                }
            }
            if (tokens != null) {
                startActivity(back)
                finish()
            } else {
                statusView.text = error ?: "No se pudo conectar Spotify"
                // The failure path keeps the message visible for 1.6 seconds, then returns without
                // a tokens extra.
                Handler(Looper.getMainLooper()).postDelayed({
                    startActivity(back)
                    finish()
                }, 1600)
            }
        }
    }

    companion object {
        private const val SPOTIFY_AUTH_ENDPOINT =
            "https://auth-backend.example/.netlify/functions/spotify-auth"
    }
}
