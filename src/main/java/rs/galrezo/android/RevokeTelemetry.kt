/*
 * Revokes telemetry for the given context by delegating to AppTelemetry.
 */
package rs.galrezo.android

import android.content.Context

internal suspend fun revokeTelemetry(context: Context) {
  AppTelemetry.revoke(context)
}
