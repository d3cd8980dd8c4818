/*
 * Turns https://ticket-app.example links into the place in the app they lead to: a daily ticket
 * run (/tiket/<run id> or ?run_id=<run id>) or one of the tabs.
 */
package rs.galrezo.android

import android.net.Uri

sealed class AppLinkRoute {
    data class Tab(val index: Int) : AppLinkRoute()
    data class DailyTicket(val runId: Int) : AppLinkRoute()
}

object AppLinks {
    private val tabs = mapOf("generator" to 0, "preporuke" to 1, "tiket" to 2, "istorija" to 3, "nalog" to 4)

    fun parse(uri: Uri?): AppLinkRoute? {
        if (uri == null || uri.scheme != "https" || uri.host != "ticket-app.example") return null
        val segments = uri.pathSegments
        val runId = uri.getQueryParameter("run_id")?.toIntOrNull()
            ?: segments.getOrNull(1)?.toIntOrNull()?.takeIf { segments.first() == "tiket" }
        if (runId != null) return if (runId > 0) AppLinkRoute.DailyTicket(runId) else null
        return tabs[segments.firstOrNull() ?: "generator"]?.let { AppLinkRoute.Tab(it) }
    }
}
