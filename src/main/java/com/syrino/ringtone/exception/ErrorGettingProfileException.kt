/*
 * Thrown to signal that getting a profile failed, with a fixed message.
 */
package com.syrino.ringtone.exception

class ErrorGettingProfileException : Exception("Error Getting Profile")
