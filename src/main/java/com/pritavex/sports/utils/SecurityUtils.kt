/*
 * Shows a long toast and closes the activity's task (finishAffinity) whenever the JVM property
 * http.proxyHost holds any non-blank text.
 */
package com.pritavex.sports.utils

import android.app.Activity
import android.widget.Toast

/**
 * Comprobación de seguridad: si el tráfico de la app pasa por un proxy HTTP
 * (Android fija http.proxyHost cuando hay uno configurado), se cierra la app.
 */
object SecurityUtils {

    fun checkSecurity(activity: Activity) {
        // Unset, empty and whitespace-only values all count as no proxy, so the method returns
        // without any toast.
        if (System.getProperty("http.proxyHost").isNullOrBlank()) return
        Toast.makeText(activity, "Proxy detectado: la aplicación se cerrará", Toast.LENGTH_LONG).show()
        activity.finishAffinity()
    }
}
