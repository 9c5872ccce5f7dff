package com.es.es702lib.model;

/**
 * No explicit codes; modes are identified only by name() and ordinal(), so reordering changes
 * ordinal().
 */
public enum DeviceWorkMode {
    DEVICE,         //设备模式
    USER,           //用户模式
    FACTORY         //产测模式
}
