package com.syrino.ringtone.module.discovery.view

/**
 * Extra key whose value is one of the three list kinds below.
 */
private const val LOAD_TYPE = "load_editor_or_ai_recommend"
private const val NORMAL_LIST = 0
private const val EDITOR_LIST = 1
private const val AI_LIST = 2
