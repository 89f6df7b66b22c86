/*
 * Creates a per-process temporary font file in the cache directory and fills it from a stream or a
 * raw resource, reporting an IOException as null or false instead of throwing it.
 */
package fonts

import android.content.Context
import android.content.res.Resources
import java.io.File
import java.io.IOException
import java.io.InputStream

object FontFileUtils {
    @JvmStatic
    fun getTempFile(context: Context): File? = try {
        // The process id in the prefix keeps processes apart; createTempFile adds a unique suffix.
        File.createTempFile(".font" + android.os.Process.myPid() + "-", null, context.cacheDir)
    } catch (_: IOException) {
        null
    }

    @JvmStatic
    fun copyToFile(file: File, stream: InputStream): Boolean = try {
        file.outputStream().use { stream.copyTo(it) }
        true
    } catch (_: IOException) {
        false
    }

    /**
     * Closes the resource stream after copying; a missing id throws instead of returning false.
     */
    @JvmStatic
    fun copyToFile(file: File, resources: Resources, id: Int): Boolean = resources.openRawResource(id).use { copyToFile(file, it) }
}
