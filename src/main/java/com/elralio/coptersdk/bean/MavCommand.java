/*
 * Lists command types with their numeric codes: getCode gives a command's number, and fromCode
 * finds the constant for a number by a linear search over values(). The codes fall into
 * navigation, condition, do and preflight groups. LAST, CONDITION_LAST, DO_LAST and ENUM_END are
 * ordinary constants with their own codes, so fromCode returns them too.
 */
package com.elralio.coptersdk.bean;

/**
 * Copter 指令类型
 *
 */
public enum MavCommand {
    // Navigation commands
    WAYPOINT(16), // Navigate to waypoint.
    LOITER_UNLIM(17),
    LOITER_TURNS(18),
    LOITER_TIME(19),
    RETURN_TO_LAUNCH(20), // Return to launch location
    LAND(21), // Land at location
    TAKEOFF(22), // Takeoff from ground.
    TELLCOPTER(23),
    ROI(80),
    PATHPLANNING(81),
    SPLINE_WAYPOINT(82),
    GUIDED(90),
    VELOCITY(91),
    LAST(95),

    // Condition commands
    CONDITION_DELAY(112), // Delay mission state machine.
    CONDITION_CHANGE_ALT(113),
    CONDITION_DISTANCE(114),
    CONDITION_YAW(115), // Set apparent heading.
    CONDITION_LAST(159),

    // Do commands
    DO_SET_MODE(176),
    DO_JUMP(177),
    DO_CHANGE_SPEED(178),
    DO_SET_HOME(179),
    DO_SET_PARAMETER(180),
    DO_SET_RELAY(181),
    DO_REPEAT_RELAY(182),
    DO_SET_SERVO(183),
    DO_REPEAT_SERVO(184),
    DO_CONTROL_VIDEO(200),
    DO_SET_ROI(201),
    DO_DIGICAM_CONFIGURE(202),
    DO_DIGICAM_CONTROL(203),
    DO_MOUNT_CONFIGURE(204),
    DO_MOUNT_CONTROL(205),
    DO_SET_CAM_TRIGG_DIST(206),
    DO_FENCE_ENABLE(207),
    DO_PARACHUTE(208),
    DO_MOTOR_TEST(209),
    DO_INVERTED_FLIGHT(210),
    DO_MOUNT_CONTROL_QUAT(220),
    DO_LAST(240),

    // Preflight commands
    PREFLIGHT_CALIBRATION(241),
    PREFLIGHT_SET_SENSOR_OFFSETS(242),
    PREFLIGHT_STORAGE(245),
    PREFLIGHT_REBOOT_SHUTDOWN(246),
    OVERRIDE_GOTO(252),
    MISSION_START(300), // Start mission.
    COMPONENT_ARM_DISARM(400),
    START_RX_PAIR(500),

    ENUM_END(501);

    private int code = 0;

    private MavCommand(int code) {
        this.code = code;
    }

    /**
     * 命令代号
     */
    public final int getCode() {
        return code;
    }

    /**
     * 按代号查找命令，找不到时返回null
     *
     * @param code 命令代号
     */
    public static MavCommand fromCode(int code) {
        // Scans the constants in declaration order; every code is distinct, so the first match is
        // the only one, e.g. 22 gives TAKEOFF and 19 gives LOITER_TIME.
        for (MavCommand cmd : MavCommand.values()) {
            if (code == cmd.code) {
                return cmd;
            }
        }

        // A code with no constant, such as 0 or 100, gives null, so callers must check the result
        // before using it.
        return null;
    }

    @Override
    public final String toString() {
        // Prints only the constant name, e.g. GhostCmd{name=TAKEOFF}, and leaves out the numeric
        // code.
        return "GhostCmd{" +
                "name=" + name() +
                '}';
    }
}
