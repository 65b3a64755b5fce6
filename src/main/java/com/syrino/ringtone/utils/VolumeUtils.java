/*
 * Turns a two-byte big-endian sample into decibels relative to 32768.
 */
package com.syrino.ringtone.utils;

public class VolumeUtils {
    public static double getVolume(byte[] buffer){
        // 由前两个字节组合出采样值，第一个字节为高八位
        int high = (buffer[0] & 0xff) << 8;

        double amplitude = 32768.0;
        // For bytes 0x40,0x00: 16384/32768 = 0.5, about -6.02 dB. Zero gives negative infinity.
        return 20.0 * Math.log10(Math.abs((buffer[1] & 0xff) | high) / amplitude);
    }
}
