/*
 * Shared helpers for the Robolectric tests. They poll the main looper while background work ends,
 * force HTTP connections to break midway through a local proxy, build WebResourceRequest values,
 * and find views in an activity's tree. The proxy helper swaps the process-wide ProxySelector and
 * restores the previous one in a finally block, so any connection made during the block goes
 * through the proxy.
 */
package com.telvevo.wallpaper

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The app's work on its own threads ends by itself: idles the main looper until [done] holds. */
fun idleUntil(what: String, done: () -> Boolean) {
    // Gives up after 20 s. done is checked first, so a condition that already holds idles nothing.
    val end = System.currentTimeMillis() + 20_000L
    while (!done()) {
        // A timeout fails here, and the message names the awaited condition.
        assertTrue("never: $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Runs [block] with every HTTP connection sent through a proxy that answers 200 with the first
 * [sent] bytes of a longer body and then resets the connection, as a dropped network does.
 */
fun <T> whileConnectionsDrop(sent: Int, block: () -> T): T {
    // Port 0 takes any free port, bound to loopback with a backlog of 50.
    val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    thread(isDaemon = true) {
        runCatching {
            // accept throws once the socket is closed in the finally block; runCatching swallows
            // that and the thread ends.
            while (true) proxy.accept().use { s ->
                s.getInputStream().read(ByteArray(8192))
                // Declares sent + 100000 bytes but writes only sent zero bytes, so with sent =
                // 1500 the client expects 101500 bytes and gets 1500.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${sent + 100_000}\r\n\r\n".toByteArray() + ByteArray(sent))
                Thread.sleep(300)
                // After the 300 ms pause lets the partial body arrive, a linger of zero makes the
                // close from use send a reset instead of a normal end.
                s.setSoLinger(true, 0)
            }
        }
    }
    val direct = ProxySelector.getDefault()
    // Every connection that consults the default ProxySelector now goes to the local proxy.
    ProxySelector.setDefault(ProxySelector.of(proxy.localSocketAddress as InetSocketAddress))
    try {
        return block()
    } finally {
        ProxySelector.setDefault(direct)
        proxy.close()
    }
}

/**
 * Builds a user-initiated request that is not a redirect; by default it is a main-frame GET with
 * no headers.
 */
fun webRequest(url: String, method: String = "GET", headers: Map<String, String> = emptyMap(), mainFrame: Boolean = true) =
    object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

/**
 * Throws if the decor tree holds no WebView, because the null result fails the cast.
 */
fun webViewOf(activity: Activity): WebView = find(activity.window.decorView) { it is WebView } as WebView

fun find(view: View, match: (View) -> Boolean): View? {
    if (match(view)) return view
    // Searches depth-first, with children in index order, and the first match wins.
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
    return null
}
