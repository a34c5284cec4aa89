/*
 * CopterControl is a single shared object that turns flight requests into packets sent through the
 * Connection singleton, and it keeps the copter state those packets affect. Stick-style commands
 * change the static sharedRcState channel set and send it as an RC override. Commands that need
 * confirmation pair each packet with a Condition, and Connection.sendWithCheck or sendBatch checks
 * it against fields such as flightMode, armed and rcState. A timer counts heartbeat ticks and
 * clears the connected flag when silence lasts longer than the configured out-of-contact time.
 * onConnected and resetHeartRetry restart that count and request whichever of four data streams
 * has not yet arrived. Most public commands first call checkConnected, which throws when the link
 * is down, and many return quietly while sharedRcState is still null.
 */
package com.elralio.coptersdk;

import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elralio.coptersdk.bean.Attitude;
import com.elralio.coptersdk.bean.ChannelIds;
import com.elralio.coptersdk.bean.ChannelValues;
import com.elralio.coptersdk.bean.CopterParameter;
import com.elralio.coptersdk.bean.DataStream;
import com.elralio.coptersdk.bean.FlightMode;
import com.elralio.coptersdk.bean.GpsStatus;
import com.elralio.coptersdk.bean.HudSystem;
import com.elralio.coptersdk.bean.LatLng;
import com.elralio.coptersdk.bean.MavCommand;
import com.elralio.coptersdk.bean.StreamRate;
import com.elralio.coptersdk.connection.CompositeFilter;
import com.elralio.coptersdk.connection.Connection;
import com.elralio.coptersdk.connection.PacketListener;
import com.elralio.coptersdk.connection.PacketTypeFilter;
import com.elralio.coptersdk.packet.AttitudePacket;
import com.elralio.coptersdk.packet.BasePacket;
import com.elralio.coptersdk.packet.CommandAckPacket;
import com.elralio.coptersdk.packet.CommandLongPacket;
import com.elralio.coptersdk.packet.GpsRawPacket;
import com.elralio.coptersdk.packet.HeartbeatPacket;
import com.elralio.coptersdk.packet.MissionAckPacket;
import com.elralio.coptersdk.packet.MissionItemPacket;
import com.elralio.coptersdk.packet.MobileControlPacket;
import com.elralio.coptersdk.packet.ModeSetPacket;
import com.elralio.coptersdk.packet.PairSetPacket;
import com.elralio.coptersdk.packet.ParamFloatPacket;
import com.elralio.coptersdk.packet.ParamNamePacket;
import com.elralio.coptersdk.packet.ParamValuePacket;
import com.elralio.coptersdk.packet.RCChannelOverridePacket;
import com.elralio.coptersdk.packet.RCChannelRawPacket;
import com.elralio.coptersdk.packet.ReceivedCameraPacket;
import com.elralio.coptersdk.packet.SendedCameraPacket;
import com.elralio.coptersdk.packet.SysStatusPacket;
import com.elralio.coptersdk.packet.VfrHudPacket;
import com.elralio.coptersdk.packet2.PacketSender;
import com.elralio.coptersdk.sensor.TiltController;
import com.elralio.coptersdk.util.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

public class CopterControl {

	/**
	 * Replaced by setConfiguration. The watchdog timer calls getOutOfContactTime on every tick, so
	 * a new configuration takes effect on the next tick.
	 */
	private CopterConfiguration configuration = new CopterConfiguration();
	private static CopterControl instance;
	/**
	 * Read by the Condition objects in this class and by MessageHandler. It stays ALT_HOLD until a
	 * state update changes it.
	 */
	volatile FlightMode flightMode = FlightMode.ALT_HOLD;
	/**
	 * Compared against by stopAvatar, startWayPointFly, emergentStop and sendRcState. sendRcState
	 * compares object identity, not channel values.
	 */
	volatile ChannelValues rcState = new ChannelValues();
	
	/**
	 * The single channel set that every stick, gimbal and throttle method changes and sends. It
	 * stays null until the stream listener sees the first RCChannelRawPacket. Reconnecting does
	 * not reset it.
	 */
	public static ChannelValues sharedRcState;
	
	/**
	 * When true, unLock reports success without sending anything. The unlock, lock and takeoff
	 * conditions also read it.
	 */
	volatile boolean armed = false;
	/**
	 * Bitmask of data streams seen since the last resetStreams. Bit 0 is SysStatus, bit 1
	 * Attitude, bit 2 VfrHud and bit 3 RC channels raw.
	 */
	int receivedStreams = 0;
	/**
	 * Latch set by checkStreamsReady once all four bits are present. Only resetStreams clears it.
	 */
	boolean streamsReady = false;
	private TiltController tiltController;
	/**
	 * Non-null only between startStreamListener and stopStreamListener.
	 */
	PacketListener streamListener;
	/**
	 * Lets requestDataStreams send at most one round of requests per 200 ms.
	 */
	long lastStreamRequestTime = 0;
	/**
	 * Heartbeat-based link flag kept by this class. It is separate from Connection.isConnected,
	 * which checkConnected tests.
	 */
	volatile boolean connected = false;
	/**
	 * Timer ticks since the last heartbeat reset. Only the watchdog increments it, and only while
	 * connected is true.
	 */
	volatile int heartRetry = 0;
	/**
	 * Set by init. startFollow needs it to reach the location service, so init must run before
	 * startFollow.
	 */
	public static Context context;


	/**
	 * Bundle key that takeoff and flyTo use as a one-shot success flag between a packet listener
	 * and a polled Condition.
	 */
	private static final String SUCCESS_FLAG_KEY = "success_flag";

	private int reserved;
	int numAvailableSatellites = 0;
	int remainingBattery = 100;
	int distance = 0;

	/**
	 * MessageHandler calls these without a null check. The listener for a message kind must be set
	 * before a message of that kind is dispatched, or dispatchMessage throws NullPointerException.
	 */
	OnModeChangeListener modeChangeListener;
	OnNumAvailableSatellitesChangeListener satellitesChangeListener;
	OnRemainingBatteryChangeListener batteryChangeListener;

	/**
	 * gpsStatus, hudSystem and attitude stay null until assigned. The takeoff completion listener
	 * reads hudSystem.altitude.
	 */
	GpsStatus gpsStatus;
	HudSystem hudSystem;
	Attitude attitude;

	/**
	 * Values of Message.what that MessageHandler switches on to choose which change listener to
	 * call.
	 */
	static final int MSG_MODE_CHANGED = 0;
	static final int MSG_SATELLITES_CHANGED = 1;
	static final int MSG_BATTERY_CHANGED = 2;
	private static final String TAG = "CopterControl";
	/**
	 * Handler's no-argument constructor binds to the Looper of the current thread. The first
	 * getInstance call must therefore come from a thread with a Looper, usually the main thread,
	 * or construction throws.
	 */
	Handler handler = new MessageHandler(this);

	/**
	 * Private so that getInstance is the only way to create the object. The timer started here
	 * runs for the life of the process.
	 */
	private CopterControl() {
		if (tiltController == null) {
			tiltController = new TiltController();
		}

		// One heartbeat retry per HEAT_RATE ms; silence past the out-of-contact time loses the copter.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				// The && stops the increment once the flag is false. For example, with a rate of
				// 1000 ms and an out-of-contact time of 3000 ms, the fourth silent tick gives 4000
				// > 3000 and drops the link.
				if (connected && ++heartRetry * CopterConfiguration.HEAT_RATE > configuration.getOutOfContactTime()) {
					connected = false;
					// The stream listener is removed so that onConnected can install a fresh one
					// and request the streams again after reconnection.
					stopStreamListener();
					notifyConnectionChanged();
				}
			}
		}, CopterConfiguration.HEAT_RATE, CopterConfiguration.HEAT_RATE);
	}
	
	public void setConfiguration(CopterConfiguration configuration) {
		this.configuration = configuration;
	}
	
	/**
	 * 当前位置
	 * @return
	 */
	public LatLng getCurrentLocation() {
		return LocationHelper.lastLocation;
	}
	
	public CopterConfiguration getConfiguration() {
		return configuration;
	}
	
	/**
	 * 当前飞行模式
	 * @return
	 */
	public FlightMode getCurrentMode() {
		return flightMode;
	}
	
	/**
	 * 返回连接类对象
	 * @return
	 */
	public Connection getConnection() {
		return Connection.getInstance();
	}
	
	/**
	 * 飞机是否连接
	 * @return
	 */
	public boolean isCopterConnected() {
		// Reads Connection's own copterConnected field, not this class's heartbeat flag.
		return Connection.getInstance().copterConnected;
	}
	
	/**
	 * 得到CopterControl对象
	 * @return
	 */
	public static CopterControl getInstance() {
		// Double-checked locking, so only the first callers pay for synchronization.
		if (instance == null) {
			synchronized (CopterControl.class) {
				if (instance == null) {
					instance = new CopterControl();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 初始化连接
	 * @param con
	 */
	public void init(Context con) {
		// context is static, so a later init call replaces it for every user.
		this.context = con;
		
		// Each init call registers another CopterStateListener. Calling init twice delivers every
		// state packet to two listeners.
		instance.initConnection();
		
		LocationHelper.getInstance().startListening();
	}
	
	/**
	 * 获取hud
	 * @return
	 */
	public HudSystem getHudSystem() {
		return hudSystem;
	}
	
	/**
	 * 获取GPS
	 * @return
	 */
	public GpsStatus getGpsStatus() {
		return gpsStatus;
	}

	/**
	 * 获取姿态
	 * @return
	 */
	public Attitude getAttitude() {
		return attitude;
	}

	/**
	 * 是否已解锁
	 * @return
	 */
	public boolean isArmed() {
		return armed;
	}

	/**
	 * 获取剩余电量
	 * @return
	 */
	public int getRemainingBattery() {
		return remainingBattery;
	}

	/**
	 * 获取卫星数
	 * @return
	 */
	public int getNumAvailableSatellites() {
		return numAvailableSatellites;
	}

	/**
	 * 得到距离
	 * @return
	 */
	public int getDistance() {
		return distance;
	}
	
	/**
	 * CopterStateListener is given this object. The filter lets through heartbeat, RC raw, GPS
	 * raw, system status, HUD and attitude packets.
	 */
	private void initConnection() {
		
		CompositeFilter eventFilter = new CompositeFilter(
				new PacketTypeFilter(HeartbeatPacket.class),
				new PacketTypeFilter(RCChannelRawPacket.class));

		eventFilter.add(new PacketTypeFilter(GpsRawPacket.class));
		eventFilter.add(new PacketTypeFilter(SysStatusPacket.class));
		eventFilter.add(new PacketTypeFilter(VfrHudPacket.class));
		eventFilter.add(new PacketTypeFilter(AttitudePacket.class));

		CopterStateListener stateListener = new CopterStateListener(this);
		Connection.getInstance().addPacketListener(stateListener, eventFilter);
		
	}

	/**
	 * With no listener the mode packet is sent once and not checked. With a listener,
	 * sendWithCheck waits for flightMode to equal the requested mode.
	 */
	private void changeMode(final FlightMode mode, final OnSendListener listener) {
		checkConnected();

		final ModeSetPacket modeSetPacket = new ModeSetPacket(mode);

		if (listener == null) {
			Connection.getInstance().send(modeSetPacket);
		} else {
			Condition condition = new Condition() {
				@Override
				public boolean isSatisfied() {
					return flightMode == mode;
				}
			};
			Connection.getInstance().sendWithCheck(modeSetPacket, condition,
					listener);
		}
	}

	/**
	 * The listener may be null, as in takeoff. The condition holds only when rcState is the very
	 * object passed in.
	 */
	private void sendRcState(final ChannelValues values, final OnSendListener listener) {
		checkConnected();

		final RCChannelOverridePacket rcOverridePacket = new RCChannelOverridePacket(
				values);

		Condition condition = new Condition() {
			@Override
			public boolean isSatisfied() {
				return rcState == values;
			}
		};
		Connection.getInstance()
				.sendWithCheck(rcOverridePacket, condition, listener);
	}
	
	/**
	 * 解锁
	 * @param listener
	 */
	public void unLock(final OnSendListener listener) {
		// Returns without any callback while sharedRcState is null. If armed is already true it
		// reports success at once and sends nothing.
		checkConnected();

		if (sharedRcState == null) {
			return;
		}

		if (armed) {
			if (listener != null) {
				listener.onSuccess();
			}
			return;
		}

		if (sharedRcState != null) {
			// Centres roll, pitch and yaw at 1500 and puts channel 3 at 1100, the value
			// setThrottle(-100) would produce.
			sharedRcState.channel1 = 1500;
			sharedRcState.channel2 = 1500;
			sharedRcState.channel3 = 1100;
			sharedRcState.channel4 = 1500;
		}

		final RCChannelOverridePacket rcOverridePacket = new RCChannelOverridePacket(
				sharedRcState);

		Condition rcCondition = new Condition() {
			@Override
			public boolean isSatisfied() {
				return sharedRcState != null && sharedRcState.channel1 == 1500
						&& sharedRcState.channel2 == 1500
						&& sharedRcState.channel3 == 1100
						&& sharedRcState.channel4 == 1500;
			}
		};

		final ModeSetPacket altModeSetPacket = new ModeSetPacket(
				FlightMode.ALT_HOLD);

		Condition modeCondition = new Condition() {
			@Override
			public boolean isSatisfied() {
				return flightMode == FlightMode.ALT_HOLD;
			}
		};

		final CommandLongPacket unlockCommandPacket = new CommandLongPacket(
				MavCommand.COMPONENT_ARM_DISARM);

		// param1 is 1 for this arm request. lock builds the same command without setting param1.
		unlockCommandPacket.param1 = 1.0F;

		Condition unlockCondition = new Condition() {
			@Override
			public boolean isSatisfied() {
				return armed;
			}
		};

		// Sent in order: RC override, then ALT_HOLD, then arm, each checked by the condition at
		// the same index. rcCondition reads sharedRcState itself, so it holds as long as nothing
		// changes those four channels in the meantime.
		BasePacket[] packets = { rcOverridePacket, altModeSetPacket,
				unlockCommandPacket };

		Condition[] conditions = { rcCondition, modeCondition, unlockCondition };

		Connection.getInstance().sendBatch(packets, conditions, listener);
	}

	
	/**
	 * 锁定
	 * @param listener
	 */
	public void lock(final OnSendListener listener) {
		checkConnected();

		final CommandLongPacket packet = new CommandLongPacket(
				MavCommand.COMPONENT_ARM_DISARM);

		Condition condition = new Condition() {
			@Override
			public boolean isSatisfied() {
				return !armed;
			}
		};

		// The condition is satisfied once armed reads false.
		Connection.getInstance().sendWithCheck(packet, condition, listener);
	}

	/**
	 * 起飞
	 * @param height
	 * @param listener
	 */
	public void takeoff(final float height, final OnSendListener listener) {
		checkConnected();

		// Returns without any callback while sharedRcState is null.
		if (sharedRcState == null) {
			return;
		}

		AppLog.info(TAG, "开始起飞");

		final CommandLongPacket takeoffPacket = new CommandLongPacket(
				MavCommand.TAKEOFF);

		// The requested height is carried in param7.
		takeoffPacket.param7 = height;

		// Used as a flag shared between the ack listener and the polled condition. Nothing is
		// stored unless the ack test passes.
		final Bundle bundle = new Bundle();

		final PacketListener ackListener = new PacketListener() {
			@Override
			public void onPacket(BasePacket basePacket) {
				CommandAckPacket ackPacket = (CommandAckPacket) basePacket;
				// When the packet's command is TAKEOFF, the first half of the test is false, so
				// the flag is set only if armed is true when the matching ack arrives.
				if (ackPacket.command == takeoffPacket.command) {
					if (takeoffPacket.command != MavCommand.COMPONENT_ARM_DISARM
							&& takeoffPacket.command != MavCommand.TAKEOFF
							|| armed) {
						bundle.putBoolean(SUCCESS_FLAG_KEY, true);
					}
				}
			}
		};

		Connection.getInstance().addPacketListener(
				ackListener,
				new PacketTypeFilter(CommandAckPacket.class));

		Condition ackCondition = new Condition() {
			@Override
			public boolean isSatisfied() {
				return bundle.containsKey(SUCCESS_FLAG_KEY);
			}
		};

		Connection.getInstance().sendWithCheck(takeoffPacket, ackCondition,
				new OnSendListener() {
					@Override
					public void onSuccess() {
						// The ack listener is removed on both the success and the failure path, so
						// it never outlives one takeoff.
						Connection.getInstance().removePacketListener(ackListener);

						AppLog.info(TAG, "起飞成功");

						if (listener != null) {
							listener.onSuccess();
						}

						// After takeoff the sticks are centred and sent once, with no
						// confirmation.
						ChannelValues.setNeutral(sharedRcState);

						sendRcState(sharedRcState, null);

						// once airborne above 5 m in GUIDED mode, switch to LOITER
						final PacketListener takeoffCompleteListener = new PacketListener() {
							@Override
							public void onPacket(BasePacket basePacket) {
								SysStatusPacket statusPacket = (SysStatusPacket) basePacket;

								// Completion needs bit 0x800 of sensorHealthBits clear, HUD
								// altitude above 5 and mode GUIDED. Until all three hold the
								// listener stays registered. hudSystem must be non-null by then.
								if ((statusPacket.sensorHealthBits & 0x800L) == 0L
										&& (hudSystem.altitude > 5.0f)
										&& flightMode == FlightMode.GUIDED) {
									AppLog.info(TAG, "起飞完成");
									// emergentStop(true, null) switches to LOITER with neutral
									// sticks. The listener then removes itself so this runs once.
									emergentStop(true, null);
									Connection.getInstance().removePacketListener(
											this);
								}
							}
						};

						Connection.getInstance().addPacketListener(takeoffCompleteListener,
								new PacketTypeFilter(SysStatusPacket.class));
					}

					@Override
					public void onFailure() {
						Connection.getInstance().removePacketListener(ackListener);

						AppLog.info(TAG, "起飞失败");

						if (listener != null) {
							listener.onFailure();
						}
					}
				});
	}

	/**
	 * 降落
	 * @param listener
	 */
	public void land(final OnSendListener listener) {
		checkConnected();

		// Delegates to changeMode. A null listener means the packet is sent once and not checked.
		changeMode(FlightMode.LAND, listener);
	}

	/**
	 * 自动返航
	 * @param listener
	 */
	public void returnToBase(final OnSendListener listener) {
		checkConnected();

		changeMode(FlightMode.RTL, listener);
	}

	/**
	 * 设置油门速度 -100 ~ 100
	 * @param speed
	 */
	public void setThrottle(int speed) {
		checkConnected();
		// Validated before the null check, so an out-of-range speed throws even when sharedRcState
		// is null.
		if (speed < -100 || speed > 100) {
			throw new RuntimeException("Throttle ranges from -100 to 100");
		}

		if (sharedRcState == null) {
			return;
		}

		// 4 PWM units per step. For example, 50 gives 1700, -100 gives 1100 and 100 gives 1900.
		int pwm = (int) (1500 + speed * 4.0);

		// While the tilt controller runs, only the channel is stored and nothing is sent from
		// here.
		if (tiltController != null && tiltController.isRunning()) {
			sharedRcState.channel3 = (short) pwm;
		} else {
			sharedRcState.channel3 = (short) pwm;
			RCChannelOverridePacket rcOverridePacket = new RCChannelOverridePacket(
					sharedRcState);
			Connection.getInstance().send(rcOverridePacket);
		}
	}

	public void setGimbalPitch(int angle) {
		checkConnected();
		// The range is asymmetric, so the PWM span is as well. 90 gives 1900, while -30 gives only
		// down to 1366.
		if (angle < -30 || angle > 90) {
			throw new RuntimeException(
					"Gimbal pitch ranges from -30 to 90 degrees");
		}

		if (sharedRcState == null) {
			return;
		}

		// maps the angle to a PWM value around 1500
		int pwm = (int) (1500 + angle / 90.0 * 400);

		// For example, 45 gives 1500 + 200 = 1700. -30 gives 1500 - 133.33 = 1366.67, which the
		// int cast truncates to 1366.
		if (tiltController != null && tiltController.isRunning()) {
			sharedRcState.channel7 = (short) pwm;
		} else {
			sharedRcState.channel7 = (short) pwm;
			RCChannelOverridePacket rcOverridePacket = new RCChannelOverridePacket(
					sharedRcState);
			Connection.getInstance().send(rcOverridePacket);
		}
	}

	/**
	 * 姿态控制
	 * @param roll
	 * @param pitch
	 * @param yaw
	 */
	public void attitudeControl(Float roll, Float pitch, float yaw) {
		// This overload skips checkConnected. Roll and pitch are written before yaw is validated,
		// so an out-of-range yaw throws after channels 1 and 2 have already changed.
		if (sharedRcState == null) {
			return;
		}

		if (roll != null) {
			if (Math.abs(roll) > 45) {
				throw new RuntimeException("Roll ranges from -45 to 45 degrees");
			}

			// ±45 degrees maps onto 1100..1900. For example, 22.5 gives 1700. The cast
			// truncates toward zero, so -11.3 gives 1399.56 and then 1399.
			sharedRcState.channel1 = (short) (1500.0F + roll / 45.0F * 400.0F);
		}

		if (pitch != null) {
			if (Math.abs(pitch) > 45) {
				throw new RuntimeException(
						"Pitch ranges from -45 to 45 degrees");
			}

			sharedRcState.channel2 = (short) (1500.0F + pitch / 45.0F * 400.0F);
		}

		// Yaw here is an absolute heading from 0 to 360, carried separately in MobileControlPacket
		// rather than as a channel value.
		if (yaw > 360 || yaw < 0) {
			throw new RuntimeException("Yaw ranges from 0 to 360 degrees");
		}

		MobileControlPacket rcOverridePacket = new MobileControlPacket(sharedRcState, yaw);
		Connection.getInstance().send(rcOverridePacket);
	}

	/**
	 * Overload resolution picks this version for an int third argument, such as 10, and the float
	 * heading version for 10f.
	 */
	public void attitudeControl(final Float roll, final Float pitch, final int yawSpeed) {
		if (sharedRcState == null) {
			return;
		}

		if (roll != null) {
			if (Math.abs(roll) > 45) {
				throw new RuntimeException("Roll ranges from -45 to 45 degrees");
			}

			sharedRcState.channel1 = (short) (1500.0F + roll / 45.0F * 400.0F);
		}

		if (pitch != null) {
			if (Math.abs(pitch) > 45) {
				throw new RuntimeException(
						"Pitch ranges from -45 to 45 degrees");
			}

			sharedRcState.channel2 = (short) (1500.0F + pitch / 45.0F * 400.0F);
		}

		if (Math.abs(yawSpeed) > 100) {
			throw new RuntimeException("Yaw speed from -100 to 100");
		}

		// The division is done in double. For example, 50 gives 1700 and -25 gives 1400.
		sharedRcState.channel4 = (short) (1500 + yawSpeed / 100.0 * 400);

		RCChannelOverridePacket rcOverridePacket = new RCChannelOverridePacket(
				sharedRcState);
		Connection.getInstance().send(rcOverridePacket);
	}
	
	/**
	 * 姿态控制
	 * @param roll
	 * @param pitch
	 */
	public void attitudeControl(Float roll, Float pitch) {
		if (sharedRcState == null) {
			return;
		}

		// When both axes are null nothing changes and no packet is sent.
		if (roll == null && pitch == null) {
			return;
		}

		if (roll != null) {
			if (Math.abs(roll) > 45) {
				throw new RuntimeException("Roll ranges from -45 to 45 degrees");
			}

			sharedRcState.channel1 = (short) (1500.0F + roll / 45.0F * 400.0F);
		}

		if (pitch != null) {
			if (Math.abs(pitch) > 45) {
				throw new RuntimeException(
						"Pitch ranges from -45 to 45 degrees");
			}

			sharedRcState.channel2 = (short) (1500.0F + pitch / 45.0F * 400.0F);
		}

		RCChannelOverridePacket rcOverridePacket = new RCChannelOverridePacket(
				sharedRcState);
		Connection.getInstance().send(rcOverridePacket);
	}

	public void setGimbalYawSpeed(int speed) {
		checkConnected();

		if (sharedRcState == null) {
			return;
		}

		// Validated only after the null check, so a bad speed is silently ignored while
		// sharedRcState is null.
		if (Math.abs(speed) > 100) {
			throw new RuntimeException("Gimbal yaw speed ranges from -100 to 100");
		}

		// For example, 25 gives 1600 on channel 6.
		int pwm = (int) (1500 + speed * 4.0);

		if (tiltController != null && tiltController.isRunning()) {
			sharedRcState.channel6 = (short) pwm;
		} else {
			sharedRcState.channel6 = (short) pwm;
			RCChannelOverridePacket rcOverridePacket = new RCChannelOverridePacket(
					sharedRcState);
			Connection.getInstance().send(rcOverridePacket);
		}
	}

	/**
	 * 设置飞行器参数
	 * @param params
	 * @param values
	 * @param listener
	 */
	public void setParameters(final CopterParameter[] params,
			float[] values, final OnSendListener listener) {
		// values must be at least as long as params, or values[i] throws
		// ArrayIndexOutOfBoundsException, and extra values are ignored. listener must be non-null,
		// since both callbacks call it directly.
		final ParamFloatPacket[] packets = new ParamFloatPacket[params.length];
		Condition[] conditions = new Condition[params.length];

		PacketTypeFilter packetFilter = new PacketTypeFilter(ParamValuePacket.class);
		final Bundle bundle = new Bundle();

		final PacketListener valueListener = new PacketListener() {
			@Override
			public void onPacket(BasePacket basePacket) {
				ParamValuePacket packet = (ParamValuePacket) basePacket;
				// String.trim drops leading and trailing characters up to U+0020, NUL included, so
				// padded ids become plain keys. A later value for the same id overwrites the
				// earlier one.
				bundle.putFloat(new String(packet.paramId).trim(),
						packet.paramValue);
			}
		};

		// Registered before the batch is sent, so replies to the first packet are caught.
		Connection.getInstance().addPacketListener(valueListener, packetFilter);

		for (int i = 0; i < params.length; i++) {
			final CopterParameter parameter = params[i];
			final Float value = values[i];

			final ParamFloatPacket parameterPacket = new ParamFloatPacket(
					parameter, values[i]);

			packets[i] = parameterPacket;

			// Each ParameterCondition reads the shared bundle for its own parameter and expected
			// value.
			Condition ackCondition = new ParameterCondition(this, bundle, parameter, value);

			conditions[i] = ackCondition;
		}

		Connection.getInstance().sendBatch(packets, conditions,
				new OnSendListener() {
					@Override
					public void onSuccess() {
						// The value listener is removed before the caller is notified, on both
						// paths.
						Connection.getInstance().removePacketListener(valueListener);
						listener.onSuccess();
					}

					@Override
					public void onFailure() {
						Connection.getInstance().removePacketListener(valueListener);
						listener.onFailure();
					}
				});
	}

	/**
	 * Each condition waits for a bundle key equal to the enum constant's name(), so the copter's
	 * trimmed parameter id must match that name exactly.
	 */
	public void requestParameters(CopterParameter[] params,
			final OnResultListener listener) {
		final ParamNamePacket[] packets = new ParamNamePacket[params.length];
		Condition[] conditions = new Condition[params.length];

		PacketTypeFilter packetFilter = new PacketTypeFilter(
				ParamValuePacket.class);

		final Bundle bundle = new Bundle();

		final PacketListener valueListener = new PacketListener() {
			@Override
			public void onPacket(BasePacket basePacket) {
				ParamValuePacket packet = (ParamValuePacket) basePacket;
				bundle.putFloat(new String(packet.paramId).trim(),
						packet.paramValue);
			}
		};

		Connection.getInstance().addPacketListener(valueListener, packetFilter);

		for (int i = 0; i < params.length; i++) {
			final CopterParameter parameter = params[i];

			final ParamNamePacket parameterPacket = new ParamNamePacket(
					parameter);

			packets[i] = parameterPacket;

			Condition ackCondition = new Condition() {
				@Override
				public boolean isSatisfied() {
					return bundle.containsKey(parameter.name());
				}
			};

			conditions[i] = ackCondition;
		}

		Connection.getInstance().sendBatch(packets, conditions,
				new OnSendListener() {
					@Override
					public void onSuccess() {
						Connection.getInstance().removePacketListener(valueListener);
						// On success the caller gets the whole bundle, which may also hold values
						// for parameters it did not ask for.
						listener.onResult(bundle);
					}

					@Override
					public void onFailure() {
						Connection.getInstance().removePacketListener(valueListener);
						// On failure the caller gets null instead of a partial bundle.
						listener.onResult(null);
					}
				});
	}

	/**
	 * 开始虚拟遥控
	 */
	public void startAvatar() {
		checkConnected();

		// tiltController is always set by the constructor, so no null check is needed here.
		tiltController.start();
	}

	/**
	 * 停止虚拟遥控
	 */
	public void stopAvatar() {
		checkConnected();

		// Stops the controller first so it cannot overwrite the centred channels, then sends them
		// and waits for rcState to read neutral. No callback is given.
		if (tiltController != null && sharedRcState != null) {
			tiltController.stop();

			ChannelValues.setNeutral(sharedRcState);

			final RCChannelOverridePacket rcOverridePacket = new RCChannelOverridePacket(
					sharedRcState);

			Condition condition = new Condition() {
				@Override
				public boolean isSatisfied() {
					return ChannelValues.isNeutral(rcState);
				}
			};

			Connection.getInstance().sendWithCheck(rcOverridePacket, condition, null);
		}
	}

	/**
	 * 开始自由盘旋
	 * @param listener
	 */
	public void startCircle(final OnSendListener listener) {
		checkConnected();

		// Delegates to changeMode with CIRCLE.
		changeMode(FlightMode.CIRCLE, listener);
	}

	/**
	 * 结束自由盘旋
	 */
	public void stopCircle() {

		// This method has no connection check of its own. sharedRcState is centred before
		// emergentStop runs its check, so a disconnected call leaves the channels neutral and then
		// throws.
		if (sharedRcState == null) {
			return;
		}

		ChannelValues.setNeutral(sharedRcState);

		emergentStop(true, null);
	}

	public void writeWayPoints(final List wayPoints, final int height,
			final boolean needReturn, final boolean needLand, final OnWriteListener listener) {
		// Mission building and upload are handled by WayPointControl. needLand selects the extra
		// item and needReturn the return-to-launch item.
		WayPointControl helper = new WayPointControl(wayPoints, height);
		helper.setExtraItem(needLand);
		helper.setReturnToLaunch(needReturn);
		helper.uploadMission(listener);
	}

	public void clearWayPoints(final OnSendListener listener) {
		// Clears the mission by uploading an empty list. The height of 30 and the two false flags
		// only fill the required arguments, and progress is ignored.
		writeWayPoints(new ArrayList<>(), 30, false, false, new OnWriteListener() {
			@Override
			public void onProgress(long current, long total) {

			}

			@Override
			public void onSuccess() {
				if (listener != null) {
					listener.onSuccess();
				}
			}

			@Override
			public void onFailure() {
				if (listener != null) {
					listener.onFailure();
				}
			}
		});
	}

	public void startWayPointFly(final OnSendListener listener) {
		checkConnected();

		// The mode switch is confirmed first, then the neutral RC override, each by its own
		// condition.
		final ModeSetPacket autoModeSetPacket = new ModeSetPacket(FlightMode.AUTO);

		Condition modeCondition = new Condition() {
			@Override
			public boolean isSatisfied() {
				return flightMode == FlightMode.AUTO;
			}
		};

		final RCChannelOverridePacket rcOverridePacket = new RCChannelOverridePacket(
				ChannelValues.setNeutral(sharedRcState));

		Condition rcCondition = new Condition() {
			@Override
			public boolean isSatisfied() {
				return ChannelValues.isNeutral(rcState);
			}
		};

		BasePacket[] packets = { autoModeSetPacket, rcOverridePacket };
		Condition[] conditions = { modeCondition, rcCondition };

		Connection.getInstance().sendBatch(packets, conditions, listener);
	}

	public void stopWayPointFly() {
		// Stops by switching to LOITER with neutral sticks, leaving PacketSender.sendAll true on
		// success.
		emergentStop(true, null);
	}

	/**
	 * LOITER is confirmed first, then neutral sticks. Returns without any callback while
	 * sharedRcState is null.
	 */
	public void emergentStop(final boolean controllable, final OnSendListener listener) {
		checkConnected();

		if (sharedRcState == null) {
			return;
		}

		final ModeSetPacket loiterModeSetPacket = new ModeSetPacket(
				FlightMode.LOITER);

		Condition modeCondition = new Condition() {
			@Override
			public boolean isSatisfied() {
				return flightMode == FlightMode.LOITER;
			}
		};

		// Centred before the packet is built, so the override carries neutral values.
		ChannelValues.setNeutral(sharedRcState);

		final RCChannelOverridePacket rcOverridePacket = new RCChannelOverridePacket(
				sharedRcState);

		Condition rcCondition = new Condition() {
			@Override
			public boolean isSatisfied() {
				return ChannelValues.isNeutral(rcState);
			}
		};

		BasePacket[] packets = { loiterModeSetPacket, rcOverridePacket };

		Condition[] conditions = { modeCondition, rcCondition };

		OnSendListener sendListener = new OnSendListener() {

			@Override
			public void onSuccess() {
				// Written only when both steps succeed. On failure PacketSender.sendAll keeps its
				// previous value.
				PacketSender.sendAll = controllable;

				if (listener != null) {
					listener.onSuccess();
				}
			}

			@Override
			public void onFailure() {
				if (listener != null) {
					listener.onFailure();
				}
			}

		};

		Connection.getInstance().sendBatch(packets, conditions,
				sendListener);
	}

	public void cancelEmergentStop() {
		// Sets PacketSender.sendAll to true, the same value emergentStop(true, ...) leaves.
		PacketSender.sendAll = true;
	}

	public void manual(final OnSendListener listener) {
		// manual and gps have no check of their own; changeMode calls checkConnected.
		changeMode(FlightMode.ALT_HOLD, listener);
	}

	public void gps(final OnSendListener listener) {
		changeMode(FlightMode.LOITER, listener);
	}

	/**
	 * 开始配对
	 * @param listener
	 */
	public void startPair(final OnSendListener listener) {
		checkConnected();

		// Waits up to 20 s in the background for any PairSetPacket. The listener then calls
		// cancel(true), which interrupts the sleep.
		new AsyncTask<Void, Boolean, Boolean>() {

			private Boolean waitForPair() {
				try {
					CompositeFilter pairFilter = new CompositeFilter();

					pairFilter.add(new PacketTypeFilter(PairSetPacket.class));

					PacketListener ackListener = new PacketListener() {
						@Override
						public void onPacket(BasePacket basePacket) {
							Connection.getInstance().removePacketListener(this);
							cancel(true);
						}
					};
					Connection.getInstance().addPacketListener(ackListener, pairFilter);

					// When interrupted, control jumps to the catch and skips the removal below.
					// The listener has already removed itself in onPacket.
					Thread.sleep(20000);
					Connection.getInstance().removePacketListener(ackListener);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return false;
			}

			// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a
			// received reply reports success and then sends the stop packet.
			@Override
			protected void onCancelled() {
				super.onCancelled();

				listener.onSuccess();
				stopPair();
			}

			private void fail() {
				listener.onFailure();
				stopPair();
			}

			// Reached only when the 20 s pass without a reply, since waitForPair always returns
			// false. It reports failure and stops pairing.
			@Override
			protected void onPostExecute(Boolean success) {
				fail();
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				return waitForPair();
			}
		}
				.executeOnExecutor(Executors.newCachedThreadPool());

		// Sent after the task is started, on the calling thread. A byte of 1 starts pairing and
		// stopPair sends 0.
		PairSetPacket pairSetPacket = new PairSetPacket((byte) 1);

		Connection.getInstance().send(pairSetPacket);
	}

	/**
	 * 停止配对
	 */
	public void stopPair() {
		checkConnected();

		PairSetPacket pairSetPacket = new PairSetPacket((byte) 0);

		Connection.getInstance().send(pairSetPacket);
	}

	/**
	 * 开启跟随飞行模式
	 * @return
	 * @throws IllegalStateException
	 */
	public boolean startFollow() throws IllegalStateException {

		// Uses the static context set in init. Throws IllegalStateException when the GPS provider
		// is disabled, and otherwise returns FollowControl's result.
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			throw new IllegalStateException("GPS is not available");
		}

		return FollowControl.getInstance().startFollow();
	}

	/**
	 * 停止跟随飞行模式
	 */
	public void stopFollow() {
		FollowControl.getInstance().stopFollow();

		// Follow is stopped first, then emergentStop switches to LOITER with neutral sticks.
		emergentStop(true, null);
	}

	public void flyTo(double latitude, double longitude, float altitude,
			final OnSendListener listener) {
		final Bundle bundle = new Bundle();

		PacketTypeFilter ackFilter = new PacketTypeFilter(MissionAckPacket.class);

		final PacketListener ackListener = new PacketListener() {
			@Override
			public void onPacket(BasePacket basePacket) {
				// Any MissionAckPacket counts as success, whatever it contains. The listener
				// removes itself after the first one.
				bundle.putBoolean(SUCCESS_FLAG_KEY, true);
				Connection.getInstance().removePacketListener(this);
			}
		};

		Connection.getInstance().addPacketListener(ackListener, ackFilter);

		final MissionItemPacket missionItemPacket = new MissionItemPacket();

		missionItemPacket.command = MavCommand.WAYPOINT;

		missionItemPacket.missionType = 2;
		missionItemPacket.missionMode = 1;
		missionItemPacket.frame = ChannelIds.FOUR;

		// The float cast keeps about 7 significant digits. Near 116 degrees adjacent floats are
		// about 7.6e-6 degrees apart.
		missionItemPacket.latitude = (float) latitude;
		missionItemPacket.longitude = (float) longitude;
		missionItemPacket.altitude = altitude;

		// The item is sent alone as sequence 0, checked by the ack flag.
		missionItemPacket.sequence = 0;

		Condition ackCondition = new Condition() {
			@Override
			public boolean isSatisfied() {
				return bundle.containsKey(SUCCESS_FLAG_KEY);
			}
		};

		Connection.getInstance().sendWithCheck(missionItemPacket, ackCondition, listener);
	}

	/**
	 * 拍照
	 * @param listener
	 */
	public void takePhoto(OnWriteListener listener) {
		byte[] data = { 0x10, 0x03, 0x09, 0x13, 0x08, 0x1e };

		// Command code 3 with this fixed payload. Video start and stop use codes 1 and 2 with no
		// payload.
		sendCameraCommand(3, data, listener);
	}

	/**
	 * 开始录像
	 * @param listener
	 */
	public void startVideo(OnWriteListener listener) {
		sendCameraCommand(1, null, listener);
	}

	/**
	 * 停止录像
	 * @param listener
	 */
	public void stopVideo(OnWriteListener listener) {
		sendCameraCommand(2, null, listener);
	}

	/**
	 * Resends one camera packet every interval ms until a reply or until attempts run out. The
	 * defaults give 20 sends 150 ms apart, about 3 s.
	 */
	private void sendCameraCommand(final int commandCode, final byte[] data,
			final OnWriteListener listener) {
		new AsyncTask<Void, Boolean, Boolean>() {

			private int attempts = 20;
			private int interval = 150;
			private PacketListener cameraListener;
			private boolean success = false;
			private boolean progressReported = false;

			private Boolean sendAttempts() {
				final SendedCameraPacket packet = new SendedCameraPacket(
						SendedCameraPacket.sequenceCounter++,
						2 + (data == null ? 0 : data.length), commandCode);

				if (data != null) {
					packet.data = data;
				}

				// Replies set attempts to 0 from the listener to end the loop early. An
				// interruption from cancel(true) is ignored because the loop condition then fails.
				while (attempts-- > 0) {
					Log.i(TAG, packet.toString());
					Connection.getInstance().send(packet);
					try {
						Thread.sleep(interval);
					} catch (InterruptedException ignore) {

					}
				}
				return false;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Registered in onPreExecute, before doInBackground starts, so a reply to the
				// first send is caught.
				cameraListener = new PacketListener() {
					@Override
					public void onPacket(BasePacket basePacket) {
						final ReceivedCameraPacket camera = (ReceivedCameraPacket) basePacket;

						Log.i(TAG, camera.toString());

						if (camera.command == commandCode) {
							// Replies with zero length are ignored and neither extend nor end the
							// loop.
							if (camera.length == 0) {
								return;
							}

							// response 3: camera busy, keep retrying longer
							if (camera.response == 3) {
								if (!progressReported) {
									progressReported = true;
									// Only the first busy reply extends the wait. The budget
									// restarts at 30 sends 300 ms apart, about 9 s more.
									attempts = 30;
									interval = 300;
									listener.onProgress(0, 0);
								}
							} else {
								Connection.getInstance().removePacketListener(this);

								// Any reply other than busy ends the command. Only a response of 1
								// counts as success.
								success = (camera.response == 1);
								cancel(true);
								attempts = 0;
							}
						}
					}
				};

				Connection.getInstance().addPacketListener(cameraListener,
						new PacketTypeFilter(ReceivedCameraPacket.class));
			}

			// A reply always ends in cancel, so the result is reported here from success rather
			// than through onPostExecute.
			@Override
			protected void onCancelled() {
				super.onCancelled();

				if (listener != null) {
					if (success) {
						listener.onSuccess();
					} else {
						listener.onFailure();
					}
				}
			}

			private void finish(Boolean result) {
				Connection.getInstance().removePacketListener(cameraListener);

				if (listener != null) {
					if (result) {
						listener.onSuccess();
					} else {
						listener.onFailure();
					}
				}
			}

			// Reached only when every attempt passes without a final reply. sendAttempts always
			// returns false, so this reports failure.
			@Override
			protected void onPostExecute(Boolean result) {
				Connection.getInstance().removePacketListener(cameraListener);

				if (listener != null) {
					if (result) {
						listener.onSuccess();
					} else {
						listener.onFailure();
					}
				}

			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				return sendAttempts();
			}
		}
				.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Throws an unchecked RuntimeException when Connection reports no link. The public command
	 * methods call it before building packets.
	 */
	final static void checkConnected() {
		boolean connected = Connection.getInstance().isConnected();
		if (!connected) {
			throw new RuntimeException("Bluetooth is not connected");
		}
	}

	/**
	 * 飞机是否在失联后又发来了数据
	 */
	boolean isConnected() {
		return connected;
	}

	/**
	 * Order matters: the flag is set and the counter and stream bits are cleared before the
	 * listener is installed and the first requests go out.
	 */
	void onConnected() {
		connected = true;
		heartRetry = 0;
		resetStreams();
		startStreamListener();
		requestDataStreams();
	}

	/**
	 * Restarts the silence count and, until all four streams have been seen, asks again for the
	 * missing ones, at most once per 200 ms.
	 */
	void resetHeartRetry() {
		heartRetry = 0;
		if (!checkStreamsReady()) {
			requestDataStreams();
		}
	}

	void notifyConnectionChanged() {
		Connection.getInstance().notifyConnectionChanged(connected);
	}

	private void resetStreams() {
		receivedStreams = 0;
		streamsReady = false;
	}

	/**
	 * For example, index 3 sets 0x08.
	 */
	private void markStream(int index) {
		receivedStreams |= (1 << index);
	}

	/**
	 * For example, a mask of 0x0B is missing bit 2 (VfrHud) and returns false. Once 0x0F is
	 * reached it stays true until resetStreams.
	 */
	private boolean checkStreamsReady() {
		if (!streamsReady && (receivedStreams & 0x0F) == 0x0F) {
			streamsReady = true;
		}
		return streamsReady;
	}

	private void requestDataStreams() {

		// Throttles requests. Calls within 200 ms of the last round do nothing.
		if (System.currentTimeMillis() - lastStreamRequestTime < 200) {
			return;
		}

		lastStreamRequestTime = System.currentTimeMillis();

		// Each request matches a bit: EXTENDED_STATUS bit 0, EXTRA1 bit 1, EXTRA2 bit 2,
		// RC_CHANNELS bit 3. Only streams not yet seen are requested again.
		if ((receivedStreams & 0x01) == 0) {
			Connection.getInstance().sendRequest(DataStream.EXTENDED_STATUS,
					StreamRate.rate5, 1);
		}

		if ((receivedStreams & 0x02) == 0) {
			Connection.getInstance().sendRequest(DataStream.EXTRA1,
					StreamRate.rate4, 1);
		}

		if ((receivedStreams & 0x04) == 0) {
			Connection.getInstance().sendRequest(DataStream.EXTRA2,
					StreamRate.rate5, 1);
		}

		if ((receivedStreams & 0x08) == 0) {
			Connection.getInstance().sendRequest(DataStream.RC_CHANNELS,
					StreamRate.raterc, 1);
		}
	}

	private void startStreamListener() {
		if (streamListener == null) {
			streamListener = new PacketListener() {
				@Override
				public void onPacket(BasePacket basePacket) {
					if (basePacket instanceof SysStatusPacket) {
						markStream(0);
					} else if (basePacket instanceof AttitudePacket) {
						markStream(1);
					} else if (basePacket instanceof VfrHudPacket) {
						markStream(2);
					} else if (basePacket instanceof RCChannelRawPacket) {
						markStream(3);

						// sharedRcState is taken only once, from the first RC packet. If channel
						// 1, 2 or 3 reads 0, an empty ChannelValues is used instead of the
						// packet's channels.
						if (sharedRcState == null) {
							if (((RCChannelRawPacket) basePacket).channel.channel1 == 0
									|| ((RCChannelRawPacket) basePacket).channel.channel2 == 0
									|| ((RCChannelRawPacket) basePacket).channel.channel3 == 0) {
								sharedRcState = new ChannelValues();
								return;
							}

							// Keeps the packet's own channel object rather than copying it, so
							// later control methods change that object.
							sharedRcState = ((RCChannelRawPacket) basePacket).channel;
						}
					}
				}
			};

			CompositeFilter filter = new CompositeFilter();

			filter.add(new PacketTypeFilter(SysStatusPacket.class));
			filter.add(new PacketTypeFilter(AttitudePacket.class));
			filter.add(new PacketTypeFilter(VfrHudPacket.class));
			filter.add(new PacketTypeFilter(RCChannelRawPacket.class));

			Connection.getInstance().addPacketListener(streamListener, filter);
		}
	}

	private void stopStreamListener() {
		// Cleared after removal so that the next startStreamListener builds and registers a new
		// listener.
		if (streamListener != null) {
			Connection.getInstance().removePacketListener(streamListener);
			streamListener = null;
		}
	}

	public void setOnModeChangeListener(OnModeChangeListener modeChangeListener) {
		this.modeChangeListener = modeChangeListener;
	}

	public void setOnNumAvailableSatellitesChangeListener(
			OnNumAvailableSatellitesChangeListener satellitesChangeListener) {
		this.satellitesChangeListener = satellitesChangeListener;
	}

	public void setOnRemainingBatteryChangeListener(
			OnRemainingBatteryChangeListener remainPowerChangeListener) {
		this.batteryChangeListener = remainPowerChangeListener;
	}

	/**
	 * Holds the control weakly. Because the singleton is kept in a static field it stays
	 * reachable, so get() returns it.
	 */
	static final class MessageHandler extends Handler {
		private WeakReference controlRef;

		public MessageHandler(CopterControl control) {
			controlRef = new WeakReference(control);
		}

		@Override
		public final void dispatchMessage(Message msg) {
			// The base dispatch runs first, so any message callback or handleMessage runs before
			// the matching change listener is called.
			super.dispatchMessage(msg);

			CopterControl control = (CopterControl) controlRef.get();

			switch (msg.what) {
			case MSG_MODE_CHANGED:
				control.modeChangeListener.onChange(control.flightMode);
				break;
			case MSG_SATELLITES_CHANGED:
				control.satellitesChangeListener
						.onChange(control.numAvailableSatellites);
				break;
			case MSG_BATTERY_CHANGED:
				control.batteryChangeListener.onChange(control.remainingBattery);
				break;
			}
		}
	}

	/**
	 * On Change listeners
	 */

	public interface OnModeChangeListener {
		/**
		 * Called on the handler's thread with the flightMode value read at dispatch time, which
		 * may differ from the value when the message was posted.
		 */
		void onChange(FlightMode mode);
	}

	public interface OnNumAvailableSatellitesChangeListener {
		/**
		 * Receives numAvailableSatellites as read when MSG_SATELLITES_CHANGED is dispatched.
		 */
		public void onChange(int numSatellites);
	}

	public interface OnRemainingBatteryChangeListener {
		/**
		 * Receives remainingBattery as read when MSG_BATTERY_CHANGED is dispatched. It starts at
		 * 100 until updated.
		 */
		public void onChange(int remainingPower);
	}
}
