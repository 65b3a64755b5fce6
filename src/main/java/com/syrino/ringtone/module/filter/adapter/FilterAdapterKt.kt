package com.syrino.ringtone.module.filter.adapter
