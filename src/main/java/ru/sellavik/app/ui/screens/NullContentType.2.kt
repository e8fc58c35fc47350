/*
 * Content-type function returning null for every item, whatever its value.
 */
package ru.sellavik.app.ui.screens

object NullContentType : Function1<Any?, Nothing?> {

    override operator fun invoke(o: Any?): Nothing? =
        null

}
