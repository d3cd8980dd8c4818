// Stand-in for Firebase's FirebaseApp (stubs/, not the real SDK): an app exists when the
// resources hold a google_app_id, as the real one needs its options from them.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationId: String) {
    companion object {
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            val id = context.resources.getIdentifier("google_app_id", "string", context.packageName)
            val appId = if (id == 0) "" else context.getString(id)
            return if (appId.isBlank()) null else FirebaseApp(appId)
        }
    }
}
