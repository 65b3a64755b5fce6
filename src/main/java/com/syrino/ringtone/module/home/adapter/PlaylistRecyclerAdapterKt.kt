package com.syrino.ringtone.module.home.adapter
