/*
 * Declares a class with no constructor parameters, supertype or members.
 */
package com.syrino.ringtone.module.enjoy.adapter

class ProFileAdapter
