package com.syrino.ringtone.module.common.adapter
