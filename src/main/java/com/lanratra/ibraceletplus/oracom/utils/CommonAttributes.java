/*
 * Collects shared values in one class with no methods: version and database identifiers, timing
 * periods in milliseconds, state and protocol codes, key strings, broadcast actions, alert bit
 * flags, chart and weather codes, and unit factors. The static final fields set to literals are
 * compile-time constants, so Java copies their values into every class that reads them, and
 * changing one means rebuilding those classes too. The non-final static fields, such as
 * ble_protocol_type, ble_type, ble_maxCmdLen and the conversion factors, are process-wide values
 * that any code may reassign at runtime.
 */
package com.lanratra.ibraceletplus.oracom.utils;

import android.bluetooth.BluetoothAdapter;

public class CommonAttributes {
	public static final String BUILD_NO = "150318.1";

	// 软件版本号；
	public static final String VID = "000004001001";

	// 软件客户代码：
	public static final String VERIFY_CODE = "abcdef";

	// 操作系统；
	public static final String OS = "Android";

	//数据库版本；
	public static final int APP_DBVER = 3;

	//数据库名称；
	public static final String APP_DBNAME = "dup_bong.db";

	//测试模式；
	public static final boolean factory_test_mode = false;

	//寻回功能；
	public static final boolean ENABLE_ANTI_LOST_DEFAULT = true;// 寻回功能；

	//调试：接收并发送信号到v6.5手环；
	public static final String P_ENABLE_DEBUG_SEND_SIGNAL_TO_IBRACELETPLUS = "Enable_Debug_send_signal_to_ibraceletplus";

	/**
	 * Positional pattern taking two string arguments joined by one space; String.format with
	 * "Alpha" and "One" gives "Alpha One", and the 1$ and 2$ indexes pin each argument to its
	 * slot.
	 */
	public static final String PHONENAME_FMT = "%1$s %2$s";

	// 密码长度；
	public static final int PWD_LEN_MIN = 6;
	/**
	 * With PWD_LEN_MIN this sets a password length window of 6 to 16; MIN must stay at or below
	 * MAX, or no length fits.
	 */
	public static final int PWD_LEN_MAX = 16;

	public static int app_count = 6; 		//测试播放次数
	
	/**
	 * The start threshold (-185) is 5 above the stop threshold (-190), leaving a 5-unit band from
	 * -190 to -185 between the two.
	 */
	public static final int intOfDistanceRssi = -185;//启动功能的rssi阀值；
	public static final int outOfDistanceRssi = -190;//关闭功能的rssi阀值；

	///////////////////////////////////////////////////////////////////////////////
	// 9812 ble
	public final static float sleep_item_angle = 5.0f;
	/**
	 * Sleep level values rise from deep 0 through light 15 and extremely light 30 to awake 40,
	 * each level strictly above the one before.
	 */
	public final static int sleep_deep = 0;
	public final static int sleep_light = 15;
	public final static int sleep_extremely_light = 30;
	public final static int sleep_awake = 40;

	/**
	 * Reading ble_protocol_type_no_response before its declaration works because it is a
	 * compile-time constant, so this starts at 1; if that constant were made non-final or
	 * computed, this field would start at 0 instead.
	 */
	public static int ble_protocol_type = CommonAttributes.ble_protocol_type_no_response;

	/*
	 * 固件更新参数；
	 */
	public static final int ota_ble_stack_max_byte_per_piece = 16;
	public static final int ota_ble_stack_max_piece = 96;
	/**
	 * Both stack and app use 16-byte pieces and 96 pieces per block, so 16 × 96 = 1536 bytes per
	 * block; the stack's 1 block caps at 1536 bytes and the app's 10 blocks at 15360 bytes.
	 */
	public static final int ota_ble_stack_max_block = 1;

	public static final int ota_ble_app_max_byte_per_piece = 16;
	public static final int ota_ble_app_max_piece = 96;
	public static final int ota_ble_app_max_block = 10;

	public static final int readRssiPeriod = 1000;

	public static final int connectBleDeviceTimeout = 10000; // 开始连接手环10秒后没连接成功，则认为超时；
	public static final int syncBandDataPeriod = 5 * 60 * 1000; // 5 minutes

	public static final int reScanBleDevicePeriod = 3 * 1000; // 扫描手环的时间隔；

	public static final int ble_send_data_failed = 5; // 发送失败，返回到higher，由higher来决定是否重试；

	/**
	 * Connection state codes in this class are all distinct: disconnected 0, connecting 1,
	 * connected 2, completed 3, failed 4, send failed 5, so one int can carry any of them.
	 */
	public final static int ble_disconnected = 0;	
	public final static int ble_connected = 2;	
	/**
	 * Protocol type codes 1 and 2 share values with ble_connecting and ble_connected, so an int
	 * must be known to be a protocol type before it is compared with these.
	 */
	public final static int ble_protocol_type_no_response = 1;	
	public final static int ble_protocol_type_has_response = 2;

	public static final String P_USER_NAME = "username";
	public static final String P_USER_PASSPORT = "";
	public static final String P_USER_ID = "userid";
	public static final String P_USER_GENDER = "Gender";
	public static final String P_USER_BIRTHDAY = "Birthday";
	public static final String P_NICK_NAME = "nickname";
	public static final String P_LAST_READ_BAND_DATA_TIME = "Last_Read_Band_Data_Time";

	public static final String P_USER_HEIGHT = "Height";
	public static final String P_USER_WEIGHT = "Weight";
	public static final String P_USER_STEPSTRIDE = "StepStride";
	public static final String P_ENABLE_SYNC_HISTORY_DATA = "Enable_Sync_History_data";

	/**
	 * Aliases the platform's Bluetooth adapter state-change action, so a receiver filtering on it
	 * gets the system broadcast sent when the adapter turns on or off.
	 */
	public static final String ACTION_BLE_STATE_CHANGE = BluetoothAdapter.ACTION_STATE_CHANGED;
	/**
	 * Written as a literal; the text equals the platform's A2DP profile connection-state action,
	 * so it matches that system broadcast.
	 */
	public static final String ACTION_BLE_CONNECTION_STATE_CHANGE = "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";

	public static String ACTION_TIMEOUT_CMD = "ACTION_TIMEOUT_CMD";

	public static final String P_UPDATE_USERINFO_STATE = "update_userinfo_state";
	public static final String P_UPDATE_USERINFO_LATITUDE = "latitude";
	public static final String P_UPDATE_USERINFO_LONGITUDE = "longitude";
	/**
	 * Intent filters match action names as exact strings, so sender and receiver must use the same
	 * constant.
	 */
	public static final String ACTION_APP_LOGOUT = "com.lanratra.smartband.ACTION_APP_LOGOUT";
	public static final String ACTION_NOTIFY_AUTH_DEVICE = "com.lanratra.smartband.ACTION_NOTIFY_AUTH_DEVICE";
	public static final String ACTION_NOTIFY_UPDATED_BINDED_DEVICE = "com.lanratra.smartband.ACTION_NOTIFY_UPDATED_BINDED_DEVICE";

	public static final String P_CUR_BLE_STATE = "cur_ble_state";
	public static final String P_TEMP_RUNNING_DATA_STEP = "temp_running_data_step";
	public static final String P_TEMP_RUNNING_DATA_CALORIE = "temp_running_data_calorie";
	public static final String P_TEMP_RUNNING_DATA_DISTANCE = "temp_running_data_distance";
	public static final String P_TEMP_BATTERY_VALUE = "temp_battery_value";
	public static final String P_WEATHER_FROM_IMG_ID = "WeatherFromImgId";
	public static final String P_WEATHER_TO_IMG_ID = "WeatherToImgId";
	public static final String P_WEATHER_TEMP_TODAY = "WeatherTempToday";
	public static final String P_WEATHER_TEMP_CITY = "WeatherTempCity";
	public static final String P_WEATHER_TIMESTAMP = "WeatherTimeStamp";
	public static final String P_ENABLE_ANTI_LOST = "Enable_Anti_Lost";
	public static final String P_ENABLE_NEW_CALL = "Enable_New_Call";
	public static final String P_ENABLE_NEW_SMS = "Enable_New_Sms";
	public static final String P_ENABLE_NEW_EMAIL = "Enable_New_Email";
	public static final String P_BLE_DISCONNECT_MODE = "ble_disconnect_mode";

	public static final String P_ENABLE_VIBRATE_MODE = "Enable_Vibrate_Mode";
	public static final String P_ENABLE_RING_MODE = "Enable_Ring_Mode";

	public static final String P_ENABLE_REMOTE_CONTROL_MUSIC = "Enable_Remote_Control_Music";
	public static final String P_ENABLE_REMOTE_CONTROL_CAMERA = "Enable_Remote_Control_Camera";
	public static final String P_FIRST_SYNC_HISTORYDATA = "first_sync_historydata";

	public static final String P_IMAGE_PATH = "/oracom/imgs";
	public static final String P_IMAGE_HEADIMG = "headimg.jpg";
	public static final String P_IMAGE_HEADIMG_TEMP = "headimg_temp.jpg";
	public static final String P_LOCAL_CITI_NAME = "Local_City_Name";
	public static final String P_SLEEPING_MODE = "Sleeping_Mode";

	/**
	 * The package-style prefixes differ across these names and are part of each string; a prefix
	 * changed on one side only stops the broadcast from matching.
	 */
	public static final String ACTION_NOTIFY_SCAN_DEVICE_DATA = "com.lanratra.ibraceletplus.oracom.SCANDEVICEDATA_BROADCAST";
	public static final String ACTION_RESTART_SERVICE = "com.lanratra.ibraceletplus.metro.metro.RESTART_SERVICE";
	public static final String ACTION_TAKE_PICTURE = "com.lanratra.ibraceletplus.metro.metro.TAKE_PICTURE";

	public static final String ACTION_NOTIFY_RUNNING_DATA = "com.lanratra.ibraceletplus.oracom.RUNNINGDATA_BROADCAST";
	public static final String ACTION_NOTIFY_BATTERY_DATA = "com.lanratra.ibraceletplus.oracom.BATTERYDATA_BROADCAST";
	public static final String ACTION_NOTIFY_RSSI_DATA = "com.lanratra.ibraceletplus.oracom.RSSIDATA_BROADCAST";
	public static final String ACTION_NOTIFY_BLE_STATE_CHANGED = "com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST";
	public static final String ACTION_NOTIFY_SETTING_UPDATED = "com.lanratra.ibraceletplus.oracom.SETTINGUPDATE_BROADCAST";
	public static final String ACTION_NEW_SMS = "com.lanratra.ibraceletplus.oracom.NEWSMS_BROADCAST";
	public static final String ACTION_NEW_CALL = "com.lanratra.ibraceletplus.oracom.NEWCALL_BROADCAST";
	public static final String ACTION_HISTORY_GOAL_BACK = "com.lanratra.ibraceletplus.oracom.HISTORY_GOAL_BACK";

	// 自定义
	public static final String ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_CHANGE = "com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_CHANGE";
	public static final String ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_START = "com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_START";
	public static final String ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_FINISH = "com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_FINISH";
	public static final String ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_ERROR = "com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_ERROR";

	public static final String ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS = "com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS";
	public static final String ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR = "com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR";

	public static final String ACTION_NOTIFY_BLE_SYNC_DATA_FINISH = "com.lanratra.ibraceletplus.oracom.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH";
	public static final String ACTION_NOTIFY_BLE_SYNC_DATA_ERROR = "com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR";
	public static final String ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR = "com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR";
	
	public static final String ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING = "com.lanratra.ibraceletplus.obangle.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING";
	public static final String ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL = "com.lanratra.ibraceletplus.obangle.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL";

	public static final String ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR = "com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR";
	
	public static final String ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT = "com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT";
	public static final String ACTION_NOTIFY_BLE_SLEEPING_MODE_CHANGE = "com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SLEEPING_MODE_CHANGE";

	public static final String ACTION_NOTIFY_REFRESH_WEATHER = "com.lanratra.ibraceletplus.elisung.ACTION_NOTIFY_REFRESH_WEATHER";

	public static final String ACTION_NOTIFY_BLE_SYNC_DATETIME = "com.lanratra.ibraceletplus.oracom.ACTION_NOTIFY_BLE_SYNC_DATETIME";

	public static final String ACTION_NOTIFY_WEATHER_DATA_3 = "com.lanratra.ibraceletplus.oracom.WEATHER_DATA_3";

	/**
	 * Periods here are in milliseconds: checkNoticePeriod 2000 is 2 s, the band animation periods
	 * 200 and 300 are fractions of a second, and syncBandCurDataPeriod 3*1000 is 3 s.
	 */
	public static final int checkNoticePeriod = 2000;
	public static final int searchingBandAnimationPeriod = 200;
	public static final int scaningBandAnimationPeriod = 300;
	public static final int syncBandCurDataPeriod = 3*1000;//sync band cur steps
	public static final int alarmSearchingPeriod = 3000;
	public static final int alarmSearchingPeriodInteval = 2000;
	public static final int alarmDelayPeriod = 5000;
	public static final int reDiscoverServicePeriod = 5 * 1000;
	public static final int fileOpenDialogId = 0;
	/**
	 * 60*60*1000 = 3,600,000 ms, one hour; refreshWeatherPeriod below is 60*1000 = 60,000 ms, one
	 * minute, sixty times shorter. Both products fit easily in an int.
	 */
	public static final int uodateTempPeriod = 60*60*1000;
	public static final int refreshWeatherPeriod = 60*1000;
	public static final int readBatteryPeriod = 1000;
	public static final int readNewSmsAndMissCallPeriod = 5000;
	public static final int readWeatherFromPreferencePeriod = 10000;
	public static final int detectEmailPeriod = 60*1000;
	public static final int searchingBandTimeOutPeriod = 10 * 1000;
	public static final int getDeviceTimePeriod = 5 * 1000;
	// 断开连接后等待5秒在尝试重连，以免因为断开导致前面的数据发送不成功;
	public static final int reconnectBleDevicePeriod = 5 * 1000;
	public static final int writeNoRespBleCmdPeriod = 2 * 1000;

	/**
	 * PREF定义；
	 */
	public static String PREFERENCES_NOTIFYINFO_NAME = "notifyinfo";

	/**
	 * Weather refresh hours on a 24-hour clock run from 6 to 22, a 16-hour span; BEGIN must stay
	 * below END for the span to be non-empty.
	 */
	public static final int REFRESH_WEATHER_BEGIN_HOUR = 6;
	public static final int REFRESH_WEATHER_END_HOUR = 22;

	////////////////////////////////////////////////////////////////////////////////////////// History;
	public static final int history_date_daily = 1;
	public static final int history_date_running = 2;
	/**
	 * 0x400 is 1024; with daily 1 and running 2 each code is a single distinct bit (bits 0, 1 and
	 * 10), so codes combine with OR, e.g. 1 | 0x400 = 1025, and separate again with AND.
	 */
	public static final int history_date_sleep = 0x400;
	public static final int MAX_SYNC_HISTORY_DATA_HOUR = 3;
	public static final int MAX_TRY_TIMES = 1;
	public static final int MAX_ALARM_TRY_TIMES = 1;
	public static final int MAX_PLAY_ALARM_TIMES = 3;

	/**
	 * 数据同步活动的键码；
	 */
	public static final int RESULT_SELECT_CITY = 1;
	/**
	 * Result codes 1 to 8 are all distinct, so no two requests share a code; a new one must take
	 * an unused value.
	 */
	public static final int RESULT_SETTING_USERINFO = 2;
	public static final int RESULT_SETTING_GOALINFO = 3;
	public static final int RESULT_SETTING_DEVICEINFO = 4;
	public static final int RESULT_SETTING_NORIFYINFO = 5;
	public static final int RESULT_SYNC_BAND_DATA = 6;
	public static final int RESULT_LEAVE_SLEEPING_MODE = 7;
	public static final int RESULT_OTA_UPDATE_BAND = 8;

	////////////////////////////////////////////////////////////////////////////////////////// Profile
	public static final int goal_step_default = 4000;
	public static final int goal_calorie_default = 300;
	public static final int goal_distance_default = 2000;
	public static final int goal_sleep_default = 8;
	
	// 提醒类型位；
	public static final byte BIT_OF_ALARM_NONE = 0x00;
	/**
	 * 0x80 is 128, above the byte maximum of 127, so it needs the cast and is stored as -128; the
	 * other flags fit without one. Java widens bytes to int for |, so (byte) (BIT_OF_ALARM_CALL |
	 * BIT_OF_ALARM_SMS) is needed to get back the byte 0xA0.
	 */
	public static final byte BIT_OF_ALARM_CALL = (byte) 0x80;
	public static final byte BIT_OF_ALARM_EMAIL = 0x40;
	public static final byte BIT_OF_ALARM_SMS = 0x20;
	public static final byte BIT_OF_ALARM_LOW_BATTERY = 0x08;
	public static final byte BIT_OF_ALARM_TWITTER = 0x02;
	public static final byte BIT_OF_ALARM_FACEBOOK = 0x04;
	public static final byte BIT_OF_ALARM_SCHEDULE = 0x10;
	/**
	 * The eight flags cover each bit of a byte exactly once, so any set of alert types fits in one
	 * byte; all eight together give 0xFF, which is -1 as a signed byte.
	 */
	public static final byte BIT_OF_ALARM_WEIXIN = 0x01;

	// 4.2 & 6.5 ble
	public static final int detectBleCmdOtaUpdateBandPeriod = 300;
	/**
	 * The 5,000 ms command timeout spans 50 periods of detectBleCmdPeriod (100 ms), and the 15,000
	 * ms history-sync timeout spans 150.
	 */
	public static final int detectBleCmdTimeout = 5 * 1000;
	public static final int detectBleSyncHistoryCmdTimeout = 15 * 1000;
	public static final int detectBleStateChangingPeriod = 2 * 1000;//os4.2 os6.5 
	public static final int detectBleCmdPeriod = 100;//os4.2 os6.5 发命令需要单独线程来打包，发送；
	public static final int noNewerHistorydataWatingPeriod = 3000;

	/**
	 * Defaults to 1, equal to ble_connect_type_premier, but written as a literal, so the two are
	 * not linked: changing that constant leaves this default as it is. ble_connect_mode below
	 * follows the same pattern with ble_connect_mode_forever.
	 */
	public static int ble_type = 1;//设备提供商类型；
	public final static int ble_connect_type_premier 	= 1;
	public final static int ble_connect_type_xd 		= 2;

	public static int ble_connect_mode = 1;
	public final static int ble_connect_mode_forever = 1;
	public final static int ble_connect_mode_once = 2;

	/**
	 * Non-final, so code may change this limit at runtime and every later reader sees the new
	 * length.
	 */
	public static int ble_maxCmdLen = 20;//单条命令最大长度；
	
	// 扫描可用的手环
	public static final int DISCOVERY_SERVICE_INIT = 0;
	public static final int DISCOVERY_SERVICE_PROCCESSING = 1;
	public static final int DISCOVERY_SERVICE_SUCCESS = 2;
	public static final int MAX_DISCOVERY_SERVICE_TIMES = 5;
	
	// 0: disconnect from the bindeddevice by system;
	// 1: disconnect from the bindeddevice by user;
	public static final int notice_type_none = 0x400;
	/**
	 * notice_type_none is 0x400 (1024), well clear of the disconnect codes 0 and 1, so it cannot
	 * be mistaken for either.
	 */
	public static final int notice_type_disconnected_system = 0;
	public static final int notice_type_disconnected_user = 1;
	

	// 开启rssi提示；
	public static boolean enable_rssi_alarm = false;//关闭rssi提示；
	
	public final static int ble_connected_failed = 4;
	public final static int ble_connected_completed = 3;
	public final static int ble_connecting = 1;

	//日图表；
	public static final int E_CHART_ACTIVITY_DAILY = 0;
	/**
	 * The daily and sleep chart codes (0, 1) reuse values of the activity codes (0 to 3) and
	 * period codes (0 to 3), so each family is only meaningful within its own context.
	 */
	public static final int E_CHART_ACTIVITY_SLEEP = 1;

	public static final int E_CHART_ACTIVIT_ACTIVITY = 0;
	public static final int E_CHART_ACTIVIT_STEPS = 1;
	public static final int E_CHART_ACTIVIT_CALORIES = 2;
	public static final int E_CHART_ACTIVIT_DISTANCE = 3;

	public static final int E_CHART_PERIOD_DAY = 0;
	public static final int E_CHART_PERIOD_WEEK = 1;
	public static final int E_CHART_PERIOD_MONTH = 2;
	public static final int E_CHART_PERIOD_YEAR = 3;
	
	/**
	 * Sleep chart codes start at 4, after the 0 to 3 activity codes (E_CHART_ACTIVIT_*).
	 */
	public static final int E_CHART_SLEEP_TOTAL = 4; 
	public static final int E_CHART_SLEEP_DEEP = 5;
	public static final int E_CHART_SLEEP_LIGHT = 6;
	public static final int E_CHART_SLEEP_AWAKE = 7;

	public static final String IPSVR_URL = "ronaldo-ipsvr";
	public static final String IPSVR_URL_GEAR = "ronaldo-gearcenter";
	public static final String IPSVR_VERSION = "1.0";
	public static final String IPSVR_URL_MEMBER = "ronaldo-member";
	public static final String IPSVR_URL_GPS = "ronaldo-dc";

	public static final String SERVER_URL = "http://api.service.example:8081/";

	//==================================================================================WeatherShow===================================
	public static final byte WEATHER_TYPE_CLEAR = 1; 
	public static final byte WEATHER_TYPE_CLOUDY = 3;
	public static final byte WEATHER_TYPE_DRIZZLE = 4;
	public static final byte WEATHER_TYPE_RAIN = 5;
	public static final byte WEATHER_TYPE_HEAVYRAIN = 6;
	public static final byte WEATHER_TYPE_THUNDERRAIN = 7;
	public static final byte WEATHER_TYPE_LIGHTSNOW = 8;
	public static final byte WEATHER_TYPE_SNOW = 9;
	public static final byte WEATHER_TYPE_HEAVYSNOW = 10;
	public static final byte WEATHER_TYPE_SNOWRAIN = 11;
	public static final byte WEATHER_TYPE_FLOG = 12;
	public static final byte WEATHER_TYPE_HAIL = 13;
	public static final byte WEATHER_TYPE_HAILRAIN = 14;
	public static final byte WEATHER_TYPE_SAND = 15;
	public static final byte WEATHER_TYPE_STORM = 16;
	public static final byte WEATHER_TYPE_WIND = 17;
	public static final byte WEATHER_TYPE_GALE = 18;
	public static final byte WEATHER_TYPE_HEAVYGALE = 19;
	public static final byte WEATHER_TYPE_TORNADO = 20;
	public static final byte WEATHER_TYPE_THONDERSTORM = 21;
	public static final byte WEATHER_TYPE_HEAVYTHONDERSTORM = 22;

	public static float CALORIEQUOTE = 0.78f;// kcal per step

	/**
	 * Multiply by these factors to convert metric to imperial and divide to go back: 70 kg ×
	 * 2.2046225 ≈ 154.3 lb, 5 km × 0.6213712 ≈ 3.107 mi. They are non-final floats, so code may
	 * reassign them.
	 */
	public static float KG2LB = 2.2046225f;
	public static float M2FEET = 3.2808f;
	public static float M2INCH = 39.37008f;
	public static float KM2MILE = 0.6213712f;
	/**
	 * CM2INCH is M2INCH divided by 100, since a metre is 100 cm: 39.37008 / 100 = 0.3937008.
	 */
	public static float CM2INCH = 0.3937008f;
}
