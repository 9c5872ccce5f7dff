/*
 * Single callback reporting a count of lost packets.
 */
package com.es.es702lib.listener;

public interface OnPacketLossListener {
    void onPacketLoss(int lossCt);
}
