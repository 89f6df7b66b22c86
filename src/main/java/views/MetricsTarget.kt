/*
 * A marker interface with no members, implemented by DisplayHost.
 */
package views

interface MetricsTarget
