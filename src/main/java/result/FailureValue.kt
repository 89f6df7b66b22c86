/*
 * A result wrapper marking failure; StringUtils.reportError resumes callbacks with it.
 */
package result

class FailureValue(val exception: Throwable)
