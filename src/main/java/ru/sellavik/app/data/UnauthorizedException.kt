/*
 * Exception for an unauthorized request, carrying only a message.
 */
package ru.sellavik.app.data

class UnauthorizedException(message: String) : Exception(message)
