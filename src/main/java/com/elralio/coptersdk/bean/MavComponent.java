/*
 * Lists two MAVLink component ids, each constant carrying the number that getId returns.
 */
package com.elralio.coptersdk.bean;

/**
 * MAVLink 组件id
 */
public enum MavComponent {
    MAV_COMP_ID_MISSIONPLANNER(190),
    MAV_COMP_ID_SYSTEM_CONTROL(250);

    private int id;

    private MavComponent(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }
}
