package com.syrino.ringtone.module.enjoy.adapter
