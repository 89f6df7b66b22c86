/*
 * Adds nothing and inherits build from the API 29 builder.
 */
package viewcompat

open class InsetsBuilderApi31 : InsetsBuilderApi30()
