// Stand-in for the device's WebView provider (its support-library glue), which can't be had here.
package org.chromium.support_lib_glue

import java.lang.reflect.InvocationHandler

object SupportLibReflectionUtil {
    // The provider's factory: it supports no optional WebView features and creates nothing.
    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = InvocationHandler { _, method, _ ->
        when (method.name) {
            "getSupportedFeatures" -> arrayOf<String>()
            else -> null
        }
    }
}
