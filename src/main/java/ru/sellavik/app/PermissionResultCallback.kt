/*
 * Boolean callback for a permission request that returns immediately with no side effects.
 */
package ru.sellavik.app

internal object PermissionResultCallback : (Boolean) -> Unit {
    override fun invoke(isGranted: Boolean) {
        // The permission result is ignored.
    }
}
