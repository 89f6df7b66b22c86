package viewcompat

import java.lang.reflect.Field

object ViewFieldCache {
    var field: Field? = null
}
