package com.syrino.ringtone.module.setting

//更换手机号的请求码
private const val REQUEST_CHANGE_PHONE = 123
