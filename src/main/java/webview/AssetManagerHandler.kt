/*
 * Answers an asset call chosen by index: 0 registers the context's AssetManager under the
 * identifier, 1 lists the names under a path, and any other index prefixes the path with
 * flutter_assets/.
 */
package webview

import android.content.res.AssetManager

class AssetManagerHandler(val proxyApi: ProxyApi, val index: Int) : PigeonHandler() {
    override fun call(args: List<*>): Any? {
        val registrar = proxyApi.registrar!!
        val identifier = args[0] as Long
        return when (index) {
            0 -> {
                registrar.instanceManager.handle(identifier, registrar.context.assets)
                null
            }
            // A null listing becomes an empty list.
            1 -> (registrar.instanceManager[identifier] as AssetManager).list(args[1] as String).orEmpty().asList()
            else -> "flutter_assets/" + args[1] as String
        }
    }
}
