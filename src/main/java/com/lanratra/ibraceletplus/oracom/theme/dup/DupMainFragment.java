/*
 * Runs the main screen of the wristband companion app. Four bottom radio tabs switch among a live
 * panel, today's goal list, a calendar history view and a period chart. Values come from two
 * places: goals and running figures stored as strings through IBraceletplusSQLiteHelper, and
 * broadcasts that the receiver registered in init routes to the update methods. refreshData
 * dispatches on eCurType, so every handler sets the tab, period, activity-type or date fields
 * first and refreshes after. onCreateView must call init before initData and before wiring the
 * listeners, because init assigns curDate, the helper, the tab containers and the list data that
 * those steps read.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.snowdream.android.app.downloader.DownloadTask;
import com.github.snowdream.android.app.updater.AbstractUpdateListener;
import com.github.snowdream.android.app.updater.UpdateFormat;
import com.github.snowdream.android.app.updater.UpdateInfo;
import com.github.snowdream.android.app.updater.UpdateManager;
import com.github.snowdream.android.app.updater.UpdateOptions;
import com.github.snowdream.android.app.updater.UpdatePeriod;
import com.lanratra.ibraceletplus.oracom.BleFragmentActivity;
import com.lanratra.ibraceletplus.oracom.BluetoothLeService;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.oracom.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.oracom.utils.SleepItem;
import com.lanratra.ibraceletplus.oracom.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.oracom.widget.ChartEntity;
import com.lanratra.ibraceletplus.oracom.widget.DeviceInfo;
import com.lanratra.ibraceletplus.oracom.widget.DrawCG;
import com.lanratra.ibraceletplus.oracom.widget.RunningTargetProgressBar;
import com.lanratra.ibraceletplus.oracom.widget.SportAttr;
import com.squareup.timessquare.CalendarPickerView;
import com.wt.calendarcard.CalendarCard;
import com.wt.calendarcard.CardGridItem;
import com.wt.calendarcard.OnCellItemClick;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements OnCheckedChangeListener so that the four radio buttons registered in initRadios all
 * report to onCheckedChanged, which switches eCurType and the visible container.
 */
public class DupMainFragment extends Fragment implements
		CompoundButton.OnCheckedChangeListener{
	private String TAG = "DupMainFragment";
	private LinearLayout llRunning;
	
	/**
	 * Goal-row type codes written into each GoalInfo by refreshGoalData. refreshGoalData adds rows
	 * in this same order, activity first and sleep last.
	 */
	public static final int E_GOAL_ACTIVITY = 0;
	public static final int E_GOAL_STEP = 1;
	public static final int E_GOAL_DISTANCE = 2;
	public static final int E_GOAL_CALORIES = 3;
	public static final int E_GOAL_SLEEP = 4;
	
	/**
	 * Selected tab, read by refreshData to choose what to rebuild. It starts on the main panel,
	 * matching the container that is visible when the layout is first shown.
	 */
	private int eCurType = E_DATA_MAIN;
	/**
	 * Tab codes assigned by onCheckedChanged. Each maps to exactly one of sv_main, lv_goal,
	 * ll_history and ll_chart being visible.
	 */
	private static final int E_DATA_MAIN = 0; 
	private static final int E_DATA_GOAL = 1; 
	private static final int E_DATA_HISTORY = 2; 
	private static final int E_DATA_CHART = 3; 
	private ScrollView sv_main;
	private LinearLayout ll_history;
	private LinearLayout ll_chart;
	
	/**
	 * Backing list shared by both adapters. listAdapter (goal tab) and listHistoryGoalAdapter
	 * (history detail) read the same list, so whichever refreshGoalData call ran last decides what
	 * both lists show.
	 */
	private List<GoalInfo> GoalInfoList;
    ListView lv_goal;
    private ListView lv_goal_history;
	private DupMainActivity mainActivity;
	
	LayoutInflater mInflater;
	/**
	 * Display size in pixels, filled in init. chartHeight is derived from screenHeight and passed
	 * to every chart as its row height.
	 */
	private int screenWidth;
	private int screenHeight;
	private int chartHeight;
	
	private TextView tv_history_date;
	
	/**
	 * Selected chart date as a full yyyy-MM-dd string, even in month or year mode;
	 * updateMainActionUI cuts it down for the label. Because it is static, all instances share it,
	 * and init resets it to today whenever a view is created.
	 */
	private static String curDate;
	/**
	 * Today's date in the three formats, set when the view is created; chart_day is set back to
	 * today again whenever the chart tab is selected.
	 */
	private String chart_day;
	private String chart_month;
	private String chart_year;
	
	/**
	 * Chart selection state. chart_activity picks daily versus sleep controls, periodType picks
	 * day/month/year buckets and activityType picks the metric that refreshChartData hands to the
	 * chart entity.
	 */
	private int chart_activity = CommonAttributes.E_CHART_ACTIVITY_DAILY;
	private int periodType = CommonAttributes.E_CHART_PERIOD_DAY;
	private int activityType = CommonAttributes.E_CHART_ACTIVIT_ACTIVITY;
	
	private LinearLayout layout_chart;
	private LinearLayout rl_chart;
	private View fragView;
	/**
	 * Holds 33 drawable ids: weather_0 to weather_31 at indexes 0 to 31, then weather_nothing at
	 * index 32.
	 */
	private int[] weather_icon_set = new int[]{
    		R.drawable.weather_0,
    		R.drawable.weather_1,
    		R.drawable.weather_2,
    		R.drawable.weather_3,
    		R.drawable.weather_4,
    		R.drawable.weather_5,
    		R.drawable.weather_6,
    		R.drawable.weather_7,
    		R.drawable.weather_8,
    		R.drawable.weather_9,
    		R.drawable.weather_10,
    		R.drawable.weather_11,
    		R.drawable.weather_12,
    		R.drawable.weather_13,
    		R.drawable.weather_14,
    		R.drawable.weather_15,
    		R.drawable.weather_16,
    		R.drawable.weather_17,
    		R.drawable.weather_18,
    		R.drawable.weather_19,
    		R.drawable.weather_20,
    		R.drawable.weather_21,
    		R.drawable.weather_22,
    		R.drawable.weather_23,
    		R.drawable.weather_24,
    		R.drawable.weather_25,
    		R.drawable.weather_26,
    		R.drawable.weather_27,
    		R.drawable.weather_28,
    		R.drawable.weather_29,
    		R.drawable.weather_30,
    		R.drawable.weather_31,
    		R.drawable.weather_nothing
    		};
	/**
	 * Same layout as weather_icon_set, using the weather_b drawables, with weather_b_nothing at
	 * index 32.
	 */
	private int[] weather_b_icon_set = new int[]{
    		R.drawable.weather_b_0,
    		R.drawable.weather_b_1,
    		R.drawable.weather_b_2,
    		R.drawable.weather_b_3,
    		R.drawable.weather_b_4,
    		R.drawable.weather_b_5,
    		R.drawable.weather_b_6,
    		R.drawable.weather_b_7,
    		R.drawable.weather_b_8,
    		R.drawable.weather_b_9,
    		R.drawable.weather_b_10,
    		R.drawable.weather_b_11,
    		R.drawable.weather_b_12,
    		R.drawable.weather_b_13,
    		R.drawable.weather_b_14,
    		R.drawable.weather_b_15,
    		R.drawable.weather_b_16,
    		R.drawable.weather_b_17,
    		R.drawable.weather_b_18,
    		R.drawable.weather_b_19,
    		R.drawable.weather_b_20,
    		R.drawable.weather_b_21,
    		R.drawable.weather_b_22,
    		R.drawable.weather_b_23,
    		R.drawable.weather_b_24,
    		R.drawable.weather_b_25,
    		R.drawable.weather_b_26,
    		R.drawable.weather_b_27,
    		R.drawable.weather_b_28,
    		R.drawable.weather_b_29,
    		R.drawable.weather_b_30,
    		R.drawable.weather_b_31,
    		R.drawable.weather_b_nothing
    		};
	private Handler mHandler;
	private String PREFERENCES_NAME = "userinfo";
	private LinearLayout layoutTitleBar;
	private LinearLayout llMenu;

	private LinearLayout llBack;

	/**
	 * Ring view on the main panel. initData, OnNotifyRunningData and the three metric tab clicks
	 * all feed its setProgress.
	 */
	private DupSportTasksView mSportTasksView;

	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	/**
	 * Sleep ring shown in place of the sport ring after SwitchSleeping; initData fills it with the
	 * night's sleep timeline.
	 */
	private DupSleepTasksView mSleepTasksView;

	/**
	 * Set to 1 by SwitchRunning and to 2 by SwitchSleeping.
	 */
	private int curViewFlag = 1;

	private TextView tvRunningStepTitle;

	private TextView tvRunningStepData;

	private TextView tvRunningDistanceTitle;

	private TextView tvRunningDistanceData;

	private TextView tvRunningCalorieTitle;

	private TextView tvRunningCalorieData;
	/**
	 * Metric currently shown in the sport ring. The three metric tabs set it, and initData and
	 * OnNotifyRunningData read it, so later data updates keep showing the metric the user picked.
	 */
	protected Integer curSportFlag = SportAttr.SPORT_FLAG_STEP;

	private TextView tvConnectState;

	private ImageView ivConnectState;

	private ImageView ivBattery;

	private DrawCG mBatteryDrawCG;
	/**
	 * Static paint and bitmap exposed by the static getters below. init replaces the paint each
	 * time a view is created, setting it to the battery-full colour, anti-aliased fill.
	 */
	private static Paint mRingBmpPaint;
	private static Bitmap ring_base_bmp;

	private double dCurBatteryProgress;

	private int mStepGoal;

	private LinearLayout ll_history_calendar;

	private CalendarPickerView calendar_view;

	private LinearLayout ll_history_calendar_detail;

	private LinearLayout ll_history_day;

	private LinearLayout ll_history_month;

	private LinearLayout ll_history_year;

	/**
	 * Calendar used by the history tab. initData creates it lazily as now, a calendar cell click
	 * replaces it with the clicked cell's date, and the detail page arrows move it a day with
	 * add(). refreshData and initData pass it to reloadHistoryActivityData.
	 */
	private Calendar dateDisplay;

	/**
	 * yyyy-MM-dd text of the date shown on the history detail page. It is reformatted from
	 * dateDisplay after every move so that the two stay in step.
	 */
	protected String historyDetailSelDate;
	
	private CalendarCard historyCalendarCard;

	private TextView tvRssi;

	private ImageView ivSignal;

	private Thread authThread;

	/**
	 * Adapter for the goal tab, created in init. backToHistory and the goal branch of refreshData
	 * pass it to refreshGoalData.
	 */
	private listGoalViewAdapter listAdapter = null;

	/**
	 * Adapter for the history detail list, created in onCreateView after init. It reads the same
	 * GoalInfoList as listAdapter.
	 */
	private listGoalViewAdapter listHistoryGoalAdapter = null;
	
	/**
	 * Returns the paint built by the most recent init call; it is null until a view has been
	 * created.
	 */
	public static Paint getRingBmpPaint() {
        return mRingBmpPaint;
    }
    public static Bitmap getRingBmp() {
        return ring_base_bmp;
    }
    /**
     * Chart paging arrows. updateMainActionUI hides the next arrow when the label already shows
     * the current day, month or year.
     */
    private ImageView ivHistoryPrePage;
    private ImageView ivHistoryNextPage;
	
    /**
     * Returns null without inflating when the fragment has no activity. The cast means the host
     * must be a DupMainActivity. Everything below wires listeners that share the selection fields
     * and finish by calling refreshData or updateMainActionUI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	mainActivity = (DupMainActivity)getActivity();
    	if(mainActivity == null){
			return null;
		}

        // Inflated with attachToRoot false, so the framework adds the returned view to container
        // itself.
        fragView = inflater.inflate(
                R.layout.fragment_main_dummy_dup, container, false);
        
        initRadios(fragView);
        mHandler = new Handler(); 
        // Order matters here. init sets curDate, the fragment's database helper, GoalInfoList, the
        // tab containers and registers the receiver, and initData further down depends on all of
        // them.
        init();
        
        // Both ring views get click listeners with empty bodies. Setting a click listener also
        // makes a view clickable.
        mSportTasksView = (DupSportTasksView) fragView.findViewById(R.id.sport_tasks_view);
        mSportTasksView.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			
    		}
    	});
        mSleepTasksView = (DupSleepTasksView) fragView.findViewById(R.id.sleep_tasks_view);
        mSleepTasksView.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			
    		}
    	});
        
        final LinearLayout llRunningStep = (LinearLayout) fragView.findViewById(R.id.llRunningStep);
        final LinearLayout llRunningDistance = (LinearLayout) fragView.findViewById(R.id.llRunningDistance);
        final LinearLayout llRunningCalorie = (LinearLayout) fragView.findViewById(R.id.llRunningCalorie);
        // These six TextViews must be assigned before initData runs just below, because initData
        // writes the remaining-amount texts and the distance unit into them.
        tvRunningStepTitle = (TextView) fragView.findViewById(R.id.tv_running_step_title);
        tvRunningStepData = (TextView) fragView.findViewById(R.id.tv_running_step_data);
        tvRunningDistanceTitle = (TextView) fragView.findViewById(R.id.tv_running_distance_title);
        tvRunningDistanceData = (TextView) fragView.findViewById(R.id.tv_running_distance_data);
        tvRunningCalorieTitle = (TextView) fragView.findViewById(R.id.tv_running_calorie_title);
        tvRunningCalorieData = (TextView) fragView.findViewById(R.id.tv_running_calorie_data);
        
        initData();
        
        // Step metric tab. It highlights the step tab, switches the other two to their normal
        // look, stores the step flag in curSportFlag and redraws the ring from stored values. For
        // example, a goal of 10000 with 2500 stored steps gives setProgress(25, "2500", ...).
        llRunningStep.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		// Fetches the activity again at click time; if the fragment has been detached by
        		// then, the click does nothing.
        		DupMainActivity mainActivity = (DupMainActivity)getActivity();
        		if(null != mainActivity){
        			Resources resources = mainActivity.getResources();
	
	        		llRunningStep.setBackgroundResource(R.drawable.running_flag_bg);
	        		llRunningDistance.setBackgroundResource(R.drawable.running_flag_bg_none);
	        		llRunningCalorie.setBackgroundResource(R.drawable.running_flag_bg_none);
	        		
	        		tvRunningStepTitle.setTextColor(resources.getColor(R.color.gz_running_flag_text_focus_color));
	        		tvRunningStepData.setTextColor(resources.getColor(R.color.gz_running_flag_text_focus_color));
	        		tvRunningDistanceTitle.setTextColor(resources.getColor(R.color.gz_running_flag_text_color));
	        		tvRunningDistanceData.setTextColor(resources.getColor(R.color.gz_running_flag_text_color));
	        		tvRunningCalorieTitle.setTextColor(resources.getColor(R.color.gz_running_flag_text_color));
	        		tvRunningCalorieData.setTextColor(resources.getColor(R.color.gz_running_flag_text_color));
	        		
	        		View view = DupMainFragment.this.fragView;
	        		curSportFlag = SportAttr.SPORT_FLAG_STEP;
                    
        			// Goals are stored as strings and parsed with Integer.valueOf, with the
        			// CommonAttributes defaults used when a key is absent. Goals come from the
        			// static BleFragmentActivity helper, while today's steps come from this
        			// fragment's own helper.
        			int goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper ,"goal_step", String.valueOf(CommonAttributes.goal_step_default)));
                    int goalDistance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(CommonAttributes.goal_distance_default)));
                    int goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(CommonAttributes.goal_calorie_default)));
                    int nTodayStepCount = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
                    // Distance and calorie are derived from the stored step count through the
                    // activity's calcDistance and calcCalorie, not read from separate stored
                    // values.
                    int nTodayDistanceCount = BleFragmentActivity.calcDistance(nTodayStepCount);
                    int nTodayCalorieCount = BleFragmentActivity.calcCalorie(nTodayStepCount);
                    int leftStep = goalStep
                            - nTodayStepCount;
                    int leftDistance = goalDistance
                            - nTodayDistanceCount;
                    int leftCalorie = goalCalorie
                            - nTodayCalorieCount;
                    mSportTasksView.setProgress( (100 * nTodayStepCount) / goalStep,
                            String.valueOf(nTodayStepCount),
                            getString(R.string.step_completed),
                            getString(R.string.step_completed_rate),
                            String.valueOf(goalStep));
        		}
        	}
        });
        // Distance metric tab. Same highlighting pattern as the step tab, but the ring shows the
        // distance converted to the user's unit together with the unit label and the distance
        // goal.
        llRunningDistance.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		DupMainActivity mainActivity = (DupMainActivity)getActivity();
        		if(null != mainActivity){
        			Resources resources = mainActivity.getResources();
        			
	        		llRunningStep.setBackgroundResource(R.drawable.running_flag_bg_none);
	        		llRunningDistance.setBackgroundResource(R.drawable.running_flag_bg);
	        		llRunningCalorie.setBackgroundResource(R.drawable.running_flag_bg_none);
	        		
	        		tvRunningStepTitle.setTextColor(resources.getColor(R.color.gz_running_flag_text_color));
	        		tvRunningStepData.setTextColor(resources.getColor(R.color.gz_running_flag_text_color));
	        		tvRunningDistanceTitle.setTextColor(resources.getColor(R.color.gz_running_flag_text_focus_color));
	        		tvRunningDistanceData.setTextColor(resources.getColor(R.color.gz_running_flag_text_focus_color));
	        		tvRunningCalorieTitle.setTextColor(resources.getColor(R.color.gz_running_flag_text_color));
	        		tvRunningCalorieData.setTextColor(resources.getColor(R.color.gz_running_flag_text_color));
	        		
	        		View view = DupMainFragment.this.fragView;
	        		curSportFlag = SportAttr.SPORT_FLAG_DISTANCE;
                    
        			int goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper ,"goal_step", String.valueOf(CommonAttributes.goal_step_default)));
                    int goalDistance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(CommonAttributes.goal_distance_default)));
                    int goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(CommonAttributes.goal_calorie_default)));
                    int nTodayStepCount = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
                    int nTodayDistanceCount = BleFragmentActivity.calcDistance(nTodayStepCount);
                    int nTodayCalorieCount = BleFragmentActivity.calcCalorie(nTodayStepCount);
                    int leftStep = goalStep
                            - nTodayStepCount;
                    int leftDistance = goalDistance
                            - nTodayDistanceCount;
                    int leftCalorie = goalCalorie
                    		- nTodayCalorieCount;
                    String todayDistanceString = "";
                    String distanceGoalString = "";
                    String unit = "";
                    // A stored distanceUnit of 0 means kilometres and 1 means miles. Any other
                    // value matches neither case and leaves the unit and both strings empty.
                    switch(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit", String.valueOf(0)))){
                    case 0:
                    	unit = getResources().getString(R.string.distance_unit_km);
                    	// The count is divided by 1000 to match the km label, then rounded half-up
                    	// to two places. doubleValue drops trailing zeros, so 3456 gives "3.46"
                    	// and 2500 gives "2.5", not "2.50".
                    	BigDecimal todayDistance = new BigDecimal(nTodayDistanceCount / 1000.0);
                    	todayDistanceString = String.valueOf(todayDistance.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
                    	BigDecimal goalDistanceDec = new BigDecimal(goalDistance / 1000.0);
                    	distanceGoalString = String.valueOf(goalDistanceDec.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
                    	break;
                    case 1:
                    	unit = getResources().getString(R.string.distance_unit_mile);
                    	// For miles the count is multiplied by KM2MILE before the same division by
                    	// 1000 and two-place rounding.
                    	BigDecimal todayDistanceMile = new BigDecimal((nTodayDistanceCount * CommonAttributes.KM2MILE) / 1000.0);
                    	todayDistanceString = String.valueOf(todayDistanceMile.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
                    	BigDecimal goalDistanceMile = new BigDecimal((goalDistance * CommonAttributes.KM2MILE) / 1000.0);
                    	distanceGoalString = String.valueOf(goalDistanceMile.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
                    	break;
                    }
                    // The division sits in a try so that a stored distance goal of 0 throws
                    // ArithmeticException into the empty catch and the rate stays 0.
                    int distanceRate = 0;
                    try{
                    	distanceRate = (100 * nTodayDistanceCount) / goalDistance;
                    }catch(Exception ex){
                    	
                    }
                    mSportTasksView.setProgress( distanceRate,
                    		todayDistanceString,
                            unit,
                            getString(R.string.distance_completed_rate),
                            distanceGoalString);
        		}
        	}
        });
        // Calorie metric tab. The ring shows today's calories against the calorie goal, and
        // curSportFlag keeps later updates on the calorie view.
        llRunningCalorie.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		DupMainActivity mainActivity = (DupMainActivity)getActivity();
        		if(null != mainActivity){
        			Resources resources = mainActivity.getResources();
        			
	        		llRunningStep.setBackgroundResource(R.drawable.running_flag_bg_none);
	        		llRunningDistance.setBackgroundResource(R.drawable.running_flag_bg_none);
	        		llRunningCalorie.setBackgroundResource(R.drawable.running_flag_bg);
	        		
	        		tvRunningStepTitle.setTextColor(resources.getColor(R.color.gz_running_flag_text_color));
	        		tvRunningStepData.setTextColor(resources.getColor(R.color.gz_running_flag_text_color));
	        		tvRunningDistanceTitle.setTextColor(resources.getColor(R.color.gz_running_flag_text_color));
	        		tvRunningDistanceData.setTextColor(resources.getColor(R.color.gz_running_flag_text_color));
	        		tvRunningCalorieTitle.setTextColor(resources.getColor(R.color.gz_running_flag_text_focus_color));
	        		tvRunningCalorieData.setTextColor(resources.getColor(R.color.gz_running_flag_text_focus_color));
	        		
	        		View view = DupMainFragment.this.fragView;
	        		curSportFlag = SportAttr.SPORT_FLAG_CALORIE;
                    
        			int goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(CommonAttributes.goal_step_default)));
                    int goalDistance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(CommonAttributes.goal_distance_default)));
                    int goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(CommonAttributes.goal_calorie_default)));
                    int nTodayStepCount = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
                    int nTodayDistanceCount = BleFragmentActivity.calcDistance(nTodayStepCount);
                    int nTodayCalorieCount = BleFragmentActivity.calcCalorie(nTodayStepCount);
                    int leftStep = goalStep
                            - nTodayStepCount;
                    int leftDistance = goalDistance
                            - nTodayDistanceCount;
                    int leftCalorie = goalCalorie
                    		- nTodayCalorieCount;
                    // The cast applies to the product, and the percentage comes from integer
                    // division. For example, 150 of a 300 goal gives 50.
                    mSportTasksView.setProgress( (int) (100 * nTodayCalorieCount) / goalCalorie,
                            String.valueOf(nTodayCalorieCount),
                            getString(R.string.calorie_completed),
                            getString(R.string.calorie_completed_rate),
                            String.valueOf(goalCalorie));
        		}
        	}
        });
        
        
        // Sport and sleep selectors on the main panel. Each swaps the ring, the three metric tabs
        // and the background through SwitchRunning or SwitchSleeping.
        final LinearLayout llSport = (LinearLayout) fragView.findViewById(R.id.llSport);
        final LinearLayout llSleep = (LinearLayout) fragView.findViewById(R.id.llSleep);
        llSport.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		SwitchRunning(v);
        	}
        });
        llSleep.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		SwitchSleeping(v);
        	}
        });
        
        // Command panels for the chart tab. The daily and sleep buttons below show exactly one of
        // them.
        final LinearLayout llDailyCmdPanel = (LinearLayout) fragView.findViewById(R.id.llDailyCmdPanel);
        final LinearLayout llSleepCmdPanel = (LinearLayout) fragView.findViewById(R.id.llSleepCmdPanel);
        
        final LinearLayout ll_history_daily = (LinearLayout) fragView.findViewById(R.id.ll_history_daily);
        final LinearLayout ll_history_sleep = (LinearLayout) fragView.findViewById(R.id.ll_history_sleep);
        // Daily chart mode. It resets the chart to the day period with the activity metric,
        // highlights the left half of the switch and rebuilds. updateMainActionUI calls
        // changePeriodType, and that calls refreshData again.
        ll_history_daily.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		chart_activity = CommonAttributes.E_CHART_ACTIVITY_DAILY;
        		periodType = CommonAttributes.E_CHART_PERIOD_DAY;
        		activityType = CommonAttributes.E_CHART_ACTIVIT_ACTIVITY;
        		ll_history_daily.setBackgroundResource(R.drawable.dup_sharp_radius_half_left_10_selected);
        		ll_history_sleep.setBackgroundResource(R.drawable.dup_sharp_radius_half_right_10_normal);
        		refreshData();
        		updateMainActionUI(chart_activity, periodType, DupMainFragment.curDate);
        		llDailyCmdPanel.setVisibility(View.VISIBLE);
        		llSleepCmdPanel.setVisibility(View.GONE);
        	}
        });
        // Sleep chart mode starts on the month period with the total-sleep metric.
        // updateMainActionUI hides the day button in this mode, so sleep is only charted by month
        // or year.
        ll_history_sleep.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		chart_activity = CommonAttributes.E_CHART_ACTIVITY_SLEEP;
        		periodType = CommonAttributes.E_CHART_PERIOD_MONTH;
        		activityType = CommonAttributes.E_CHART_SLEEP_TOTAL;
        		ll_history_daily.setBackgroundResource(R.drawable.dup_sharp_radius_half_left_10_normal);
        		ll_history_sleep.setBackgroundResource(R.drawable.dup_sharp_radius_half_right_10_selected);
        		refreshData();
        		updateMainActionUI(chart_activity, periodType, DupMainFragment.curDate);
        		llDailyCmdPanel.setVisibility(View.GONE);
        		llSleepCmdPanel.setVisibility(View.VISIBLE);
        	}
        });
        
        
        // Today's date in day, month and year form. Only chart_day is shown right away, as the
        // initial chart label.
        SimpleDateFormat sdf_day = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf_month = new SimpleDateFormat("yyyy-MM");
        SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy");
        Date dd = new Date();
        chart_day = sdf_day.format(dd);
        chart_month = sdf_month.format(dd);
        chart_year = sdf_year.format(dd);
        
        tv_history_date = (TextView) fragView.findViewById(R.id.tv_history_date);
        tv_history_date.setText(chart_day);
        
        // Puts the period back to day to match the day label set just above, whatever earlier code
        // left in the field.
        periodType = CommonAttributes.E_CHART_PERIOD_DAY;
        
        ivHistoryPrePage = (ImageView) fragView.findViewById(R.id.ivHistoryPrePage);
        ivHistoryNextPage = (ImageView) fragView.findViewById(R.id.ivHistoryNextPage);
        // Previous-page arrow. It parses curDate and moves it back one unit of the current period,
        // then rebuilds and relabels. Calendar.add clamps the day, so stepping back a month from
        // the 31st lands on the last day of the shorter month.
        ivHistoryPrePage.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		try {
	        		switch(periodType){
	        		case CommonAttributes.E_CHART_PERIOD_DAY:{
	        			Date d = new SimpleDateFormat("yyyy-MM-dd").parse(DupMainFragment.curDate);// 定义起始日期  
	        			Calendar rightNow = Calendar.getInstance();  
	        			rightNow.setTime(d); 
	        			rightNow.add(Calendar.DATE, -1);
	        			DupMainFragment.curDate = new SimpleDateFormat("yyyy-MM-dd").format(rightNow.getTime());
	        			break;
	        		}
	        		case CommonAttributes.E_CHART_PERIOD_MONTH:{
	        			Date d = new SimpleDateFormat("yyyy-MM-dd").parse(DupMainFragment.curDate);// 定义起始日期  
	        			Calendar rightNow = Calendar.getInstance();  
	        			rightNow.setTime(d); 
	        			rightNow.add(Calendar.MONTH, -1);
	        			DupMainFragment.curDate = new SimpleDateFormat("yyyy-MM-dd").format(rightNow.getTime());
	        			break;
	        		}
	        		case CommonAttributes.E_CHART_PERIOD_YEAR:{
	        			Date d = new SimpleDateFormat("yyyy-MM-dd").parse(DupMainFragment.curDate);// 定义起始日期  
	        			Calendar rightNow = Calendar.getInstance();  
	        			rightNow.setTime(d); 
	        			rightNow.add(Calendar.YEAR, -1);
	        			DupMainFragment.curDate = new SimpleDateFormat("yyyy-MM-dd").format(rightNow.getTime());
	        			break;
	        		}
	        		}
	        		refreshData();
	        		updateMainActionUI(chart_activity, periodType, DupMainFragment.curDate);
        		} catch (ParseException e) {
        			e.printStackTrace();
        		}
        	}
        });
        // Next-page arrow. In day mode it always advances one day, since updateMainActionUI hides
        // this arrow when the date is today. In month and year mode a step that would pass the
        // current moment is clamped to today's date.
        ivHistoryNextPage.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		try {
        			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        			Date today = new Date(); 
        			// calToday holds the current time including time of day, while the parsed
        			// curDate starts at midnight. For example, if curDate is the 20th of last
        			// month and today is the 10th, one month ahead is the 20th of this month,
        			// which is after now, so today's date is stored instead.
        			Calendar calToday = Calendar.getInstance();  
        			calToday.setTime(today);
	        		switch(periodType){
	        		case CommonAttributes.E_CHART_PERIOD_DAY:{
	        			Date d = new SimpleDateFormat("yyyy-MM-dd").parse(DupMainFragment.curDate);// 定义起始日期  
	        			Calendar rightNow = Calendar.getInstance();  
	        			rightNow.setTime(d); 
	        			rightNow.add(Calendar.DATE, 1);
	        			DupMainFragment.curDate = new SimpleDateFormat("yyyy-MM-dd").format(rightNow.getTime());
	        			break;
	        		}
	        		case CommonAttributes.E_CHART_PERIOD_MONTH:{
	        			Date d = new SimpleDateFormat("yyyy-MM-dd").parse(DupMainFragment.curDate);// 定义起始日期  
	        			Calendar rightNow = Calendar.getInstance();  
	        			rightNow.setTime(d); 
	        			rightNow.add(Calendar.MONTH, 1);
	        			if(calToday.getTimeInMillis() < rightNow.getTimeInMillis()){
	        				DupMainFragment.curDate = new SimpleDateFormat("yyyy-MM-dd").format(calToday.getTime());
	        			}else{
	        				DupMainFragment.curDate = new SimpleDateFormat("yyyy-MM-dd").format(rightNow.getTime());
	        			}
	        			break;
	        		}
	        		case CommonAttributes.E_CHART_PERIOD_YEAR:{
	        			Date d = new SimpleDateFormat("yyyy-MM-dd").parse(DupMainFragment.curDate);// 定义起始日期  
	        			Calendar rightNow = Calendar.getInstance();  
	        			rightNow.setTime(d); 
	        			rightNow.add(Calendar.YEAR, 1);
	        			if(calToday.getTimeInMillis() < rightNow.getTimeInMillis()){
	        				DupMainFragment.curDate = new SimpleDateFormat("yyyy-MM-dd").format(calToday.getTime());
	        			}else{
	        				DupMainFragment.curDate = new SimpleDateFormat("yyyy-MM-dd").format(rightNow.getTime());
	        			}
	        			break;
	        		}
	        		}
	        		refreshData();
	        		updateMainActionUI(chart_activity, periodType, DupMainFragment.curDate);
        		} catch (ParseException e) {
        			e.printStackTrace();
        		}
        	}
        });
        
        
        // Day, month and year period buttons. Each stores periodType, lets changePeriodType
        // highlight and refresh, and then relabels through updateMainActionUI.
        ll_history_day = (LinearLayout) fragView.findViewById(R.id.ll_history_day);
        ll_history_month = (LinearLayout) fragView.findViewById(R.id.ll_history_month);
        ll_history_year = (LinearLayout) fragView.findViewById(R.id.ll_history_year);
        ll_history_day.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		periodType = CommonAttributes.E_CHART_PERIOD_DAY;
        		changePeriodType(periodType);
        		updateMainActionUI(chart_activity, periodType, DupMainFragment.curDate);
        	}
        });
        ll_history_month.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		periodType = CommonAttributes.E_CHART_PERIOD_MONTH;
        		changePeriodType(periodType);
        		updateMainActionUI(chart_activity, periodType, DupMainFragment.curDate);
        	}
        });
        ll_history_year.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		periodType = CommonAttributes.E_CHART_PERIOD_YEAR;
        		changePeriodType(periodType);
        		updateMainActionUI(chart_activity, periodType, DupMainFragment.curDate);
        	}
        });
        
        // Metric buttons for the daily chart. They only change activityType and the highlight;
        // refreshData rebuilds the chart only while the chart tab is current.
        final LinearLayout ll_history_activity = (LinearLayout) fragView.findViewById(R.id.ll_history_activity);
        final LinearLayout ll_history_step = (LinearLayout) fragView.findViewById(R.id.ll_history_step);
        final LinearLayout ll_history_calorie = (LinearLayout) fragView.findViewById(R.id.ll_history_calorie);
        final LinearLayout ll_history_distance = (LinearLayout) fragView.findViewById(R.id.ll_history_distance);
        ll_history_activity.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		activityType = CommonAttributes.E_CHART_ACTIVIT_ACTIVITY;
        		ll_history_activity.setBackgroundResource(R.drawable.dup_sharp_radius_10_selected);
        		ll_history_step.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_calorie.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_distance.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		refreshData();
        	}
        });
        ll_history_step.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		activityType = CommonAttributes.E_CHART_ACTIVIT_STEPS;
        		ll_history_activity.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_step.setBackgroundResource(R.drawable.dup_sharp_radius_10_selected);
        		ll_history_calorie.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_distance.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		refreshData();
        	}
        });
        ll_history_calorie.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		activityType = CommonAttributes.E_CHART_ACTIVIT_CALORIES;
        		ll_history_activity.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_step.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_calorie.setBackgroundResource(R.drawable.dup_sharp_radius_10_selected);
        		ll_history_distance.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		refreshData();
        	}
        });
        ll_history_distance.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		activityType = CommonAttributes.E_CHART_ACTIVIT_DISTANCE;
        		ll_history_activity.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_step.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_calorie.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_distance.setBackgroundResource(R.drawable.dup_sharp_radius_10_selected);
        		refreshData();
        	}
        });
        
        // Metric buttons for the sleep chart, following the same pattern with the E_CHART_SLEEP_*
        // types.
        final LinearLayout ll_history_sleep_total = (LinearLayout) fragView.findViewById(R.id.ll_history_sleep_total);
        final LinearLayout ll_history_sleep_light = (LinearLayout) fragView.findViewById(R.id.ll_history_sleep_light);
        final LinearLayout ll_history_sleep_deep = (LinearLayout) fragView.findViewById(R.id.ll_history_sleep_deep);
        final LinearLayout ll_history_sleep_awake = (LinearLayout) fragView.findViewById(R.id.ll_history_sleep_awake);
        ll_history_sleep_total.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		activityType = CommonAttributes.E_CHART_SLEEP_TOTAL;
        		ll_history_sleep_total.setBackgroundResource(R.drawable.dup_sharp_radius_10_selected);
        		ll_history_sleep_light.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_sleep_deep.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_sleep_awake.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		refreshData();
        	}
        });
        ll_history_sleep_light.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		activityType = CommonAttributes.E_CHART_SLEEP_LIGHT;
        		ll_history_sleep_total.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_sleep_light.setBackgroundResource(R.drawable.dup_sharp_radius_10_selected);
        		ll_history_sleep_deep.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_sleep_awake.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		refreshData();
        	}
        });
        ll_history_sleep_deep.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		activityType = CommonAttributes.E_CHART_SLEEP_DEEP;
        		ll_history_sleep_total.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_sleep_light.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_sleep_deep.setBackgroundResource(R.drawable.dup_sharp_radius_10_selected);
        		ll_history_sleep_awake.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		refreshData();
        	}
        });
        ll_history_sleep_awake.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		activityType = CommonAttributes.E_CHART_SLEEP_AWAKE;
        		ll_history_sleep_total.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_sleep_light.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_sleep_deep.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
        		ll_history_sleep_awake.setBackgroundResource(R.drawable.dup_sharp_radius_10_selected);
        		refreshData();
        	}
        });
        
        // Applies the persisted BLE state, defaulting to disconnected, before the status views are
        // looked up. At this point tvConnectState is still null, so onNotifyBleState only updates
        // the main radio icon. A stored connected state also starts the device authentication
        // thread.
        int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(CommonAttributes.ble_disconnected)));
        onNotifyBleState(state);
        
        ivBattery = (ImageView) fragView.findViewById(R.id.ivBattery);
        tvConnectState = (TextView) fragView.findViewById(R.id.tvConnectState);
        // Battery renderer; onNotifyBatteryData puts its drawRect output into ivBattery.
        mBatteryDrawCG = new DrawCG(fragView.getContext(), 58, 40);
        
        
        ll_history_calendar = (LinearLayout) fragView.findViewById(R.id.ll_history_calendar);
        ll_history_calendar_detail = (LinearLayout) fragView.findViewById(R.id.ll_history_calendar_detail);
        
        // History calendar card. notifyChanges makes it draw its cells before any history data is
        // reloaded.
        historyCalendarCard = (CalendarCard) fragView.findViewById(R.id.historyCalendarCard);
        historyCalendarCard.notifyChanges();
        // Cell click opens the detail page for that day. It stores the cell's Calendar in
        // dateDisplay, shows the formatted date as the title, swaps the calendar for the detail
        // list, fills the list for that date and shows the back button.
        historyCalendarCard.setOnCellItemClick(new OnCellItemClick(){  
            @Override  
            public void onCellClick(View v, CardGridItem item){  
                dateDisplay = item.getDate();  
                historyDetailSelDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())  
                .format(item.getDate().getTime()); 
                TextView historyDetailTitle = (TextView) fragView.findViewById(R.id.historyDetailTitle);
                historyDetailTitle.setText(historyDetailSelDate);
                
                ll_history_calendar_detail.setVisibility(View.VISIBLE);
                ll_history_calendar.setVisibility(View.GONE);
                refreshGoalData(listHistoryGoalAdapter, historyDetailSelDate);
                showBackAction(true);
            }  
        });
        LinearLayout llHistoryDetailPrePage = (LinearLayout) fragView.findViewById(R.id.llHistoryDetailPrePage);
        // Previous day on the detail page. The date is moved on dateDisplay and
        // historyDetailSelDate is reformatted from it, so the title and the list follow
        // dateDisplay.
        llHistoryDetailPrePage.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
                ParsePosition pos = new ParsePosition(0);  
                Date strtodate = formatter.parse(historyDetailSelDate, pos); 
                dateDisplay.add(Calendar.DATE, -1);
                Date historyDetailSelDateObj = dateDisplay.getTime();
                historyDetailSelDate = formatter.format(historyDetailSelDateObj);
                TextView historyDetailTitle = (TextView) fragView.findViewById(R.id.historyDetailTitle);
                historyDetailTitle.setText(historyDetailSelDate);
                refreshGoalData(listHistoryGoalAdapter, historyDetailSelDate);
        	}
        });
        LinearLayout llHistoryDetailNextPage = (LinearLayout) fragView.findViewById(R.id.llHistoryDetailNextPage);
        // Next day on the detail page, the mirror of the previous-day handler, moving dateDisplay
        // forward one day. It has no upper bound, so future dates can be shown.
        llHistoryDetailNextPage.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
                ParsePosition pos = new ParsePosition(0);  
                Date strtodate = formatter.parse(historyDetailSelDate, pos);
                dateDisplay.add(Calendar.DATE, 1);
                Date historyDetailSelDateObj = dateDisplay.getTime();
                historyDetailSelDate = formatter.format(historyDetailSelDateObj);
                TextView historyDetailTitle = (TextView) fragView.findViewById(R.id.historyDetailTitle);
                historyDetailTitle.setText(historyDetailSelDate);
                refreshGoalData(listHistoryGoalAdapter, historyDetailSelDate);
        	}
        });
        
        // The detail list's adapter reads the shared GoalInfoList, so its rows are whatever
        // refreshGoalData last built.
        lv_goal_history = (ListView) fragView.findViewById(R.id.lv_goal_history);  
        listHistoryGoalAdapter = new listGoalViewAdapter(mainActivity);
        lv_goal_history.setAdapter(listHistoryGoalAdapter);
        listHistoryGoalAdapter.notifyDataSetChanged();
        
        llMenu = (LinearLayout) fragView.findViewById(R.id.llMenu);
        // Opens the activity's popup menu at the left edge, just below the status bar. y is the
        // status bar height plus 50 dp converted to pixels, so with a 72 px bar on a density-3
        // screen y is 72 + 150 = 222.
        llMenu.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		// 获取状态栏高度 
        		Rect frame = new Rect(); 
        		Window win = mainActivity.getWindow();
        		win.getDecorView().getWindowVisibleDisplayFrame(frame); 
        		int statusBarHeight = frame.top; 
        		// 获取标题栏的高度 
        		int contentTop = win.findViewById(Window.ID_ANDROID_CONTENT).getTop(); 
        		// statusBarHeight是系统状态栏的高度 
        		int titleBarHeight = contentTop - statusBarHeight; 

        		int x = 0;
        		int y = statusBarHeight + DeviceInfo.DipToPixels(llMenu.getContext(), 50);
        		mainActivity.showPopupWindow(x, y);
        	}
        });
        llBack = (LinearLayout) fragView.findViewById(R.id.llBack);
        // The back button does not act directly. It sends HISTORY_GOAL_BACK, which this fragment's
        // own receiver turns into backToHistory.
        llBack.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		// 发送广播
    			Intent intentBack = new Intent("com.lanratra.ibraceletplus.oracom.HISTORY_GOAL_BACK");
    			
   				mainActivity.sendBroadcast(intentBack);
        	}
        });
        
        final LinearLayout llUpdatePane = (LinearLayout) fragView.findViewById(R.id.llUpdatePane);
        // Tapping the update pane runs the same update check as checkVersion, but without a
        // listener.
        llUpdatePane.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		UpdateManager manager = new UpdateManager(mainActivity);  
        		String updateUrl = getResources().getString(R.string.auto_update_xml);
        		
        		UpdateOptions options = new UpdateOptions.Builder(mainActivity)  
        		.checkUrl(updateUrl)
        		.updateFormat(UpdateFormat.XML)  
        		.updatePeriod(new UpdatePeriod(0))
        		.checkPackageName(true)  
        		.build();  
        		
        		manager.check(mainActivity,options);
        	}
        });
        
        // Checks for a newer version on each view creation; the listener reveals llUpdatePane when
        // an update is reported.
        checkVersion();
		
		// 启动蓝牙查询电量服务
		Intent gattServiceIntent = new Intent(mainActivity, BluetoothLeService.class);
		// Asks BluetoothLeService to read the battery by passing a cmd extra in a bundle.
		Bundle bundle = new Bundle();  
		bundle.putString("cmd","readBattery");//往Bundle中put数据  
		gattServiceIntent.putExtras(bundle);//把bundle封装到Intent中
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.startService(gattServiceIntent);   // 启动蓝牙查询电量服务
		
		// 启动蓝牙查询Rssi
		Bundle rssiBundle = new Bundle();  
		// The same Intent is reused. putExtras merges into the existing extras, so this second
		// start carries cmd replaced with startRssiMode plus enable=true, and each startService
		// call delivers its own start command.
		rssiBundle.putString("cmd","startRssiMode");//往Bundle中put数据  
		rssiBundle.putBoolean("enable", true);
		gattServiceIntent.putExtras(rssiBundle);//把bundle封装到Intent中
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.startService(gattServiceIntent);

		// 初始化显示电池电量
		initBatteryData();

        return fragView;
    }
    
    /**
     * Runs the update check against the XML URL from resources, with package-name checking on.
     * Only onShowUpdateUI acts: it makes the update pane visible. It does nothing if the fragment
     * has no activity.
     */
    private void checkVersion() {
		DupMainActivity mainActivity = (DupMainActivity)getActivity();
		if(null == mainActivity){
			return;
		}
		
		UpdateManager manager = new UpdateManager(mainActivity);  
		String updateUrl = getResources().getString(R.string.auto_update_xml);
		
		UpdateOptions options = new UpdateOptions.Builder(mainActivity)  
		.checkUrl(updateUrl)
		.updateFormat(UpdateFormat.XML)  
		.updatePeriod(new UpdatePeriod(0))
		.checkPackageName(true)  
		.build();  
		
		// 检测是否有新版本
		manager.check(mainActivity,options,new AbstractUpdateListener(){
	        @Override
	        public void onStart() {  
	            super.onStart();  
	        }
			@Override  
			public void onShowUpdateUI(UpdateInfo updateInfo) {  
				// Looked up from fragView at callback time; the pane stays hidden unless this
				// callback runs.
				LinearLayout llUpdatePane = (LinearLayout) fragView.findViewById(R.id.llUpdatePane);
				llUpdatePane.setVisibility(View.VISIBLE);
			}
			@Override  
			public void onShowUpdateProgressUI(UpdateInfo updateInfo,  
			        DownloadTask task, int percent) {  
			} 
			@Override  
			public void onShowNoUpdateUI() {
			}
			@Override  
			public void ExitApp() {  
				
			}
			@Override
	        public void onFinish() {  
	            super.onFinish();  
	        }
		});
	}
	/**
	 * INVISIBLE rather than GONE keeps the back button's space in the title bar, so the layout
	 * does not shift when it appears.
	 */
	public void showBackAction(boolean value) {
		if(value){
			llBack.setVisibility(View.VISIBLE);
		}else{
			llBack.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Registers this fragment for all four tab buttons; each one's check changes arrive in
	 * onCheckedChanged.
	 */
	private void initRadios(View v) {
		((RadioButton) v.findViewById(R.id.radio_main)).setOnCheckedChangeListener(this);  
		((RadioButton) v.findViewById(R.id.radio_goal)).setOnCheckedChangeListener(this);
		((RadioButton) v.findViewById(R.id.radio_history)).setOnCheckedChangeListener(this);
		((RadioButton) v.findViewById(R.id.radio_chart)).setOnCheckedChangeListener(this);
	}
	/**
	 * Called for both the button being unchecked and the one being checked. backToHistory runs on
	 * every call, so the history tab always reopens on the calendar and today's goal list is
	 * rebuilt. Only the newly checked button passes the isChecked test, sets eCurType, shows its
	 * container and then triggers refreshData for that tab.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		backToHistory();
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_main:
				eCurType = E_DATA_MAIN;
				sv_main.setVisibility(View.VISIBLE);
				lv_goal.setVisibility(View.GONE);
				ll_history.setVisibility(View.GONE);
				ll_chart.setVisibility(View.GONE);
				// Returning to the main tab reconnects only when the connect mode is "once", turns
				// silence mode off and requests a battery reading. All other tabs turn silence
				// mode on.
				if(CommonAttributes.ble_connect_mode == CommonAttributes.ble_connect_mode_once){
					mainActivity.reconnect();
				}
				mainActivity.changeSilenceMode(false);
				// 发送蓝牙电量查询命令
				mainActivity.readBattery();
				break;
			case R.id.radio_goal:
				eCurType = E_DATA_GOAL;
				sv_main.setVisibility(View.GONE);
				lv_goal.setVisibility(View.VISIBLE);
				ll_history.setVisibility(View.GONE);
				ll_chart.setVisibility(View.GONE);
				mainActivity.changeSilenceMode(true);
				break;
			case R.id.radio_history:
				eCurType = E_DATA_HISTORY;
				sv_main.setVisibility(View.GONE);
				lv_goal.setVisibility(View.GONE);
				ll_history.setVisibility(View.VISIBLE);
				ll_chart.setVisibility(View.GONE);
				mainActivity.changeSilenceMode(true);
				break;
			case R.id.radio_chart:
				eCurType = E_DATA_CHART;
				sv_main.setVisibility(View.GONE);
				lv_goal.setVisibility(View.GONE);
				ll_history.setVisibility(View.GONE);
				ll_chart.setVisibility(View.VISIBLE);
				
				// chart_day is set back to today's date whenever the chart tab is selected.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date dd = new Date();
				chart_day = sdf.format(dd);
				mainActivity.changeSilenceMode(true);
				break;
				
			default:
				break;
			}
			refreshData();
		}
	}

	/**
	 * Synchronized because both UI handlers and the broadcast receiver call it. It rebuilds only
	 * the current tab: the live panel, today's goal rows, the history calendar for dateDisplay, or
	 * the chart for curDate with the current period and metric.
	 */
	public synchronized void refreshData() {
		switch(eCurType){
		case E_DATA_MAIN:
			initData();
			break;
		case E_DATA_GOAL:
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
	        Date dd = new Date();
	        String day = formatter.format(dd);
			refreshGoalData(listAdapter, day);
			break;
		case E_DATA_HISTORY:
			// Reloads the history data for dateDisplay and redraws the calendar card with it.
			DupMainActivity.reloadHistoryActivityData(dateDisplay);
			historyCalendarCard.notifyChanges();
			break;
		case E_DATA_CHART:
			refreshChartData(periodType, activityType, curDate);

			break;
		}
	}
	/**
	 * Opens the fragment's own helper with the app database name and version. It is separate from
	 * the static BleFragmentActivity.iBraceletplusHelper that the goal lookups use.
	 */
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(mainActivity, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
	}
	/**
	 * Rebuilds the five goal rows for a yyyy-MM-dd day. Steps come from the day's sport history,
	 * or from the live stored count when the day is today; distance and calorie are derived from
	 * steps. Each rate is an integer percentage of its goal, and the activity rate is the average
	 * of the step, distance and calorie rates. Sleep sums the hourly sleep rows from the day to
	 * the next day. The list is cleared first, because both adapters share it.
	 */
	private void refreshGoalData(listGoalViewAdapter listAdapter, String day) {
		GoalInfoList.clear();
		BleFragmentActivity mainBleActivity = (BleFragmentActivity)getActivity();
		if(mainBleActivity != null){
			// History lookup for the day; its step count is used for past days and replaced just
			// below when the day is today.
			SportHistoryItem item = IBraceletplusSQLiteHelper.getSportHistoryByDate(iBraceletplusHelper, day, 1);
			
			int goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper ,"goal_step", String.valueOf(CommonAttributes.goal_step_default)));
	        int goalDistance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(CommonAttributes.goal_distance_default)));
	        int goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(CommonAttributes.goal_calorie_default)));
	        
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date dd = new Date();
			String today = sdf.format(dd);
	        int nTodayStep = item.getStep();
	        // For today the live stored step count wins over the history row, so the goal tab
	        // matches the main panel.
	        if(today.equalsIgnoreCase(day)){
	        	nTodayStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
	        }
	        int nTodayDistance = BleFragmentActivity.calcDistance(nTodayStep);
	        int nTodayCalorie = BleFragmentActivity.calcCalorie(nTodayStep);
	        // Integer percentages, which can exceed 100. For example, 12000 steps against a 10000
	        // goal gives 120.
	        int stepRate = (nTodayStep * 100) / goalStep;
	        int distanceRate = 0;
	        try{
	        	distanceRate = (nTodayDistance * 100) / goalDistance;
	        }catch(Exception ex){}
	        String todayDistanceString = "";
	        String distanceGoalString = "";
	        // Unlike the main panel, these strings carry the unit label appended directly, for
	        // example "2.5" plus the km label.
	        switch(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit", String.valueOf(0)))){
	        case 0:
	        	String unit = getResources().getString(R.string.distance_unit_km);
	        	BigDecimal todayKm = new BigDecimal(nTodayDistance / 1000.0);
	        	todayDistanceString = String.valueOf(todayKm.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()) + unit;
	        	BigDecimal goalKm = new BigDecimal(goalDistance / 1000.0);
	        	distanceGoalString = String.valueOf(goalKm.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()) + unit;
	        	break;
	        case 1:
	        	unit = getResources().getString(R.string.distance_unit_mile);
	        	todayKm = new BigDecimal((nTodayDistance * CommonAttributes.KM2MILE) / 1000.0);
	        	todayDistanceString = String.valueOf(todayKm.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()) + unit;
	        	goalKm = new BigDecimal((goalDistance * CommonAttributes.KM2MILE) / 1000.0);
	        	distanceGoalString = String.valueOf(goalKm.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()) + unit;
	        	break;
	        }
	        int calorieRate = (int) (nTodayCalorie * 100) / goalCalorie;
	        

	        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
	        ParsePosition pos = new ParsePosition(0);  
	        Date strtodate = formatter.parse(day, pos);  
			// The end date is the day plus 24 hours, so the sleep query covers the selected day up
			// to the next day.
			Date newDate2 = new Date(strtodate.getTime() + (1000L * 60 * 60 * 24));
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String end_date = simpleDateFormat.format(newDate2);
            
     	   	HashMap<String, SleepHistoryItem> hmapSleepHistory = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_hour", 1, day, end_date).getAlHistoryItem();
     	    SleepHistoryItem calcItem = new SleepHistoryItem(0, 0, 0);
     	    Iterator<Map.Entry<String, SleepHistoryItem>> iterSleepHistoryItem = hmapSleepHistory.entrySet().iterator();
            while (iterSleepHistoryItem.hasNext()) {
                Map.Entry<String, SleepHistoryItem> entry = iterSleepHistoryItem.next();
                SleepHistoryItem val = entry.getValue();
                calcItem.add(val);
            }
      	   	// Sleep phases are in seconds; the hours and minutes shown below come from dividing by
      	   	// 3600 and then 60.
      	   	int todaySleep = calcItem.getmAwake() + calcItem.getmLight() + calcItem.getmDeep();
      	   	int sleepGoal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_sleep", String.valueOf(CommonAttributes.goal_sleep_default)));
      	   	// The sleep goal is in hours and is converted to seconds. For example, 27000 s against
      	   	// an 8 h goal is 27000*100/28800 = 93.
      	   	int sleepRate = (todaySleep * 100) / (sleepGoal * 3600);
	        
	        // Plain average of three integer rates. For example, 25, 30 and 60 give 115/3 = 38
	        // after integer division.
	        int activityRate = (stepRate + distanceRate + calorieRate) / 3;
	        
	        // Rows are added in E_GOAL order: activity, steps, distance, calories, sleep. getView
	        // reads them back by position.
	        GoalInfo info = new GoalInfo();
			info.setType(E_GOAL_ACTIVITY);
			info.setLogoId(R.drawable.running);
			info.setTitle(mainBleActivity.getResources().getString(R.string.daily_activity));
			info.setTitleData(String.valueOf(activityRate) + "%");
			info.setSubTitle("");
			info.setCompleted(activityRate);
			info.setBarColor(R.color.dup_goal_activity_bar_color);
			info.setBarBgColor(R.color.dup_goal_activity_bar_bg_color);
			GoalInfoList.add(info);
			info = new GoalInfo();
			info.setType(E_GOAL_STEP);
			info.setLogoId(R.drawable.step);
			info.setTitle(mainBleActivity.getResources().getString(R.string.daily_step));
			info.setTitleData(String.valueOf(nTodayStep));
			info.setSubTitle(String.format(getResources().getString(R.string.dup_step_goal_message), String.valueOf(stepRate) + "%", goalStep));
			info.setCompleted(stepRate);
			info.setBarColor(R.color.dup_goal_steps_bar_color);
			info.setBarBgColor(R.color.dup_goal_steps_bar_bg_color);
			GoalInfoList.add(info);
			info = new GoalInfo();
			info.setType(E_GOAL_DISTANCE);
			info.setLogoId(R.drawable.distance);
			info.setTitle(mainBleActivity.getResources().getString(R.string.daily_distance));
			info.setTitleData(todayDistanceString);
			info.setSubTitle(String.format(getResources().getString(R.string.dup_distance_goal_message), String.valueOf(distanceRate) + "%", distanceGoalString));
			info.setCompleted(distanceRate);
			info.setBarColor(R.color.dup_goal_distance_bar_color);
			info.setBarBgColor(R.color.dup_goal_distance_bar_bg_color);
			GoalInfoList.add(info);
			info = new GoalInfo();
			info.setType(E_GOAL_CALORIES);
			info.setLogoId(R.drawable.calorie);
			info.setTitle(mainBleActivity.getResources().getString(R.string.daily_calorie));
			info.setTitleData(String.valueOf(nTodayCalorie));
			info.setSubTitle(String.format(getResources().getString(R.string.dup_calorie_goal_message), String.valueOf(calorieRate) + "%", goalCalorie));
			info.setCompleted(calorieRate);
			info.setBarColor(R.color.dup_goal_calories_bar_color);
			info.setBarBgColor(R.color.dup_goal_calories_bar_bg_color);
			GoalInfoList.add(info);
			info = new GoalInfo();
			info.setType(E_GOAL_SLEEP);
			info.setLogoId(R.drawable.sleeping);
			info.setTitle(mainBleActivity.getResources().getString(R.string.daily_sleep));
			// Shows whole hours and leftover minutes. For example, 27000 s gives 7 and 30.
			info.setTitleData(String.format(getResources().getString(R.string.dup_sleep_today_message), todaySleep/3600, todaySleep%3600/60));
			info.setSubTitle(String.format(getResources().getString(R.string.dup_sleep_goal_message), String.valueOf(sleepRate) + "%", sleepGoal));
			info.setCompleted(sleepRate);
			info.setBarColor(R.color.dup_goal_sleep_bar_color);
			info.setBarBgColor(R.color.dup_goal_sleep_bar_bg_color);
			GoalInfoList.add(info);
			
			// With a null adapter the list is still rebuilt, but no list view is told to redraw.
			if(listAdapter != null){
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Sets curDate to today, opens the fragment's helper, creates GoalInfoList and, while an
	 * activity is attached, looks up the tab containers, builds the goal adapter and registers the
	 * receiver. chartHeight is 65% of the screen height divided by density. For example, 1920 px
	 * at density 3 gives 1248/3 = 416.
	 */
	private void init() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date dd = new Date();
		curDate = sdf.format(dd);
		
		initDb();
		
		GoalInfoList = new ArrayList<GoalInfo>();
		BleFragmentActivity mainBleActivity = (BleFragmentActivity)getActivity();
		if(mainBleActivity != null){
			DisplayMetrics mDisplayMetrics = new DisplayMetrics(); 
			mainBleActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics); 
			screenWidth = mDisplayMetrics.widthPixels;
			screenHeight = mDisplayMetrics.heightPixels;
			Log.i("Main","Width = " + screenWidth);
			Log.i("Main","Height = " + screenHeight);
			
			float scale = mainBleActivity.getResources().getDisplayMetrics().density;
			chartHeight = (int) ((screenHeight * 0.65) / scale);
			
			// These lookups need fragView, which is why init runs only after the layout is
			// inflated in onCreateView.
			sv_main = (ScrollView) fragView.findViewById(R.id.sv_main);
			lv_goal = (ListView) fragView.findViewById(R.id.lv_goal);  
			listAdapter = new listGoalViewAdapter(mainBleActivity);
			lv_goal.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			
			ll_history = (LinearLayout) fragView.findViewById(R.id.ll_history);
			ll_chart = (LinearLayout) fragView.findViewById(R.id.ll_chart);
			rl_chart = (LinearLayout) fragView.findViewById(R.id.rl_chart);
			
	        // The static ring paint is replaced on every init, so the static getter returns the
	        // paint from the newest view.
	        mRingBmpPaint = new Paint();
	        mRingBmpPaint.setColor(getResources().getColor(R.color.battery_full_color));
	        mRingBmpPaint.setAntiAlias(true); // 设置画笔为抗锯齿
	        mRingBmpPaint.setStyle(Paint.Style.FILL);
			
			ivSignal = (ImageView) fragView.findViewById(R.id.ivSignal);
			tvRssi = (TextView) fragView.findViewById(R.id.tvRssi);
			
			// Listens for running data, battery, BLE state, settings updates, sync completion, the
			// history back request, RSSI and device authentication results. The registration is on
			// the activity and is undone in onDetach.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.lanratra.ibraceletplus.oracom.RUNNINGDATA_BROADCAST");
			intentFilter.addAction("com.lanratra.ibraceletplus.oracom.BATTERYDATA_BROADCAST");
			intentFilter.addAction("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST");
			intentFilter.addAction("com.lanratra.ibraceletplus.oracom.SETTINGUPDATE_BROADCAST");
			intentFilter.addAction("com.lanratra.ibraceletplus.oracom.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
			intentFilter.addAction("com.lanratra.ibraceletplus.oracom.HISTORY_GOAL_BACK");
			intentFilter.addAction("com.lanratra.ibraceletplus.oracom.RSSIDATA_BROADCAST");
			intentFilter.addAction("com.lanratra.smartband.ACTION_NOTIFY_AUTH_DEVICE");
			mainBleActivity.registerReceiver(receiver, intentFilter);
		}
	}
	
	@Override
	public void onDetach() {
		// Unregisters the receiver that init registered, provided an activity is still returned.
		super.onDetach();
		BleFragmentActivity mainBleActivity = (BleFragmentActivity)getActivity();
		if(mainBleActivity != null){
			mainBleActivity.unregisterReceiver(receiver);
		}

	}
	/**
	 * An error code of 200 hides the authentication warning text, and any other code shows it. The
	 * receiver defaults a missing error_code to 200, which hides it.
	 */
	protected void onNotifyAuthDevice(int error_code) {
		TextView tvAuth = (TextView) fragView.findViewById(R.id.tv_auth);
		switch(error_code){
		case 200:
			if(tvAuth != null){
				tvAuth.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			if(tvAuth != null){
				tvAuth.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	/**
	 * Maps RSSI in dBm to one of five signal icons and shows the raw number. Above -50 gives four
	 * bars, above -65 three, above -80 two and above -95 one; -95 or lower gives none. For
	 * example, -70 shows two bars.
	 */
	private void onNotifyBleRssi(int rssi) {
		BleFragmentActivity mainBleActivity = (BleFragmentActivity)getActivity();
		if(mainBleActivity != null){
			int signalImg = R.drawable.icon_signal0;
			if(rssi > -50){
				signalImg = R.drawable.icon_signal4;
			}else if(rssi > -65){
				signalImg = R.drawable.icon_signal3;
			}else if(rssi > -80){
				signalImg = R.drawable.icon_signal2;
			}else if(rssi > -95){
				signalImg = R.drawable.icon_signal1;
			}else{
				signalImg = R.drawable.icon_signal0;
			}
	        if(ivSignal != null){
	        	ivSignal.setImageResource(signalImg);
	        }
	        if(tvRssi != null){
		        tvRssi.setText(String.valueOf(rssi));
	        }
		}
	}
	/**
	 * Dispatches each action to its handler. Missing integer extras default to 0, except
	 * error_code, which defaults to 200.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.lanratra.ibraceletplus.oracom.RUNNINGDATA_BROADCAST")){
				// 接收数据
				int stepCount = intent.getIntExtra("stepCount", 0);
				int distanceCount = intent.getIntExtra("distanceCount", 0);
				int calorieCount = intent.getIntExtra("calorieCount", 0);
				
				OnNotifyRunningData(stepCount, distanceCount, calorieCount);
			}else if(action.equals("com.lanratra.ibraceletplus.oracom.BATTERYDATA_BROADCAST")){
				int data = intent.getIntExtra("battery", 0);
				onNotifyBatteryData(data);
			}else if(action.equals("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST")){
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			}else if(action.equals("com.lanratra.ibraceletplus.oracom.SETTINGUPDATE_BROADCAST")){
				// 配置更新，需要刷新
				refreshData();
			}else if(action.equals("com.lanratra.ibraceletplus.oracom.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH")){
				// After a sync, the main panel is rebuilt, the current tab is refreshed and the
				// calendar card is redrawn. When the main tab is current, refreshData runs
				// initData a second time.
				initData();
				refreshData();
				historyCalendarCard.notifyChanges();
			}else if(action.equals("com.lanratra.ibraceletplus.oracom.HISTORY_GOAL_BACK")){
				backToHistory();
			}else if(action.equals("com.lanratra.ibraceletplus.oracom.RSSIDATA_BROADCAST")){
				int rssi = intent.getIntExtra("rssi", 0);
				onNotifyBleRssi(rssi);
			}else if(action.equals("com.lanratra.smartband.ACTION_NOTIFY_AUTH_DEVICE")){
				int error_code = intent.getIntExtra("error_code", 200);
				onNotifyAuthDevice(error_code);
			}
		}
	};
	
	/**
	 * Updates the main panel's remaining amounts and the ring. The figures are recomputed from the
	 * stored temp_running_data_step value and the stored goals. It returns early without an
	 * activity.
	 */
	public void OnNotifyRunningData(int step, int distance, int calorie) {
		// Every exception inside is swallowed, so a stored value that fails to parse or a missing
		// view leaves the panel unchanged.
		try {
			BleFragmentActivity mainBleActivity = (BleFragmentActivity)getActivity();
			if(mainBleActivity == null){
				return;
			}
			int goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper ,"goal_step", String.valueOf(CommonAttributes.goal_step_default)));
            int goalDistance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(CommonAttributes.goal_distance_default)));
            int goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(CommonAttributes.goal_calorie_default)));
            int nTodayStepCount = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
            int nTodayDistanceCount = BleFragmentActivity.calcDistance(nTodayStepCount);
            int nTodayCalorieCount = BleFragmentActivity.calcCalorie(nTodayStepCount);
            int leftStep = goalStep
                    - nTodayStepCount;
            int leftDistance = goalDistance
                    - nTodayDistanceCount;
            int leftCalorie = goalCalorie
                    - nTodayCalorieCount;
            String todayLeftDistanceString = "";
            String todayDistanceString = "";
            String distanceGoalString = "";
            String unit = "";
            switch(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit", String.valueOf(0)))){
            case 0:
            	unit = getResources().getString(R.string.distance_unit_km);
            	BigDecimal todayDistance = new BigDecimal(nTodayDistanceCount / 1000.0);
            	todayDistanceString = String.valueOf(todayDistance.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
            	BigDecimal todayLeftDistance = new BigDecimal(leftDistance / 1000.0);
            	todayLeftDistanceString = String.valueOf(todayLeftDistance.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
            	BigDecimal goalDistanceDec = new BigDecimal(goalDistance / 1000.0);
            	distanceGoalString = String.valueOf(goalDistanceDec.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
            	break;
            case 1:
            	unit = getResources().getString(R.string.distance_unit_mile);
            	todayDistance = new BigDecimal((nTodayDistanceCount * CommonAttributes.KM2MILE) / 1000.0);
            	todayDistanceString = String.valueOf(todayDistance.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
            	todayLeftDistance = new BigDecimal((leftDistance * CommonAttributes.KM2MILE) / 1000.0);
            	todayLeftDistanceString = String.valueOf(todayLeftDistance.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
            	goalDistanceDec = new BigDecimal((goalDistance * CommonAttributes.KM2MILE) / 1000.0);
            	distanceGoalString = String.valueOf(goalDistanceDec.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
            	break;
            }
            
            // The remaining amounts go negative once a goal is passed. For example, a 10000 goal
            // with 12000 steps shows -2000.
            TextView tvRunningStepData = (TextView) fragView.findViewById(R.id.tv_running_step_data);
            TextView tvRunningDistanceData = (TextView) fragView.findViewById(R.id.tv_running_distance_data);
            TextView tvRunningCalorieData = (TextView) fragView.findViewById(R.id.tv_running_calorie_data);
            tvRunningStepData.setText(String.valueOf(leftStep));
            tvRunningDistanceData.setText(todayLeftDistanceString);
            tvRunningCalorieData.setText(String.valueOf(leftCalorie));
            // The ring shows whichever metric curSportFlag holds, using the same formulas as the
            // three metric tab handlers.
            if(curSportFlag == SportAttr.SPORT_FLAG_STEP){
                mSportTasksView.setProgress( (100 * nTodayStepCount) / goalStep,
                        String.valueOf(nTodayStepCount),
                        getString(R.string.step_completed),
                        getString(R.string.step_completed_rate),
                        String.valueOf(goalStep));
            }else if(curSportFlag == SportAttr.SPORT_FLAG_DISTANCE){
            	int distanceRate = 0;
                try{
                	distanceRate = (100 * nTodayDistanceCount) / goalDistance;
                }catch(Exception ex){
                	
                }
                mSportTasksView.setProgress( distanceRate,
                		todayDistanceString,
                        unit,
                        getString(R.string.distance_completed_rate),
                        distanceGoalString);
            }else if(curSportFlag == SportAttr.SPORT_FLAG_CALORIE){
                mSportTasksView.setProgress( (100 * nTodayCalorieCount) / goalCalorie,
                        String.valueOf(nTodayCalorieCount),
                        getString(R.string.calorie_completed),
                        getString(R.string.calorie_completed_rate),
                        String.valueOf(goalCalorie));
            }
            
		} catch (Exception e) {
		}
	}
	/**
	 * Hides the back button, swaps the history detail page back to the calendar and rebuilds the
	 * goal rows for today through the goal tab's adapter. onCheckedChanged calls it on every tab
	 * change, and the receiver calls it for HISTORY_GOAL_BACK.
	 */
	protected void backToHistory() {
		DupMainActivity mainActivity = (DupMainActivity)getActivity();
		if(mainActivity == null){
			return;
		}
		
		showBackAction(false); 
        ll_history_calendar_detail.setVisibility(View.GONE);
        ll_history_calendar.setVisibility(View.VISIBLE);
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date dd = new Date();
		String day = sdf.format(dd);
		refreshGoalData(listAdapter, day);
	}
	
	/**
	 * Reads the last stored battery percentage, defaulting to "0", and draws it.
	 */
	public void initBatteryData() {
		int data = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "temp_battery_value", "0"));
		onNotifyBatteryData(data);
	}
	
	/**
	 * Converts the percentage to a fraction for the renderer. For example, 75 becomes 0.75.
	 */
	public void onNotifyBatteryData(int data){
		double dbData = data / (double)100;
		if(ivBattery != null){
			ivBattery.setImageBitmap(mBatteryDrawCG.drawRect(dbData));
		}
	}
	
	/**
	 * Needs the mainActivity field set by onCreateView. The status text is set only once
	 * tvConnectState exists, while the main tab icon is always updated. Connecting and
	 * disconnected have their own icons; the connected, completed, failed and send-failed states
	 * share the connected icon. Other states change nothing.
	 */
	public void onNotifyBleState(int state) {
		Resources res = mainActivity.getResources();
		switch(state){
		case CommonAttributes.ble_disconnected:
			if(tvConnectState != null)
				tvConnectState.setText(res.getString(R.string.state_disconnected));
			((RadioButton) fragView.findViewById(R.id.radio_main)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_highlight, 0, 0);
			break;
		case CommonAttributes.ble_connecting:
			if(tvConnectState != null)
				tvConnectState.setText(res.getString(R.string.state_connecting));
			((RadioButton) fragView.findViewById(R.id.radio_main)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_highlight_connecting, 0, 0);
			break;
		case CommonAttributes.ble_connected:
			if(tvConnectState != null)
				tvConnectState.setText(res.getString(R.string.state_connected));
			
			// 开始认证
			mainActivity.startAuthDeviceThread();
			((RadioButton) fragView.findViewById(R.id.radio_main)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_highlight_connected, 0, 0);
			break;
		case CommonAttributes.ble_connected_completed:
			if(tvConnectState != null)
				tvConnectState.setText(res.getString(R.string.state_connected_completed));
			((RadioButton) fragView.findViewById(R.id.radio_main)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_highlight_connected, 0, 0);
			break;
		case CommonAttributes.ble_connected_failed:
			if(tvConnectState != null)
				tvConnectState.setText(res.getString(R.string.state_connected_failed));
			((RadioButton) fragView.findViewById(R.id.radio_main)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_highlight_connected, 0, 0);
			break;
		case CommonAttributes.ble_send_data_failed:
			if(tvConnectState != null)
				tvConnectState.setText(res.getString(R.string.state_send_data_failed));
			((RadioButton) fragView.findViewById(R.id.radio_main)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_highlight_connected, 0, 0);
			break;
		default:
			break;
		}
	}
	/**
	 * Shows the sport half of the main panel: it marks the sport selector, sets the running
	 * background, shows the sport ring and its three metric tabs, and hides the sleep ring and
	 * illustration. It does nothing without an activity.
	 */
	private void SwitchRunning(View v) {
		curViewFlag = 1;
		DupMainActivity mainActivity = (DupMainActivity)getActivity();
		if(null != mainActivity){
			Resources resources = mainActivity.getResources();
		
			View view = fragView;
			LinearLayout layoutPurpose = (LinearLayout) view.findViewById(R.id.layoutPurpose);
			LinearLayout layoutSleepIllustration = (LinearLayout) view.findViewById(R.id.layoutSleepIllustration);
			LinearLayout layoutNavagateBar = (LinearLayout) view.findViewById(R.id.layoutNavagateBar);
			LinearLayout layoutWeather = (LinearLayout) view.findViewById(R.id.layoutWeather);
			sv_main.setBackground(resources.getDrawable(R.drawable.running_sun));
	
			LinearLayout llSport = (LinearLayout) view.findViewById(R.id.llSport);
			LinearLayout llSleep = (LinearLayout) view.findViewById(R.id.llSleep);
			DupSportTasksView mSportTasksView = (DupSportTasksView) view.findViewById(R.id.sport_tasks_view);
			DupSleepTasksView mSleepTasksView = (DupSleepTasksView) view.findViewById(R.id.sleep_tasks_view);
			LinearLayout llRunningStep = (LinearLayout) view.findViewById(R.id.llRunningStep);
	        LinearLayout llRunningDistance = (LinearLayout) view.findViewById(R.id.llRunningDistance);
	        LinearLayout llRunningCalorie = (LinearLayout) view.findViewById(R.id.llRunningCalorie);
			
			llSport.setBackgroundResource(R.drawable.main_type_bg);
			mSportTasksView.setVisibility(View.VISIBLE);
			llRunningStep.setVisibility(View.VISIBLE);
			llRunningDistance.setVisibility(View.VISIBLE);
			llRunningCalorie.setVisibility(View.VISIBLE);
			
			llSleep.setBackgroundResource(R.drawable.main_type_bg_none);
			mSleepTasksView.setVisibility(View.GONE);
			layoutSleepIllustration.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirror of SwitchRunning for sleep: it sets the star background, hides the sport ring and
	 * metric tabs, and shows the sleep ring and illustration.
	 */
	private void SwitchSleeping(View v) {
		curViewFlag = 2;
		DupMainActivity mainActivity = (DupMainActivity)getActivity();
		if(null != mainActivity){
			Resources resources = mainActivity.getResources();
			
			View view = fragView;
			LinearLayout layoutPurpose = (LinearLayout) view.findViewById(R.id.layoutPurpose);
			LinearLayout layoutSleepIllustration = (LinearLayout) view.findViewById(R.id.layoutSleepIllustration);
			LinearLayout layoutNavagateBar = (LinearLayout) view.findViewById(R.id.layoutNavagateBar);
			LinearLayout layoutWeather = (LinearLayout) view.findViewById(R.id.layoutWeather);
			sv_main.setBackground(resources.getDrawable(R.drawable.sleep_stars));
	
			LinearLayout llSport = (LinearLayout) view.findViewById(R.id.llSport);
			LinearLayout llSleep = (LinearLayout) view.findViewById(R.id.llSleep);
			DupSportTasksView mSportTasksView = (DupSportTasksView) view.findViewById(R.id.sport_tasks_view);
			DupSleepTasksView mSleepTasksView = (DupSleepTasksView) view.findViewById(R.id.sleep_tasks_view);
			LinearLayout llRunningStep = (LinearLayout) view.findViewById(R.id.llRunningStep);
	        LinearLayout llRunningDistance = (LinearLayout) view.findViewById(R.id.llRunningDistance);
	        LinearLayout llRunningCalorie = (LinearLayout) view.findViewById(R.id.llRunningCalorie);
			
			llSport.setBackgroundResource(R.drawable.main_type_bg_none);
			mSportTasksView.setVisibility(View.GONE);
			llRunningStep.setVisibility(View.GONE);
			llRunningDistance.setVisibility(View.GONE);
			llRunningCalorie.setVisibility(View.GONE);
			
			llSleep.setBackgroundResource(R.drawable.main_type_bg);
			mSleepTasksView.setVisibility(View.VISIBLE);
			layoutSleepIllustration.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Adapter over the shared GoalInfoList. Both list views use an instance of it, so both show
	 * the same rows. getItem and getItemId return the position itself rather than the GoalInfo.
	 */
	class listGoalViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener{
        private LayoutInflater layoutInflater;

		Context local_context;
        
        public listGoalViewAdapter(Context context){    
        	layoutInflater = (LayoutInflater) context  
                     .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        	local_context = context;
        }

        @Override    
        public int getCount() {    
            // The count is the shared list's size, so it changes for both adapters whenever
            // refreshGoalData rebuilds the list.
            return GoalInfoList.size();    
        }    
    
        @Override    
        public Object getItem(int pos) {
    		return pos;   
        }    

        @Override    
        public long getItemId(int pos) {    
            return pos;    
        }  

		int count = 0;
		float xDown = 0,yDown = 0,xUp = 0,yUp = 0;
		private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
				ViewHolder holder=(ViewHolder)parent.getTag();
			}
			
		};
        
        
        /**
         * Each call inflates a row and fills it from the GoalInfo at that position: icon, title,
         * value text, goal sentence and a progress bar coloured by the row's colour resources.
         */
        @Override    
        public View getView(int pos, View convertView, ViewGroup parent) {    
        	int id = R.layout.goal_listitem_base;
    		GoalInfo info = GoalInfoList.get(pos);
    		int nType = info.getType();
    		
    		View listItem = layoutInflater.inflate(id, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) listItem.findViewById(R.id.iv_type);
            viewHolder.title = (TextView) listItem.findViewById(R.id.tvTitle);
            viewHolder.titleData = (TextView) listItem.findViewById(R.id.tvTitleData);
            viewHolder.goalData = (TextView) listItem.findViewById(R.id.tvGoalData);
            viewHolder.progressBar = (RunningTargetProgressBar) listItem.findViewById(R.id.ivRunningTargetProgress);
			viewHolder.icon.setImageResource(info.getLogoId());
			viewHolder.title.setText(info.getTitle());
			viewHolder.titleData.setText(info.getTitleData());
			viewHolder.goalData.setText(info.getSubTitle());
			// The completion percentage goes straight to the progress bar, so values above 100 are
			// passed through.
			viewHolder.progressBar.setProgress(info.getCompleted());
			viewHolder.progressBar.setBarBgColor(info.getBarBgColor());
			viewHolder.progressBar.setBarColor(info.getBarColor());
			viewHolder.progressBar.invalidate();
			viewHolder.pos = pos;
			listItem.setTag(viewHolder);
			// The icon's tag holds the holder, so its click handler can read the row type.
			viewHolder.icon.setTag(viewHolder);
			viewHolder.type = info.getType();
			viewHolder.icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ViewHolder holder=(ViewHolder)v.getTag();
	    			switch(holder.type){
	    			}
				}
			});

			return listItem;
        }
        
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		/**
		 * Row views plus the position and goal type they were filled from.
		 */
		private class ViewHolder {
			
			ImageView icon;
			TextView title;
			TextView titleData;
			TextView goalData;
			RunningTargetProgressBar progressBar;
			int pos;
			int type;
		}



	}

	/**
	 * Relabels the chart header for the current mode. It first lets changePeriodType re-highlight
	 * and refresh. The label is cut from curDate: dropping 3 characters from yyyy-MM-dd gives
	 * yyyy-MM, and dropping 6 gives yyyy. The next arrow is hidden when the label equals the
	 * current day, month or year.
	 */
	private void updateMainActionUI(int chartType, int periodType, String date) {
		changePeriodType(periodType);
		switch(chartType){
		case CommonAttributes.E_CHART_ACTIVITY_DAILY:
			ll_history_day.setVisibility(View.VISIBLE);
			switch(periodType){
			case CommonAttributes.E_CHART_PERIOD_DAY:{
				tv_history_date.setText(date);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String todayString = sdf.format(new Date());
				if(todayString.equalsIgnoreCase(date)){
					ivHistoryNextPage.setVisibility(View.INVISIBLE);
				}else{
					ivHistoryNextPage.setVisibility(View.VISIBLE);
				}
				break;
			}
			case CommonAttributes.E_CHART_PERIOD_MONTH:{
				tv_history_date.setText(date.substring(0, date.length() - 3));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
				String todayString = sdf.format(new Date());
				if(todayString.equalsIgnoreCase(date.substring(0, date.length() - 3))){
					ivHistoryNextPage.setVisibility(View.INVISIBLE);
				}else{
					ivHistoryNextPage.setVisibility(View.VISIBLE);
				}
				break;
			}
			case CommonAttributes.E_CHART_PERIOD_YEAR:{
				tv_history_date.setText(date.substring(0, date.length() - 6));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
				String todayString = sdf.format(new Date());
				if(todayString.equalsIgnoreCase(date.substring(0, date.length() - 6))){
					ivHistoryNextPage.setVisibility(View.INVISIBLE);
				}else{
					ivHistoryNextPage.setVisibility(View.VISIBLE);
				}
				break;
			}
			}
			break;
		// Sleep mode has no day case, so with the day period the label and arrow stay as they
		// were; the day button is hidden here.
		case CommonAttributes.E_CHART_ACTIVITY_SLEEP:
			ll_history_day.setVisibility(View.GONE);
			switch(periodType){
			case CommonAttributes.E_CHART_PERIOD_MONTH:{
				tv_history_date.setText(date.substring(0, date.length() - 3));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
				String todayString = sdf.format(new Date());
				if(todayString.equalsIgnoreCase(date.substring(0, date.length() - 3))){
					ivHistoryNextPage.setVisibility(View.INVISIBLE);
				}else{
					ivHistoryNextPage.setVisibility(View.VISIBLE);
				}
				break;
			}
			case CommonAttributes.E_CHART_PERIOD_YEAR:{
				tv_history_date.setText(date.substring(0, date.length() - 6));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
				String todayString = sdf.format(new Date());
				if(todayString.equalsIgnoreCase(date.substring(0, date.length() - 6))){
					ivHistoryNextPage.setVisibility(View.INVISIBLE);
				}else{
					ivHistoryNextPage.setVisibility(View.VISIBLE);
				}
				break;
			}
			}
			break;
		}
	}

	/**
	 * Highlights the button for the period and rebuilds the current tab. An unknown period changes
	 * nothing.
	 */
	public void changePeriodType(int nPeriodType) {
		switch(nPeriodType){
		case CommonAttributes.E_CHART_PERIOD_DAY:
    		ll_history_day.setBackgroundResource(R.drawable.dup_sharp_radius_20_selected);
    		ll_history_month.setBackgroundResource(R.drawable.dup_sharp_radius_20_normal);
    		ll_history_year.setBackgroundResource(R.drawable.dup_sharp_radius_20_normal);
            refreshData();
    		break;
    	case CommonAttributes.E_CHART_PERIOD_MONTH:
    		ll_history_day.setBackgroundResource(R.drawable.dup_sharp_radius_20_normal);
    		ll_history_month.setBackgroundResource(R.drawable.dup_sharp_radius_20_selected);
    		ll_history_year.setBackgroundResource(R.drawable.dup_sharp_radius_20_normal);
    		refreshData();
    		break;
    	case CommonAttributes.E_CHART_PERIOD_YEAR:
    		ll_history_day.setBackgroundResource(R.drawable.dup_sharp_radius_20_normal);
    		ll_history_month.setBackgroundResource(R.drawable.dup_sharp_radius_20_normal);
    		ll_history_year.setBackgroundResource(R.drawable.dup_sharp_radius_20_selected);
    		refreshData();
    		break;
		}
	}
	/**
	 * Builds a new chart for the period around curDate and replaces the old one. Each bucket gets
	 * a SportHistoryItem holding the raw values, a percentage of the goal and a percentage of the
	 * busiest bucket, stored under a label key of the form "n,flag". Sleep rows go into mapSleep
	 * under the same keys. If the fragment is detached, it returns before touching the layout.
	 */
	private void refreshChartData(int nPeriodType, int nType, String curDate) {
		layout_chart = (LinearLayout) fragView.findViewById(R.id.lay_chart);
		LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		
		layParam.gravity = Gravity.CENTER_HORIZONTAL;
		
		ChartEntity entity = new ChartEntity();
		List<String> hList = new ArrayList<String>();
		List<String> wList = new ArrayList<String>();
		HashMap<String, SportHistoryItem> map = new HashMap<String, SportHistoryItem>();
		HashMap<String, SleepHistoryItem> mapSleep = new HashMap<String, SleepHistoryItem>();
		entity.chartActivityType = nType;
		entity.startX = 50;
		entity.startY = 10;
		DupMainActivity mainActivity = (DupMainActivity)getActivity();

		if(mainActivity == null){
			return;
		}
		switch(nPeriodType){
		case CommonAttributes.E_CHART_PERIOD_DAY:
			entity.scale = 6;
			
			entity.scale2 = 1;
			
			entity.row_height = chartHeight;
			entity.row_weight = 15;
			entity.padding_weight = 8;
			// The day chart has 25 labels, 0 to 24: one per hour plus a trailing slot.
			hList.add("0");
			hList.add("1");
			hList.add("2");
			hList.add("3");
			hList.add("4");
			hList.add("5");
			hList.add("6");
			hList.add("7");
			hList.add("8");
			hList.add("9");
			hList.add("10");
			hList.add("11");
			hList.add("12");
			hList.add("13");
			hList.add("14");
			hList.add("15");
			hList.add("16");
			hList.add("17");
			hList.add("18");
			hList.add("19");
			hList.add("20");
			hList.add("21");
			hList.add("22");
			hList.add("23");
			hList.add("24");
			entity.hList = hList;

			// Queries the hourly tables from curDate to curDate plus 24 hours.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
			ParsePosition pos = new ParsePosition(0);  
			Date strtodate = formatter.parse(curDate, pos);  
			Date newDate2 = new Date(strtodate.getTime() + (1000L * 60 * 60 * 24));
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String start_date = curDate;
			String end_date = simpleDateFormat.format(newDate2);
            
           	HashMap<String, SportHistoryItem> hmapHistory = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_hour", 1, start_date, end_date).getAlHistoryItem();
            Iterator<Map.Entry<String, SportHistoryItem>> iter = hmapHistory.entrySet().iterator();
            int goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(CommonAttributes.goal_step_default)));
            int goalDistance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(CommonAttributes.goal_distance_default)));
            int goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(CommonAttributes.goal_calorie_default)));
            
            // The maxima start at 1, so the percentage-of-maximum divisions below never divide by
            // zero, and an empty day gives all zero rates.
            int maxStep = 1, maxDistance = 1, maxCalorie = 1;
            // 计算步数/距离/卡路里的最大值
            while (iter.hasNext()) {
            	int step = iter.next().getValue().getStep();
            	if(step > maxStep){
            		maxStep = step;
            	}
        		int distance = BleFragmentActivity.calcDistance(step);
	            int calorie = BleFragmentActivity.calcCalorie(step);
            	if(distance > maxDistance){
            		maxDistance = distance;
            	}
            	if(calorie > maxCalorie){
            		maxCalorie = calorie;
            	}
            }
            // A fresh iterator is needed because the first pass used up the previous one.
            iter = hmapHistory.entrySet().iterator();
            
            // There are 25 slots, one per hour plus the trailing slot 24, which is zeroed after
            // filling.
            int[] arrStep = new int[25];
            int[] arrDistance = new int[25];
            int[] arrCalorie = new int[25];
			int[] arrStepGoalRate = new int[25]; 
			int[] arrDistanceGoalRate = new int[25]; 
			int[] arrCalorieGoalRate = new int[25]; 
			int[] arrStepRate = new int[25]; 
			int[] arrDistanceRate = new int[25]; 
			int[] arrCalorieRate = new int[25]; 
			int index = 0;
            while (iter.hasNext()) {
                Map.Entry entry = iter.next();
                String key = (String) entry.getKey();
                int step = ((SportHistoryItem) entry.getValue()).getStep();
                int distance = DupMainActivity.calcDistance(step);
                int calorie = DupMainActivity.calcCalorie(step);
                // The text after the first space in the key must parse as the hour; that hour is
                // the slot index.
                int nHour = Integer.valueOf((key.split(" ")[1]));
                arrStep[nHour] = step;
                arrDistance[nHour] = distance;
                arrCalorie[nHour] = calorie;
                // Goal rate per hour. For example, 600 steps in an hour against a 10000 goal gives
                // 6.
                arrStepGoalRate[nHour] = (int) (step * 100) / goalStep;
                int distanceRate = 0;
                try{
                	distanceRate = (int) (distance * 100) / goalDistance;
                }catch(Exception ex){}
                arrDistanceGoalRate[nHour] = distanceRate;
                arrCalorieGoalRate[nHour] = (int) (calorie * 100) / goalCalorie;
                // Relative to the busiest hour, so that hour reads 100.
                arrStepRate[nHour] = (int) (step * 100) / maxStep;
                arrDistanceRate[nHour] = (int) (distance * 100) / maxDistance;
                arrCalorieRate[nHour] = (int) (calorie * 100) / maxCalorie;
                index++;
            }
            arrStep[24] = 0;
            arrDistance[24] = 0;
            arrCalorie[24] = 0;
            arrStepGoalRate[24] = 0;
    		arrDistanceGoalRate[24] = 0;
    		arrCalorieGoalRate[24] = 0;
    		arrStepRate[24] = 0;
    		arrDistanceRate[24] = 0;
    		arrCalorieRate[24] = 0;
            
            // Slot i is stored under label i+1, and every fifth label is flagged true: hour 0
            // becomes "1,false" and hour 4 becomes "5,true". Negative values are clamped to 0
            // before the item is built.
            for(int i = 0; i < 25; i ++){
            	String curStr;
            	
            	if((i+1) % 5 == 0){
            		curStr = String.valueOf(i+1) + "," + "true";
            	}else{
            		curStr = String.valueOf(i+1) + "," + "false";
            	}
            	
            	wList.add(curStr);
            	int stepCount = arrStep[i];
            	if(stepCount < 0)
            		stepCount = 0;
            	int distanceCount = arrDistance[i];
            	if(distanceCount < 0)
            		distanceCount = 0;
            	int calorieCount = arrCalorie[i];
            	if(calorieCount < 0)
            		calorieCount = 0;
            	
            	int stepGoalRate = arrStepGoalRate[i];
            	if(stepGoalRate < 0)
            		stepGoalRate = 0;
            	int distanceGoalRate = arrDistanceGoalRate[i];
            	if(distanceGoalRate < 0)
            		distanceGoalRate = 0;
            	int calorieGoalRate = arrCalorieGoalRate[i];
            	if(calorieGoalRate < 0)
            		calorieGoalRate = 0;
            	int stepRate = arrStepRate[i];
            	if(stepRate < 0)
            		stepRate = 0;
            	int distanceRate = arrDistanceRate[i];
            	if(distanceRate < 0)
            		distanceRate = 0;
            	int calorieRate = arrCalorieRate[i];
            	if(calorieRate < 0)
            		calorieRate = 0;

                SportHistoryItem item = new SportHistoryItem(stepCount, distanceCount, calorieCount);
                item.setStepGoalRate(stepGoalRate);
                item.setDistanceGoalRate(distanceGoalRate);
                item.setCalorieGoalRate(calorieGoalRate);
                item.setStepRate(stepRate);
                item.setDistanceRate(distanceRate);
                item.setCalorieRate(calorieRate);
	            map.put(curStr, item);
            }
            
            HashMap<String, SleepHistoryItem> hmapSleepHistory = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_hour", 1, start_date, end_date).getAlHistoryItem();
            Iterator<Map.Entry<String, SleepHistoryItem>> iterSleepHistory = hmapSleepHistory.entrySet().iterator();
            Iterator<Map.Entry<String, SleepHistoryItem>> iterSleepHistoryItem = hmapSleepHistory.entrySet().iterator();
            // Hours with no sleep row keep a null entry, and slot 24 is set to null explicitly.
            // These nulls go into mapSleep as they are.
            SleepHistoryItem[] arrSleepHistory = new SleepHistoryItem[25];
            index = 0;
            while (iterSleepHistoryItem.hasNext()) {
                Map.Entry entry = iterSleepHistoryItem.next();
                String key = (String) entry.getKey();
                SleepHistoryItem val = (SleepHistoryItem) entry.getValue();
                int nHour = Integer.valueOf((key.split(" ")[1]));
                arrSleepHistory[nHour] = val;
                index++;
            }
            arrSleepHistory[24] = null;
            
            for(int i = 0; i < 25; i ++){
            	String curStr;
            	
            	if((i+1) % 5 == 0){
            		curStr = String.valueOf(i+1) + "," + "true";
            	}else{
            		curStr = String.valueOf(i+1) + "," + "false";
            	}
            	
            	SleepHistoryItem sleepItem = arrSleepHistory[i];
            	mapSleep.put(curStr, sleepItem);
            }
        	break;
		// The month chart has 32 labels: days 1 to 31, then 31 again for the trailing slot.
		case CommonAttributes.E_CHART_PERIOD_MONTH:
			entity.scale = 7;
			entity.scale2 = 1;
			
			entity.row_height = chartHeight;
			entity.row_weight = 13;
			entity.padding_weight = 8;
			hList.add("1");
			hList.add("2");
			hList.add("3");
			hList.add("4");
			hList.add("5");
			hList.add("6");
			hList.add("7");
			hList.add("8");
			hList.add("9");
			hList.add("10");
			hList.add("11");
			hList.add("12");
			hList.add("13");
			hList.add("14");
			hList.add("15");
			hList.add("16");
			hList.add("17");
			hList.add("18");
			hList.add("19");
			hList.add("20");
			hList.add("21");
			hList.add("22");
			hList.add("23");
			hList.add("24");
			hList.add("25");
			hList.add("26");
			hList.add("27");
			hList.add("28");
			hList.add("29");
			hList.add("30");
			hList.add("31");
			hList.add("31");
			entity.hList = hList;

			// Parsing curDate with yyyy-MM stops after the month, so the start is the month's
			// yyyy-MM text and the end is the following month in the same format.
			formatter = new SimpleDateFormat("yyyy-MM");  
			pos = new ParsePosition(0);  
			strtodate = formatter.parse(curDate, pos);  
			start_date = formatter.format(strtodate);
			
			Calendar rightNow = Calendar.getInstance();  
			rightNow.setTime(strtodate);                              
			rightNow.add(Calendar.MONTH, 1);    //月份加一月  
			newDate2 = rightNow.getTime();  
			end_date = formatter.format(newDate2);
            
           	hmapHistory = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_day", 1, start_date, end_date).getAlHistoryItem();
            iter = hmapHistory.entrySet().iterator();
            goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(CommonAttributes.goal_step_default)));
            goalDistance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(CommonAttributes.goal_distance_default)));
            goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(CommonAttributes.goal_calorie_default)));
            
            maxStep = 1;
            maxDistance = 1;
            maxCalorie = 1;
            // 计算步数/距离/卡路里的最大值
            while (iter.hasNext()) {
            	int step = iter.next().getValue().getStep();
            	if(step > maxStep){
            		maxStep = step;
            	}
        		int distance = BleFragmentActivity.calcDistance(step);
	            int calorie = BleFragmentActivity.calcCalorie(step);
            	if(distance > maxDistance){
            		maxDistance = distance;
            	}
            	if(calorie > maxCalorie){
            		maxCalorie = calorie;
            	}
            }
            iter = hmapHistory.entrySet().iterator();
            arrStep = new int[32];
            arrDistance = new int[32];
            arrCalorie = new int[32];
			arrStepGoalRate = new int[32]; 
			arrDistanceGoalRate = new int[32]; 
			arrCalorieGoalRate = new int[32]; 
			arrStepRate = new int[32]; 
			arrDistanceRate = new int[32]; 
			arrCalorieRate = new int[32]; 
			index = 0;
            while (iter.hasNext()) {
                Map.Entry entry = iter.next();
                String key = (String) entry.getKey();
                int step = ((SportHistoryItem) entry.getValue()).getStep();
                int distance = DupMainActivity.calcDistance(step);
                int calorie = DupMainActivity.calcCalorie(step);
                
                // The day number after the second dash, minus one, gives a 0-based slot. For
                // example, day 15 goes to slot 14.
                int nHour = Integer.valueOf((key.split("-")[2])) - 1;
                arrStep[nHour] = step;
                arrDistance[nHour] = distance;
                arrCalorie[nHour] = calorie;
                arrStepGoalRate[nHour] = (int) (step * 100) / goalStep;
                int distanceRate = 0;
                try{
                	distanceRate = (int) (distance * 100) / goalDistance;
                }catch(Exception ex){}
                arrDistanceGoalRate[nHour] = distanceRate;
                arrCalorieGoalRate[nHour] = (int) (calorie * 100) / goalCalorie;
                arrStepRate[nHour] = (int) (step * 100) / maxStep;
                arrDistanceRate[nHour] = (int) (distance * 100) / maxDistance;
                arrCalorieRate[nHour] = (int) (calorie * 100) / maxCalorie;
                index++;
            }
            // The trailing slot 31 is zeroed so it carries no data.
            arrStep[31] = 0;
            arrDistance[31] = 0;
            arrCalorie[31] = 0;
            arrStepGoalRate[31] = 0;
    		arrDistanceGoalRate[31] = 0;
    		arrCalorieGoalRate[31] = 0;
    		arrStepRate[31] = 0;
    		arrDistanceRate[31] = 0;
    		arrCalorieRate[31] = 0;
            
            // All 32 sport slots get keys. The sleep loop below stops at 31, so slot 31 has no
            // sleep entry.
            for(int i = 0; i < 32; i ++){
            	String curStr;
            	
            	if((i+1) % 5 == 0){
            		curStr = String.valueOf(i+1) + "," + "true";
            	}else{
            		curStr = String.valueOf(i+1) + "," + "false";
            	}
            	
            	wList.add(curStr);
            	int stepCount = arrStep[i];
            	if(stepCount < 0)
            		stepCount = 0;
            	int distanceCount = arrDistance[i];
            	if(distanceCount < 0)
            		distanceCount = 0;
            	int calorieCount = arrCalorie[i];
            	if(calorieCount < 0)
            		calorieCount = 0;
            	
            	int stepGoalRate = arrStepGoalRate[i];
            	if(stepGoalRate < 0)
            		stepGoalRate = 0;
            	int distanceGoalRate = arrDistanceGoalRate[i];
            	if(distanceGoalRate < 0)
            		distanceGoalRate = 0;
            	int calorieGoalRate = arrCalorieGoalRate[i];
            	if(calorieGoalRate < 0)
            		calorieGoalRate = 0;
            	int stepRate = arrStepRate[i];
            	if(stepRate < 0)
            		stepRate = 0;
            	int distanceRate = arrDistanceRate[i];
            	if(distanceRate < 0)
            		distanceRate = 0;
            	int calorieRate = arrCalorieRate[i];
            	if(calorieRate < 0)
            		calorieRate = 0;

                SportHistoryItem item = new SportHistoryItem(stepCount, distanceCount, calorieCount);
                item.setStepGoalRate(stepGoalRate);
                item.setDistanceGoalRate(distanceGoalRate);
                item.setCalorieGoalRate(calorieGoalRate);
                item.setStepRate(stepRate);
                item.setDistanceRate(distanceRate);
                item.setCalorieRate(calorieRate);
	            map.put(curStr, item);
            }
            
            hmapSleepHistory = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_day", 1, start_date, end_date).getAlHistoryItem();
            iterSleepHistory = hmapSleepHistory.entrySet().iterator();
            // The sleep goal is in hours. Phase durations are in seconds, so each goal rate
            // divides by goal*3600.
            int goalSleep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_sleep", String.valueOf(CommonAttributes.goal_sleep_default)));
            // Per-phase maxima start at 0. The <= 0 checks below set the relative rate to 0
            // instead of dividing when a phase never occurs.
            int totalAwakeMax = 0;
            int totalLightMax = 0;
            int totalDeepMax = 0;
            iterSleepHistoryItem = hmapSleepHistory.entrySet().iterator();
            while (iterSleepHistoryItem.hasNext()) {
                Map.Entry entry = iterSleepHistoryItem.next();
                SleepHistoryItem val = (SleepHistoryItem) entry.getValue();
                if(val.getmAwake() > totalAwakeMax){
                	totalAwakeMax = val.getmAwake();
                }
                if(val.getmLight() > totalLightMax){
                	totalLightMax = val.getmLight();
                }
                if(val.getmDeep() > totalDeepMax){
                	totalDeepMax = val.getmDeep();
                }
            }
            arrSleepHistory = new SleepHistoryItem[32];
            index = 0;
            iterSleepHistoryItem = hmapSleepHistory.entrySet().iterator();
            while (iterSleepHistoryItem.hasNext()) {
                Map.Entry entry = iterSleepHistoryItem.next();
                String key = (String) entry.getKey();
                SleepHistoryItem val = (SleepHistoryItem) entry.getValue();
                int nHour = Integer.valueOf((key.split("-")[2])) - 1;
                // The rates are written onto the items from the query map themselves, and those
                // items go into mapSleep. For example, 14400 s of light sleep with an 8 h goal
                // gives 50.
                val.setmAwakeGoalRate(val.getmAwake() * 100 / (goalSleep * 3600));
                val.setmLightGoalRate(val.getmLight() * 100 / (goalSleep * 3600));
                val.setmDeepGoalRate(val.getmDeep() * 100 / (goalSleep * 3600));
                if(totalAwakeMax <= 0){
                	val.setmAwakeRate(0);
                }else
                	val.setmAwakeRate(val.getmAwake() * 100 / totalAwakeMax);
                if(totalLightMax <= 0){
                	val.setmLightRate(0);
                }else
                	val.setmLightRate(val.getmLight() * 100 / totalLightMax);
                if(totalDeepMax <= 0){
                	val.setmDeepRate(0);
                }else
                	val.setmDeepRate(val.getmDeep() * 100 / totalDeepMax);
                arrSleepHistory[nHour] = val;
                index++;
            }
            arrSleepHistory[31] = null;
            for(int i = 0; i < 31; i ++){
            	String curStr;
            	
            	if((i+1) % 5 == 0){
            		curStr = String.valueOf(i+1) + "," + "true";
            	}else{
            		curStr = String.valueOf(i+1) + "," + "false";
            	}
            	
            	SleepHistoryItem sleepItem = arrSleepHistory[i];
            	mapSleep.put(curStr, sleepItem);
            }
			break;
		// The year chart has 13 labels: months 1 to 12, then 12 again for the trailing slot.
		case CommonAttributes.E_CHART_PERIOD_YEAR:
			entity.scale = 3;
			entity.scale2 = 1;
			
			entity.row_height = chartHeight;
			entity.row_weight = 13;
			entity.padding_weight = 8;
			hList.add("1");
			hList.add("2");
			hList.add("3");
			hList.add("4");
			hList.add("5");
			hList.add("6");
			hList.add("7");
			hList.add("8");
			hList.add("9");
			hList.add("10");
			hList.add("11");
			hList.add("12");
			hList.add("12");
			entity.hList = hList;

			formatter = new SimpleDateFormat("yyyy");  
			pos = new ParsePosition(0);  
			strtodate = formatter.parse(curDate, pos);  
			// The range runs from January to December of the year in curDate. Unlike month mode,
			// no month is added, so end_date is the same year with -12.
			start_date = formatter.format(strtodate) + "-01";
			
			rightNow = Calendar.getInstance();  
			rightNow.setTime(strtodate);                              
			newDate2 = rightNow.getTime();  
			end_date = formatter.format(newDate2) + "-12";
            
           	hmapHistory = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_month", 1, start_date, end_date).getAlHistoryItem();
            iter = hmapHistory.entrySet().iterator();
            goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(CommonAttributes.goal_step_default)));
            goalDistance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(CommonAttributes.goal_distance_default)));
            goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(CommonAttributes.goal_calorie_default)));
            
            maxStep = 1;
            maxDistance = 1;
            maxCalorie = 1;
            // 计算步数/距离/卡路里的最大值
            while (iter.hasNext()) {
            	int step = iter.next().getValue().getStep();
            	if(step > maxStep){
            		maxStep = step;
            	}
        		int distance = BleFragmentActivity.calcDistance(step);
	            int calorie = BleFragmentActivity.calcCalorie(step);
            	if(distance > maxDistance){
            		maxDistance = distance;
            	}
            	if(calorie > maxCalorie){
            		maxCalorie = calorie;
            	}
            }
            iter = hmapHistory.entrySet().iterator();
            
            arrStep = new int[13];
            arrDistance = new int[13];
            arrCalorie = new int[13];
			arrStepGoalRate = new int[13]; 
			arrDistanceGoalRate = new int[13]; 
			arrCalorieGoalRate = new int[13]; 
			arrStepRate = new int[13]; 
			arrDistanceRate = new int[13]; 
			arrCalorieRate = new int[13]; 
			index = 0;
            while (iter.hasNext()) {
                Map.Entry entry = iter.next();
                String key = (String) entry.getKey();
                int step = ((SportHistoryItem) entry.getValue()).getStep();
                int distance = DupMainActivity.calcDistance(step);
                int calorie = DupMainActivity.calcCalorie(step);
                
                // The month number after the first dash, minus one, gives a 0-based slot.
                int nHour = Integer.valueOf((key.split("-")[1])) - 1;
                arrStep[nHour] = step;
                arrDistance[nHour] = distance;
                arrCalorie[nHour] = calorie;
                arrStepGoalRate[nHour] = (int) (step * 100) / goalStep;
                int distanceRate = 0;
                try{
                	distanceRate = (int) (distance * 100) / goalDistance;
                }catch(Exception ex){}
                arrDistanceGoalRate[nHour] = distanceRate;
                arrCalorieGoalRate[nHour] = (int) (calorie * 100) / goalCalorie;
                arrStepRate[nHour] = (int) (step * 100) / maxStep;
                arrDistanceRate[nHour] = (int) (distance * 100) / maxDistance;
                arrCalorieRate[nHour] = (int) (calorie * 100) / maxCalorie;
                index++;
            }
            // The trailing slot 12 is zeroed so it carries no data.
            arrStep[12] = 0;
            arrDistance[12] = 0;
            arrCalorie[12] = 0;
            arrStepGoalRate[12] = 0;
    		arrDistanceGoalRate[12] = 0;
    		arrCalorieGoalRate[12] = 0;
    		arrStepRate[12] = 0;
    		arrDistanceRate[12] = 0;
    		arrCalorieRate[12] = 0;
            
            for(int i = 0; i < 13; i ++){
            	String curStr;
            	
            	if((i+1) % 5 == 0){
            		curStr = String.valueOf(i+1) + "," + "true";
            	}else{
            		curStr = String.valueOf(i+1) + "," + "false";
            	}
            	
            	wList.add(curStr);
            	int stepCount = arrStep[i];
            	if(stepCount < 0)
            		stepCount = 0;
            	int distanceCount = arrDistance[i];
            	if(distanceCount < 0)
            		distanceCount = 0;
            	int calorieCount = arrCalorie[i];
            	if(calorieCount < 0)
            		calorieCount = 0;
            	
            	int stepGoalRate = arrStepGoalRate[i];
            	if(stepGoalRate < 0)
            		stepGoalRate = 0;
            	int distanceGoalRate = arrDistanceGoalRate[i];
            	if(distanceGoalRate < 0)
            		distanceGoalRate = 0;
            	int calorieGoalRate = arrCalorieGoalRate[i];
            	if(calorieGoalRate < 0)
            		calorieGoalRate = 0;
            	int stepRate = arrStepRate[i];
            	if(stepRate < 0)
            		stepRate = 0;
            	int distanceRate = arrDistanceRate[i];
            	if(distanceRate < 0)
            		distanceRate = 0;
            	int calorieRate = arrCalorieRate[i];
            	if(calorieRate < 0)
            		calorieRate = 0;

                SportHistoryItem item = new SportHistoryItem(stepCount, distanceCount, calorieCount);
                item.setStepGoalRate(stepGoalRate);
                item.setDistanceGoalRate(distanceGoalRate);
                item.setCalorieGoalRate(calorieGoalRate);
                item.setStepRate(stepRate);
                item.setDistanceRate(distanceRate);
                item.setCalorieRate(calorieRate);
	            map.put(curStr, item);
            }
            
            hmapSleepHistory = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_month", 1, start_date, end_date).getAlHistoryItem();
            iterSleepHistory = hmapSleepHistory.entrySet().iterator();
            goalSleep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_sleep", String.valueOf(CommonAttributes.goal_sleep_default)));
            totalAwakeMax = 0;
            totalLightMax = 0;
            totalDeepMax = 0;
            iterSleepHistoryItem = hmapSleepHistory.entrySet().iterator();
            while (iterSleepHistoryItem.hasNext()) {
                Map.Entry entry = iterSleepHistoryItem.next();
                SleepHistoryItem val = (SleepHistoryItem) entry.getValue();
                if(val.getmAwake() > totalAwakeMax){
                	totalAwakeMax = val.getmAwake();
                }
                if(val.getmLight() > totalLightMax){
                	totalLightMax = val.getmLight();
                }
                if(val.getmDeep() > totalDeepMax){
                	totalDeepMax = val.getmDeep();
                }
            }
            arrSleepHistory = new SleepHistoryItem[13];
            index = 0;
            iterSleepHistoryItem = hmapSleepHistory.entrySet().iterator();
            while (iterSleepHistoryItem.hasNext()) {
                Map.Entry entry = iterSleepHistoryItem.next();
                String key = (String) entry.getKey();
                SleepHistoryItem val = (SleepHistoryItem) entry.getValue();
                int nHour = Integer.valueOf((key.split("-")[1])) - 1;
                val.setmAwakeGoalRate(val.getmAwake() * 100 / (goalSleep * 3600));
                val.setmLightGoalRate(val.getmLight() * 100 / (goalSleep * 3600));
                val.setmDeepGoalRate(val.getmDeep() * 100 / (goalSleep * 3600));
                if(totalAwakeMax <= 0){
                	val.setmAwakeRate(0);
                }else
                	val.setmAwakeRate(val.getmAwake() * 100 / totalAwakeMax);
                if(totalLightMax <= 0){
                	val.setmLightRate(0);
                }else
                	val.setmLightRate(val.getmLight() * 100 / totalLightMax);
                if(totalDeepMax <= 0){
                	val.setmDeepRate(0);
                }else
                	val.setmDeepRate(val.getmDeep() * 100 / totalDeepMax);
                arrSleepHistory[nHour] = val;
                index++;
            }
            arrSleepHistory[12] = null;
            // Only the twelve real months get sleep keys; slot 12 is left out.
            for(int i = 0; i < 12; i ++){
            	String curStr;
            	
            	if((i+1) % 5 == 0){
            		curStr = String.valueOf(i+1) + "," + "true";
            	}else{
            		curStr = String.valueOf(i+1) + "," + "false";
            	}
            	
            	SleepHistoryItem sleepItem = arrSleepHistory[i];
            	mapSleep.put(curStr, sleepItem);
            }
			break;
		}
		
		// All three collections are attached to the entity, and a new chart view replaces whatever
		// layout_chart held.
		entity.wList = wList;
		entity.map = map;
		entity.mapSleep = mapSleep;
    	DupChartView chartView = new DupChartView(fragView.getContext(), entity);
    	layout_chart.removeAllViews();
    	layout_chart.addView(chartView, layParam);
	}

	/**
	 * Rebuilds the live panel. It reloads history for dateDisplay, redraws the sport ring for
	 * curSportFlag, builds the sleep timeline from 21:00 on curDate to 09:00 the next day, and
	 * writes the remaining step, distance and calorie texts. It returns early without an activity.
	 */
	private void initData() {
		BleFragmentActivity mainBleActivity = (BleFragmentActivity)getActivity();
		if(mainBleActivity == null){
			return;
		}
		
		// Created lazily, so the history tab and reloadHistoryActivityData always get a date,
		// defaulting to now.
		if(dateDisplay == null){
			dateDisplay = Calendar.getInstance();
		}
		DupMainActivity.reloadHistoryActivityData(dateDisplay);
		
		int goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper ,"goal_step", String.valueOf(CommonAttributes.goal_step_default)));
        int goalDistance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(CommonAttributes.goal_distance_default)));
        int goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(CommonAttributes.goal_calorie_default)));
        int nTodayStepCount = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
        int nTodayDistanceCount = BleFragmentActivity.calcDistance(nTodayStepCount);
        int nTodayCalorieCount = BleFragmentActivity.calcCalorie(nTodayStepCount);
        int leftStep = goalStep
                - nTodayStepCount;
        int leftDistance = goalDistance
                - nTodayDistanceCount;
        int leftCalorie = goalCalorie
                - nTodayCalorieCount;
        String todayDistanceString = "";
        String todayLeftDistanceString = "";
        String distanceGoalString = "";
        String unit = "";
        switch(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit", String.valueOf(0)))){
        case 0:
        	unit = getResources().getString(R.string.distance_unit_km);
        	BigDecimal todayLeftDistance = new BigDecimal(leftDistance / 1000.0);
        	todayLeftDistanceString = String.valueOf(todayLeftDistance.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
        	BigDecimal todayDistance = new BigDecimal(nTodayDistanceCount / 1000.0);
        	todayDistanceString = String.valueOf(todayDistance.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
        	BigDecimal goalDistanceDec = new BigDecimal(goalDistance / 1000.0);
        	distanceGoalString = String.valueOf(goalDistanceDec.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
        	break;
        case 1:
        	unit = getResources().getString(R.string.distance_unit_mile);
        	todayLeftDistance = new BigDecimal((leftDistance * CommonAttributes.KM2MILE) / 1000.0);
        	todayLeftDistanceString = String.valueOf(todayLeftDistance.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
        	todayDistance = new BigDecimal((nTodayDistanceCount * CommonAttributes.KM2MILE) / 1000.0);
        	todayDistanceString = String.valueOf(todayDistance.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
        	goalDistanceDec = new BigDecimal((goalDistance * CommonAttributes.KM2MILE) / 1000.0);
        	distanceGoalString = String.valueOf(goalDistanceDec.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
        	break;
        }
        // The distance tab's title shows the unit label, which stays empty for an unknown unit
        // setting.
        tvRunningDistanceTitle.setText(unit);
        
        if(curSportFlag == SportAttr.SPORT_FLAG_STEP){
            mSportTasksView.setProgress( (100 * nTodayStepCount) / goalStep,
                    String.valueOf(nTodayStepCount),
                    getString(R.string.step_completed),
                    getString(R.string.step_completed_rate),
                    String.valueOf(goalStep));
        }else if(curSportFlag == SportAttr.SPORT_FLAG_DISTANCE){
        	int distanceRate = 0;
            try{
            	distanceRate = (100 * nTodayDistanceCount) / goalDistance;
            }catch(Exception ex){
            	
            }
            mSportTasksView.setProgress( distanceRate,
            		todayDistanceString,
                    unit,
                    getString(R.string.distance_completed_rate),
                    distanceGoalString);
        }else if(curSportFlag == SportAttr.SPORT_FLAG_CALORIE){
            mSportTasksView.setProgress( (int) (100 * nTodayCalorieCount) / goalCalorie,
                    String.valueOf(nTodayCalorieCount),
                    getString(R.string.calorie_completed),
                    getString(R.string.calorie_completed_rate),
                    String.valueOf(goalCalorie));
        }
    	
        // The sleep window starts at 21:00 on curDate and ends 12 hours later, at 09:00 the next
        // day.
        String start_date = DupMainFragment.curDate;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        ParsePosition pos = new ParsePosition(0);  
        Date curViewDate_obj = formatter.parse(start_date + " 21:00:00", pos);  
        Date newDate2 = new Date(curViewDate_obj.getTime() + (1000L * 60 * 60 * 12));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String end_date = simpleDateFormat.format(newDate2);
        HashMap<String, SportHistoryItem> map = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history", CommonAttributes.history_date_sleep, start_date + " 21:00:00", end_date).getAlHistoryItem();
        Iterator<Map.Entry<String, SportHistoryItem>> iter = map.entrySet().iterator();
        // A 10-minute slot index is computed for each record. The array has room for 144 slots,
        // more than the 72 the window covers.
        SleepItem[] testSleepItem = new SleepItem[144];
        int index = 0;
        while (iter.hasNext()) {
            Map.Entry entry = iter.next();
            String key = (String) entry.getKey();
            String keyTime = key.split(" ")[1];
            String[] keyTimeItems = keyTime.split(":");
            int nHour = Integer.valueOf(keyTimeItems[0]);
            int nMinute = Integer.valueOf(keyTimeItems[1]);
            // 10-minute slots counted from 21:00 to 09:00
            int sleepIndex = 0;
            // With this formula 21:00 gives 0, 23:50 gives 17, midnight gives 18 and 09:00 gives
            // 72. Hours from 10 to 20 keep slot 0.
            if(nHour >= 21){
            	sleepIndex = (nHour - 21) * 6 + nMinute / 10;
            }else if(nHour <= 9){
            	sleepIndex = (nHour + 3) * 6 + nMinute / 10;
            }
            Integer val = ((SportHistoryItem) entry.getValue()).getStep();
            int nSleepState;
            // The record's step count picks the state: more than 40 gives 1, 16 to 40 gives 2, and
            // 15 or fewer gives 3.
            if(val > 40){
            	nSleepState = 1;
            }else if(val > 15){
            	nSleepState = 2;
            }else{
            	nSleepState = 3;
            }
            testSleepItem[sleepIndex] = new SleepItem(nSleepState, (float) 5.0);
            index++;
        }

        // Each record counts as 10 minutes, and the rate is measured against 8 hours. For example,
        // 45 records make 450 minutes, a rate of 93 and the text "07:30".
        int totalMinutes = index * 10;
        int sleepRate = totalMinutes * 100 / (8 * 60);
        int nHour = totalMinutes / 60;
        int nMinute = totalMinutes % 60;
        String sleepTime = String.format("%1$02d:%2$02d", nHour, nMinute);
        mSleepTasksView.setProgress(sleepRate,
        		sleepTime,
                getString(R.string.daily_sleep),
                getString(R.string.sleep_completed_efficiency), -180.0F, testSleepItem);
        // These are the remaining amounts toward each goal, written after the ring so the tabs
        // match it; they can be negative once a goal is passed.
        tvRunningStepData.setText(String.valueOf(leftStep));
        tvRunningDistanceData.setText(todayLeftDistanceString);
        tvRunningCalorieData.setText(String.valueOf(leftCalorie));
    }

}
