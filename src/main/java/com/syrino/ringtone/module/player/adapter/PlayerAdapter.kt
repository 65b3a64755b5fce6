package com.syrino.ringtone.module.player.adapter
