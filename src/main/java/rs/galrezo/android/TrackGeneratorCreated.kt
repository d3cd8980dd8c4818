/*
 * Records a "generator_created" telemetry event through AppTelemetry.
 */
package rs.galrezo.android

import android.content.Context

suspend fun trackGeneratorCreated(context: Context) {
    AppTelemetry.track(context, "generator_created")
}
