/*
 * An object exposing one static, argument-less method whose body is empty.
 */
package com.dexterous.flutterlocalnotifications

object a_2 {
    @JvmStatic
    fun m() {
    }
}
