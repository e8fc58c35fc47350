/*
 * Plain Exception subclass that carries only a message.
 */
package ru.sellavik.app.data

class ApiDisabledException(message: String) : Exception(message)
