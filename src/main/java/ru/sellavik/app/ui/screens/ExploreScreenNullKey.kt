/*
 * Its Nothing? return type allows null as the only possible result.
 */
package ru.sellavik.app.ui.screens

// Default per-item callback that yields no value.
public object ExploreScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
