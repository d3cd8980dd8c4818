package rs.galrezo.android

/**
 * The named host, unless the system property galrezo.api.base points every host of the web API at
 * another base such as http://127.0.0.1:8787 (the stand-in server in stubs/ for runs and tests).
 */
internal fun apiHost(named: String): String = System.getProperty("galrezo.api.base") ?: named
