/*
 * Robolectric tests of SpotifyCallbackActivity, opened by an ACTION_VIEW intent that carries the
 * redirect link. The activity shows a single TextView status while the code exchange runs on
 * another thread. On success it starts PreviewActivity with the token JSON; after an error it
 * shows a message and later starts PreviewActivity without tokens. A code that was already
 * exchanged fails the second time, and the activity stays on its message.
 */
package com.telvevo.wallpaper

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubNetwork

@RunWith(RobolectricTestRunner::class)
class SpotifyCallbackActivityTest {

    @Before
    fun setUp() {
        StubNetwork.install()
    }

    private fun open(link: String): SpotifyCallbackActivity =
        Robolectric.buildActivity(SpotifyCallbackActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    /**
     * Reads the first child of the content view, so the activity must keep its status TextView
     * there.
     */
    private fun status(activity: SpotifyCallbackActivity) =
        (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

    /** The exchange runs on its own thread; waits until the activity has moved on or shows [text]. */
    private fun awaitDone(activity: SpotifyCallbackActivity, text: String? = null) =
        idleUntil("exchange ended") { activity.isFinishing || (text != null && status(activity) == text) }

    @Test
    fun exchangesTheCodeAndReturnsTokensToThePreview() {
        val activity = open("telvevo-wallpaper://spotify-callback?code=c-123&state=s-9")
        awaitDone(activity)
        val back = shadowOf(activity).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, back.component!!.className)
        val tokens = JSONObject(back.getStringExtra(PreviewActivity.EXTRA_SPOTIFY_TOKENS)!!)
        assertTrue(tokens.getString("accessToken").startsWith("at-"))
        assertEquals("Bearer", tokens.getString("tokenType"))
    }

    @Test
    fun errorsShowTheirMessageThenReturnWithoutTokens() {
        val denied = open("telvevo-wallpaper://spotify-callback?error=access_denied&state=s")
        shadowOf(Looper.getMainLooper()).idle()
        // An error parameter shows the denial message and starts nothing yet.
        assertEquals("Spotify no autorizó la conexión", status(denied))
        assertNull(shadowOf(denied).nextStartedActivity)
        // The return to the preview is delayed: nothing has started after the first idle, and it
        // has started once 1600 ms of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        val back = shadowOf(denied).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, back.component!!.className)
        assertFalse(back.hasExtra(PreviewActivity.EXTRA_SPOTIFY_TOKENS))

        // A code with no state gets the same denial message as an explicit error.
        val noState = open("telvevo-wallpaper://spotify-callback?code=c-1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Spotify no autorizó la conexión", status(noState))

        // The first exchange of c-reused runs to the end, so the second attempt sees the code as
        // already used.
        awaitDone(open("telvevo-wallpaper://spotify-callback?code=c-reused&state=s"))
        val reused = open("telvevo-wallpaper://spotify-callback?code=c-reused&state=s")
        awaitDone(reused, "Authorization code already used")
        // awaitDone also returns on finishing, so this check shows that the wait ended on the
        // message.
        assertFalse(reused.isFinishing)
    }
}
