/*
 * Thrown to signal that getting a token failed, with a fixed message.
 */
package com.syrino.ringtone.exception

class ErrorGettingTokenException : Exception("Error Getting Token")
