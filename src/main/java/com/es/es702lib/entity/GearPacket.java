/*
 * Groups the entities decoded from one reply and tags them with a device address, which is an
 * empty string until set.
 */
package com.es.es702lib.entity;

import java.util.ArrayList;
import java.util.List;

public class GearPacket {
    public List<GearEntity> list;
    private String address = "";

    public GearPacket() {
        this.list = new ArrayList<>();
    }

    public GearPacket(List<GearEntity> list) {
        // A null argument becomes an empty list, so list is non-null after either constructor.
        this.list = (list == null ? new ArrayList<>() : list);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
