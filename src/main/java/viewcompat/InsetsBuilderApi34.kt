/*
 * Adds nothing and inherits build from the API 29 builder.
 */
package viewcompat

class InsetsBuilderApi34 : InsetsBuilderApi31()
