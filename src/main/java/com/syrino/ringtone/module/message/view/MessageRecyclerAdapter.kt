package com.syrino.ringtone.module.message.view
