/*
 * Reads dual-SIM state, mostly through reflection on telephony classes and system properties, and
 * maps SIM slots to theme colours, drawables and carrier styling. A static initialiser resolves
 * the telephony class and instance, then the board type, slot count and a per-slot list of
 * operator codes, so every later call depends on that order. When the reflected instance is
 * available, most lookups call methods on it by name and try an alternate method name if the first
 * fails; otherwise they fall back to board-specific system properties. Theme helpers turn a slot
 * index and the user's SIM theme setting into an index into fixed six-entry resource tables.
 */
package com.lge.smartcall.core;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import com.lge.smartcall.Config;
import com.lge.smartcall.R;
import com.lge.smartcall.enums.Carrier;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Static utility: all state is held in static fields set by the initialiser or filled lazily by
 * the first call that needs them.
 */
@SuppressLint("DefaultLocale")
public class SIMReader {
	/**
	 * Returned by serial2sim when no slot matches the given serial.
	 */
	public static final int INVALID_SUBSCRIPTION = -1;
	/**
	 * Used as the highest slot index the theme tables accept: slots 0 to 2, three slots with
	 * AMOUNT_OF_COLORS entries each.
	 */
	public static final int MIN_SUBSCRIPTION = 2;
	private static final String LOG_TAG = "SIMReader";
	/**
	 * Fixed number of slots that serial2sim probes on older APIs, independent of the detected slot
	 * count.
	 */
	private static final int SLOTS_NUMBER = 8;
	private static final String SIM_SYSPROP = "gsm.sim.operator.numeric";
	/**
	 * Candidate properties holding the default slot; getDefaultSlotSysprop picks one by board type
	 * and API level.
	 */
	private static final String[] DEFAULT_SLOT_SYSPROP = {
		"persist.radio.default_sim", 
		"persist.radio.subscription",
		"persist.radio.default.sub"  };
	/**
	 * Candidate properties holding the slot count; index 0 is used for QCOM boards and index 1 for
	 * MTK boards.
	 */
	private static final String[] NSLOTS_SYSPROP = {
		"lg.data.autoprof.msim.nslot", 
		"persist.gemini.sim_num"  };
	private static final String SYSPROP_BOARD = "ro.board.platform";
	private static final int AMOUNT_OF_COLORS = 2;
	private static final String MCC_BRAZIL = "724"; // Brazil Mobile Country Code 
	private static int GET_NETWORK_MAX_COUNT = 5;
	private static final BoardType board;
	private static final int numberOfSlots;
	/**
	 * Snapshot of per-slot operator codes taken once at class load; getFastSimCode reads from it,
	 * while getSimCode reads the properties again.
	 */
	private static List<String> simCodeList;
	private static TelephonyManager sTelephoneMgr;
	/**
	 * Cache key for getDefaultSim: the serial seen on the last lookup, paired with lastDefalutSim
	 * as the cached answer.
	 */
	private static String sLastSimSerialNumber = "";
	private static int lastDefalutSim;
	private static Class<?> mSimClass = null;
	private static Object mSimInstance = null;
	/**
	 * Gates the error logs written when a reflective lookup fails.
	 */
	private static boolean reflectionLog = true;
	/**
	 * Loaded lazily from the default shared preferences by the first theme method that needs the
	 * enabled flag.
	 */
	private static SharedPreferences preferences = null;
	
	/**
	 * Types of boards/SOCs
	 * 
	 */
	private enum BoardType {
		MTK, QCOM, UNKNOW
	}
	
	private static final String[] PERMISSIONS_PHONE							= {
		"android.permission.PROCESS_OUTGOING_CALLS",
		"android.permission.READ_PHONE_STATE",
		"android.permission.CALL_PHONE"               			};
	
	// Don't let anyone ever instantiate this
	private SIMReader() {
		
	}
	
	static {
		
		// Detect API level for use a MSimTelephonyManager
		try {
			// The multi-SIM class is preferred; the plain TelephonyManager class is the fallback,
			// and mSimClass stays null if neither loads.
			mSimClass = Class.forName("android.telephony.MSimTelephonyManager");
		} catch (ClassNotFoundException e) {
			if(reflectionLog) Log.e(LOG_TAG, "Class android.telephony.MSimTelephonyManager NotFound!!");
			try {
				mSimClass = Class.forName("android.telephony.TelephonyManager");
			}
			catch(ClassNotFoundException e1) {
				if(reflectionLog) Log.e(LOG_TAG, "Class android.telephony.TelephonyManager NotFound!!");
			}
		}
		// Get a default instance of MSimTelephonyManager
		try {
			// getDefault is invoked as a static method, so the object passed to invoke is ignored;
			// any failure, including a null mSimClass, leaves mSimInstance null, and every later
			// reflective path checks for that.
			Method getDefault = mSimClass.getMethod("getDefault");
			mSimInstance = getDefault.invoke(mSimClass);
		} catch (Exception e) {
			if(reflectionLog) Log.e(LOG_TAG, "Couldn't call MSimTelephonyManager.getDefault");
		}
				
		// board must be set before the slot count, because loadNumberOfSlots may read the property
		// named by getNumSlotsSysprop, which switches on board.
		board = loadBoardType();
		// The slot count must be known before the code list is sized from it
		numberOfSlots = loadNumberOfSlots();
		simCodeList = loadSimCodeList();
	}
	
	/**
	 * Returns the property key for the default slot, or an empty key for an unknown board.
	 * Example: a QCOM board on KitKat or later gets "persist.radio.default.sub", and below KitKat
	 * gets "persist.radio.subscription".
	 */
	private static String getDefaultSlotSysprop() {
		String value = "";
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) // API < KITKAT
			switch (board) {
			case MTK:
				value = DEFAULT_SLOT_SYSPROP[0];
				break;
			case QCOM:
				value = DEFAULT_SLOT_SYSPROP[1];
				break;
			default:
			}			
		else // API >= KITKAT					
			switch (board) {
			case MTK:
				value = DEFAULT_SLOT_SYSPROP[0];
				break;
			case QCOM:
				value = DEFAULT_SLOT_SYSPROP[2];
				break;
			default:
			}

		return value;
	}
	
	/**
	 * Returns an empty key for an unknown board, so the property lookup in loadNumberOfSlots falls
	 * back to its default of 1.
	 */
	private static String getNumSlotsSysprop() {
		
		if (board == BoardType.MTK)
			return NSLOTS_SYSPROP[1];
		if (board == BoardType.QCOM)
			return NSLOTS_SYSPROP[0];
		
		return "";
	}
	
	/**
	 * Classifies the platform by the lowercased prefix of ro.board.platform: "mt" gives MTK, "msm"
	 * gives QCOM, anything else gives UNKNOW.
	 */
	private static BoardType loadBoardType() {
		BoardType board;
		
		if(SystemProperties.getProperty(SYSPROP_BOARD, "").toLowerCase().startsWith("mt")) {
			board = BoardType.MTK;
		}
		else if(SystemProperties.getProperty(SYSPROP_BOARD, "").toLowerCase().startsWith("msm")) {
			board = BoardType.QCOM;
		}
		else {
			Log.e(LOG_TAG, "Error, couldn't guess system board!");
			board = BoardType.UNKNOW;
		}
		
		return board;
	}
	
	/**
	 * Builds exactly getNumberOfSlots() entries, using an empty string for a slot with no code.
	 */
	private static List<String> loadSimCodeList() {
		List<String> list = new ArrayList<String>(getNumberOfSlots());
		String simNumeric, simProperty;
		int numberSlots = getNumberOfSlots();
		   
		// One instance per sim/slot
		if(board == BoardType.MTK) {
			// MTK keeps one property per slot: slot 0 reads the base key, and slot i reads the key
			// plus "." plus (i+1). For example, slot 1 reads "gsm.sim.operator.numeric.2".
			for(int i = 0; i < numberSlots; i++) {
				simProperty = SIM_SYSPROP;
				if(i > 0) {
					simProperty += "." + (i+1);
				}
				// Get the sim's country code
				simNumeric = SystemProperties.getProperty(simProperty, "");
				list.add(simNumeric);
			}
		}
		// One instance with a comma delimited list
		else {
			// Other boards keep a single comma-separated value. With "72405,72410" and three slots
			// the list becomes ["72405", "72410", ""], and entries past the slot count are
			// dropped.
			simNumeric = SystemProperties.getProperty(SIM_SYSPROP, "");
			String [] listSim = simNumeric.split(",");	
			for(int i = 0; i < numberSlots; i++) {
				if(i < listSim.length) {
					list.add(listSim[i]);
				}
				else {
					list.add("");
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Prefers getPhoneCount on the reflected instance and uses 1 if that call throws; without an
	 * instance it parses the board's slot-count property with a default of "1".
	 */
	private static int loadNumberOfSlots() {
		int numberOfSlots = 1;
		
		if(mSimClass != null && mSimInstance != null) {
			try {
				Method getPhoneCount = mSimClass.getMethod("getPhoneCount");
				numberOfSlots = (Integer) getPhoneCount.invoke(mSimInstance);
			} catch (Exception e) {
				if(reflectionLog) Log.e(LOG_TAG, "Couldn't call MSimTelephonyManager.getPhoneCount");
				numberOfSlots = 1;
			}
		} else {
			numberOfSlots = Integer.parseInt(SystemProperties.getProperty(
				getNumSlotsSysprop(), "1"));
			Log.d(LOG_TAG, "num. slots: " + numberOfSlots);
		}
		
		return numberOfSlots;
	}
	
	public static int getNumberOfSlots() {
		return numberOfSlots;
	}
	
	/**
	 * Re-reads the properties on each call rather than using the cached list, and counts slots
	 * whose code is non-empty once commas are removed, so a value of only commas counts as
	 * inactive.
	 */
	public static int getNumberOfActiveSlots() {
		int actives_sim_slots = 0;
		List<String> listCountryCodeSim = loadSimCodeList();
		for (String simType : listCountryCodeSim)
			if (simType != null && !simType.replace(",", "").isEmpty())
				actives_sim_slots++;
		return actives_sim_slots;
	}
	
	/**
	 * Also reads the properties afresh each call; slotId must lie between 0 and
	 * getNumberOfSlots()-1, or List.get throws IndexOutOfBoundsException.
	 */
	public static boolean isActiveSlot (int slotId) {
		List<String> listCountryCodeSim = loadSimCodeList();
		String CountryCodeSim = listCountryCodeSim.get(slotId);
		if (CountryCodeSim != null && !CountryCodeSim.isEmpty())
			return true;
		return false;
	}
	
	/**
	 * Returns the default SIM slot index, using the cached value while the current SIM serial is
	 * non-null and equals the one stored on the last call; a null serial forces a fresh lookup
	 * each time.
	 */
	public static int getDefaultSim(Context context) 
	{
		// The TelephonyManager is fetched once and then reused for every later call, whatever
		// context is passed.
		if(sTelephoneMgr == null)
			sTelephoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String currentSerialNumber = sTelephoneMgr.getSimSerialNumber();
		if(currentSerialNumber != null && currentSerialNumber.equals(sLastSimSerialNumber)) {
			return lastDefalutSim;
		}
		sLastSimSerialNumber = currentSerialNumber;
		
		
		// Reset first, so any path that returns 0 after a failure leaves 0 cached for the serial
		// just stored.
		lastDefalutSim = 0;
		// Tried in order: getDefaultSubscription on the reflected instance; then
		// SubscriptionManager's default subscription id mapped to a slot; or, with no instance,
		// the board's default-slot property parsed with a default of "0".
		if(mSimClass != null && mSimInstance != null) {
			try {
				Method getDefaultSubscription = mSimClass.getMethod("getDefaultSubscription");
				lastDefalutSim = (Integer) getDefaultSubscription.invoke(mSimInstance);
				return lastDefalutSim;
			} catch (Exception e) {
				try {
					if(reflectionLog) Log.e(LOG_TAG, "Couldn't call MSimTelephonyManager.getDefaultSubscription");
					
					//Obtendo a mtodo de onde utilizar o default sim ID
					Class<?> subscriptionManager = Class.forName("android.telephony.SubscriptionManager");
					Method getDefaultSubscriptionId;
					// The static getter is named getDefaultSubId below API 24 and
					// getDefaultSubscriptionId from API 24 on.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){ //Pre-ANDROID 7
						getDefaultSubscriptionId = subscriptionManager.getMethod("getDefaultSubId");
					}else{ //ANDROID 7
						getDefaultSubscriptionId = subscriptionManager.getMethod("getDefaultSubscriptionId");
					}
										
					if (getDefaultSubscriptionId == null){						
						return 0;
					}	
						
					// On API 21 the subscription id is a long, so getSlotId is looked up with a
					// long parameter; from API 22 both are int.
					if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {//LOLLIPOP
						long subscriptionId = (Long) getDefaultSubscriptionId.invoke(subscriptionManager);
						Method getSlotId = subscriptionManager.getMethod("getSlotId", long.class);
						lastDefalutSim = (Integer) getSlotId.invoke(subscriptionManager, subscriptionId);
						return lastDefalutSim;
					}
					
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {//LOLLIPOP-MR1	
						int subscriptionId = (Integer) getDefaultSubscriptionId.invoke(subscriptionManager);
						Method getSlotId = subscriptionManager.getMethod("getSlotId", int.class);
						lastDefalutSim = (Integer) getSlotId.invoke(subscriptionManager, subscriptionId);
						return lastDefalutSim;
					}					
				} catch (Exception e2) {
					if(reflectionLog){
						e2.printStackTrace();
						Log.e(LOG_TAG, "Couldn't call SubscriptionManager.getDefaultSubId");
					}				
					return 0;
				}
				// Reached when the API level is below 21, where neither branch above applies.
				return 0;
			}
		} else {
			// Uses the key from getDefaultSlotSysprop, so the result depends on board type and API
			// level.
			lastDefalutSim = Integer.parseInt(
					SystemProperties.getProperty(getDefaultSlotSysprop(), "0"));
			return lastDefalutSim;
		}
	}

	/**
	 * Reads the operator code for one slot from the live properties, returning "" when nothing is
	 * found.
	 */
	public static String getSimCode(int subscription) {
		String simName = "";
		String simNumeric = "";
		
		if(subscription < 0 || subscription > getNumberOfSlots()) {
			return simName;
		}
		
		// On MTK the base property may itself hold a comma list, which is tried first; otherwise
		// the per-slot key is read and only its first comma field is kept.
		if(board == BoardType.MTK) {
			String simProperty = SIM_SYSPROP;
			String [] simArray = SystemProperties.getProperty(SIM_SYSPROP, "").split(",");
			// Example: "72405,72410" with subscription 1 gives "72410"; an index past the list
			// leaves "".
			if(simArray.length > 1) {
				if(subscription < simArray.length) {
					simName = simArray[subscription];
				}
			}
			else {
				// Slot 0 uses the base key, and slot n uses the key plus "." plus (n+1), matching
				// loadSimCodeList.
				if(subscription > 0) {
					simProperty += "." + (subscription+1);
				}
				// Get the sim's country code
				simNumeric = SystemProperties.getProperty(simProperty, "");
				// Remove Plan commas
				String [] simCommaArray = simNumeric.split(",");
				if(simCommaArray.length > 0) {
					simName = simCommaArray[0];
				}
			}
		}
		else {
			// Non-MTK boards always index the single comma list, so a slot with no matching field
			// yields "".
			String [] simArray = SystemProperties.getProperty(SIM_SYSPROP, "").split(",");
			if(subscription < simArray.length) {
				simName = simArray[subscription];
			}
		}
		
		return simName;
	}
	
	public static List<String> getSimCodeList() {
		// Returns the cached list itself, one entry per slot.
		return simCodeList;
	}
	
	/**
	 * Reads the snapshot built at class load, so it does not reflect SIM changes made after that;
	 * any index outside 0 to getNumberOfSlots()-1 returns "".
	 */
	public static String getFastSimCode(int subscription) {
		if(subscription < 0 || subscription >= getNumberOfSlots()) {
			return "";
		}
		return simCodeList.get(subscription);
	}
	
	/**
	 * Maps a SIM serial (ICCID) to a slot index, or INVALID_SUBSCRIPTION when none matches.
	 */
	public static int serial2sim(String simSerial, Context mContext) {
		int simSlot = INVALID_SUBSCRIPTION;
		
		// Up to API 21 there is no subscription list, so serials are gathered for SLOTS_NUMBER
		// slots through getSimSerialNumber.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) { // API <= LOLLIPOP
			ArrayList<String> simSerials = new ArrayList<String>();
			// A value already in the list is not added again, so the result is a position among
			// distinct serials, with null counted as a value like any other.
			for(int i = 0; i < SLOTS_NUMBER; i++) {
	    		if(!simSerials.contains(getSimSerialNumber(i))) {
	    			simSerials.add(getSimSerialNumber(i));
	    		}
	    	}
			simSlot = simSerials.indexOf(simSerial);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) { // API >= LOLLIPOP-MR1
			// From API 22 the active subscriptions are compared by ICCID, and the matching entry's
			// own slot index is returned.
			SubscriptionManager mSubscriptionManager = SubscriptionManager.from(mContext);
			if(mSubscriptionManager == null || mSubscriptionManager.getActiveSubscriptionInfoList() == null) {
				return simSlot;
			}
	    	for(SubscriptionInfo info : mSubscriptionManager.getActiveSubscriptionInfoList()) {
	    		if(simSerial.equals(info.getIccId())) {
	    			simSlot = info.getSimSlotIndex();
	    			break;
	    		}
	    	}
		}
		
		return simSlot;
	}

    /**
     * Returns null when there is no reflected instance or when both method names fail.
     */
    public static String getSimSerialNumber(int slot) {
    	String serial = null;
    	
    	if(mSimClass != null && mSimInstance != null) {
			try {
				Class<?>[] simStateParametersTypes;
				Object[] simStateArguments;
				// The slot parameter is an int up to KitKat and a long afterwards, so the argument
				// is boxed as the matching type.
				if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT )  //API <= KITKAT
				{
					simStateParametersTypes = new Class[] {int.class};
					simStateArguments = new Object[]{slot};
				}
				else // API >= LOLLIPOP
				{
					simStateParametersTypes = new Class[] {long.class};
					simStateArguments = new Object[]{(long)slot};
				}
				
				Method getSimSerialNumber = mSimClass.getMethod("getSimSerialNumber", simStateParametersTypes);
				serial = (String) getSimSerialNumber.invoke(mSimInstance, simStateArguments);
			} catch (Exception e) {
				if(reflectionLog) Log.e(LOG_TAG, "Couldn't call MSimTelephonyManager.getSimSerialNumber");
				// Retries the same call under the alternate name getSimSerialNumberGemini, with
				// the same parameter type.
				try {
					Class<?>[] simStateParametersTypes;
					Object[] simStateArguments;
					if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT )  //API <= KITKAT
					{
						simStateParametersTypes = new Class[] {int.class};
						simStateArguments = new Object[]{slot};
					}
					else // API >= LOLLIPOP
					{
						simStateParametersTypes = new Class[] {long.class};
						simStateArguments = new Object[]{(long)slot};
					}
					
					Method getSimSerialNumber = mSimClass.getMethod("getSimSerialNumberGemini", simStateParametersTypes);
					serial = (String) getSimSerialNumber.invoke(mSimInstance, simStateArguments);
				} catch (Exception e1) {
					if(reflectionLog) Log.e(LOG_TAG, "Couldn't call MSimTelephonyManager.getSimSerialNumberGemini");
				}
			} 
    	}
    	return serial;
    }

	/**
	 * Returns the operator name only when the slot's SIM state is READY; it returns null
	 * otherwise, on any reflection failure, or when the name is empty.
	 */
	public static String getSimOperatorName(int slot) {
		String operatorName = null;

		if(mSimClass != null && mSimInstance != null) {
			try {
				Class<?>[] simStateParametersTypes = new Class[] {int.class};
				Object[] simStateArguments = new Object[]{slot};
				Method getSimState = mSimClass.getMethod("getSimState", simStateParametersTypes);
				int state = ((Integer)getSimState.invoke(mSimInstance, simStateArguments)).intValue();
				if (state == TelephonyManager.SIM_STATE_READY) {
					Method mGetSimOperatorName;
					// On MTK boards getSimOperatorNameGemini is used when the class declares it,
					// and otherwise getSimOperatorName.
					if (board == BoardType.MTK && hasMethod("getSimOperatorNameGemini", simStateParametersTypes)) {
						mGetSimOperatorName = mSimClass.getMethod("getSimOperatorNameGemini", simStateParametersTypes);
					} else {
						mGetSimOperatorName = mSimClass.getMethod("getSimOperatorName", simStateParametersTypes);
					}
					operatorName = (String) mGetSimOperatorName.invoke(mSimInstance, simStateArguments);
					if("".equals(operatorName))
						operatorName = null;
				}
			} catch (Exception e) {
				if(reflectionLog) Log.e(LOG_TAG, "Couldn't get sim operator name");
			}
		}
		
		return operatorName;
	}
	
	/**
	 * Reads the integer system setting "sim_theme" through a reflective
	 * Settings.System.getInt(ContentResolver, String), with a fallback settings class; it returns
	 * 0 if neither class loads or the call throws, including when the setting is missing.
	 */
	public static int getSimTheme(Context context) {
		Class<?> classSystem = null;
		int simTheme = 0;
		
		try {
			classSystem = Class.forName("android.provider.Settings$System");
		} catch(ClassNotFoundException e) {
			if(reflectionLog) Log.e(LOG_TAG, "android.provider.Settings$System NotFound!!");
			try {
				classSystem = Class.forName("com.lge.provider.SettingsEx$System");
			} catch (ClassNotFoundException e1) {
				if(reflectionLog) Log.e(LOG_TAG, "com.lge.provider.SettingsEx$System NotFound!!");
				return simTheme;
			}
		}
		
		try {
			Class<?>[] parametersTypes = new Class[] {ContentResolver.class, String.class};
			Object[] arguments = new Object[]{context.getContentResolver(), "sim_theme"};
			
			Method getSIMTheme = classSystem.getMethod("getInt", parametersTypes);
			simTheme = (Integer)getSIMTheme.invoke(null, arguments);
		} catch(Exception e) {
			if(reflectionLog) Log.e(LOG_TAG, "Couldn't call " + classSystem.getName() + ".getInt!!");
		}
	
		return simTheme;
	}
	
	/**
	 * Picks a colour resource id from a table laid out as three slots by AMOUNT_OF_COLORS themes;
	 * other slots get the off colour.
	 */
	public static int getSimThemeColor(Context context, int subscription) {
		int color = R.color.sim_off_color;
		if(subscription >= 0 && subscription <= MIN_SUBSCRIPTION) {
			int theme = getSimTheme(context);
			// Index is subscription*AMOUNT_OF_COLORS+theme. For example, subscription 1 with theme
			// 1 gives 1*2+1 = 3, which is sim2theme2_color.
			color = new int[] {
				R.color.sim1theme1_color, R.color.sim1theme2_color,
				R.color.sim2theme1_color, R.color.sim2theme2_color,
				R.color.sim3theme1_color, R.color.sim3theme2_color
			} [subscription*AMOUNT_OF_COLORS+theme];
		}
		return color;
	}
	
	/**
	 * Returns -1 for a negative slot; otherwise it uses the same slot-by-theme layout, though only
	 * the negative case is guarded here.
	 */
	public static int getSimSlotDrawable(Context context, int slot) {
		int resource = -1;
		
		if(slot < 0) {
			return resource;
		}
		
		int theme = getSimTheme(context);
		resource = new int[] {
			R.drawable.ic_call_sim_01, R.drawable.ic_call_sim_03,
			R.drawable.ic_call_sim_02, R.drawable.ic_call_sim_04,
			R.drawable.ic_call_sim_05, R.drawable.ic_call_sim_06
		} [slot*AMOUNT_OF_COLORS+theme];
		
		return resource;
	}
	
	/**
	 * Returns a tag drawable resource id, and the table is used only when the slot is between 0
	 * and MIN_SUBSCRIPTION and the enabled preference is set; otherwise list_sim_color_tag_04.
	 */
	public static int getSimThemeBackground(Context context, int subscription) {
	    
	    // Shared lazy load; the context from the first caller is the one used to obtain the
	    // preferences.
	    if(preferences == null) {
	      preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    }
	    
		int resource = R.drawable.list_sim_color_tag_04;
		if(subscription >= 0 && subscription <= MIN_SUBSCRIPTION && preferences.getBoolean(Config.SMARTCALL_ENABLED, false)) {
			int theme = getSimTheme(context);
			resource = new int[] {
					R.drawable.list_sim_color_tag_01, R.drawable.list_sim_color_tag_05,
					R.drawable.list_sim_color_tag_02, R.drawable.list_sim_color_tag_06,
					R.drawable.list_sim_color_tag_03, R.drawable.list_sim_color_tag_07
			} [subscription*AMOUNT_OF_COLORS+theme];
		}
		return resource;
	}
	
	/**
	 * Styles a TextView as a carrier tag; the carrier-specific look applies only for slots 0 to
	 * MIN_SUBSCRIPTION with the enabled preference set, and everything else gets the gray
	 * not-found style with the name as text.
	 */
	public static void setSimThemeBackground(Context context, int subscription, TextView tv, String buyerName) {
		
	    if(preferences == null) {
	      preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    }
	    
		if(subscription >= 0 && subscription <= MIN_SUBSCRIPTION && preferences.getBoolean(Config.SMARTCALL_ENABLED, false)) {
			// The four recognised carriers show a logo background with the text cleared; any other
			// value falls to the default branch.
			Carrier carrier = Carrier.forValue(buyerName);
			switch (carrier) {
			case OI:
				tv.setText("");
				tv.setBackgroundResource(R.drawable.oi_carrier);
				break;			
			case TIM:
				tv.setText("");
				tv.setBackgroundResource(R.drawable.tim_carrier);
				break;
			case VIVO:
				tv.setText("");
				tv.setBackgroundResource(R.drawable.vivo_carrier);
				break;
			case CLARO:
				tv.setText("");
				tv.setBackgroundResource(R.drawable.claro_carrier);
				break;	
			default:
				// Seeding Random with the name's hash makes the shade choice repeatable, so the
				// same buyer name always gets the same green or dark green tag.
				Random r = new Random(Math.abs(buyerName.hashCode()));
				boolean darkGreen = r.nextInt(2) == 1;
				if(darkGreen) {
					tv.setText(buyerName);
					tv.setTextAppearance(context, R.style.contact_carrier_information_tag_dark_green);
					tv.setBackgroundResource(R.drawable.another_carrier_dark_green);
				} else {
					tv.setText(buyerName);
					tv.setTextAppearance(context, R.style.contact_carrier_information_tag_green);
					tv.setBackgroundResource(R.drawable.another_carrier_green);
				}
			}
		} else {
			tv.setText(buyerName);
			tv.setTextAppearance(context, R.style.contact_carrier_information_tag_gray);
			tv.setBackgroundResource(R.drawable.not_found_carrier);
		}
	}
	
	/**
	 * Same carrier styling as the overload above, but applied unconditionally, with no slot range
	 * or preference check.
	 */
	public static void setSimThemeBackground(Context context, TextView tv, String buyerName) {
			Carrier carrier = Carrier.forValue(buyerName);
			switch (carrier) {
			case OI:
				tv.setText("");
				tv.setBackgroundResource(R.drawable.oi_carrier);
				break;			
			case TIM:
				tv.setText("");
				tv.setBackgroundResource(R.drawable.tim_carrier);
				break;
			case VIVO:
				tv.setText("");
				tv.setBackgroundResource(R.drawable.vivo_carrier);
				break;
			case CLARO:
				tv.setText("");
				tv.setBackgroundResource(R.drawable.claro_carrier);
				break;	
			default:
				Random r = new Random(Math.abs(buyerName.hashCode()));
				boolean darkGreen = r.nextInt(2) == 1;
				if(darkGreen) {
					tv.setText(buyerName);
					tv.setTextAppearance(context, R.style.contact_carrier_information_tag_dark_green);
					tv.setBackgroundResource(R.drawable.another_carrier_dark_green);
				} else {
					tv.setText(buyerName);
					tv.setTextAppearance(context, R.style.contact_carrier_information_tag_green);
					tv.setBackgroundResource(R.drawable.another_carrier_green);
				}
			}
	}
	
	/**
	 * Unlike the other theme helpers, this returns a resolved colour value rather than a resource
	 * id, defaulting to gray when the slot is out of range or the preference is off.
	 */
	public static int getSimThemeBackgroundColor(Context context, int subscription, String buyerName) {

	    if(preferences == null) {
	      preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    }
	    
	    int color = ContextCompat.getColor(context, R.color.gray);
		if(subscription >= 0 && subscription <= MIN_SUBSCRIPTION && preferences.getBoolean(Config.SMARTCALL_ENABLED, false)) {
			Carrier carrier = Carrier.forValue(buyerName);
			switch (carrier) {
			case OI:
				color = ContextCompat.getColor(context, R.color.oi_carrier_color);
				break;			
			case TIM:
				color = ContextCompat.getColor(context, R.color.tim_carrier_color);
				break;
			case VIVO:
				color = ContextCompat.getColor(context, R.color.vivo_carrier_color);
				break;
			case CLARO:
				color = ContextCompat.getColor(context, R.color.claro_carrier_color);
				break;
			default:
				Random r = new Random(Math.abs(buyerName.hashCode()));
				boolean darkGreen = r.nextInt(2) == 1;
				if(darkGreen)
					color = ContextCompat.getColor(context, R.color.dark_green_carrier_color);
				else
					color = ContextCompat.getColor(context, R.color.green_carrier_color);
			}
		}
			
		return color;
	}
		

	/**
	 * Resolves the serial to a slot with serial2sim, then indexes a six-entry slot-by-theme icon
	 * table; an unmatched serial or a slot above MIN_SUBSCRIPTION returns 0.
	 */
	public static int getCostSaveIcon(Context context, String simSerial) {
		int subscription = SIMReader.serial2sim(simSerial, context);
		int resource = 0;
		
		if(subscription >= 0 && subscription <= MIN_SUBSCRIPTION) {
			int theme = getSimTheme(context);
			resource = new int[] {
				R.drawable.ic_contact_list_picture_cost_save_01, R.drawable.ic_contact_list_picture_cost_save_03,
				R.drawable.ic_contact_list_picture_cost_save_02, R.drawable.ic_contact_list_picture_cost_save_04,
					R.drawable.ic_contact_list_picture_cost_save_05, R.drawable.ic_contact_list_picture_cost_save_06
			} [subscription*AMOUNT_OF_COLORS+theme];
		}
		
		return resource;
	}
	
	/**
	 * Returns the user-set name of a slot from the system settings, or a formatted default name.
	 */
	public static String getSimName(Context context, int slotId) {
		
		// Settings keys are one-based: slot 0 reads "SIM1".
		final String SIM_NAME_DB_VALUE = "SIM"+(slotId+1);
		Class<?> classSystem = null;
		final String DEFAULT_SIM_NAME = context.getString(R.string.automatch_default_simname, slotId + 1);
		String simSlotName = DEFAULT_SIM_NAME;
		
		try {
			classSystem = Class.forName("android.provider.Settings$System");
		} catch(ClassNotFoundException e) {
			if(reflectionLog) Log.e(LOG_TAG, "android.provider.Settings$System NotFound!!");
			try {
				classSystem = Class.forName("com.lge.provider.SettingsEx$System");
			} catch (ClassNotFoundException e1) {
				if(reflectionLog) Log.e(LOG_TAG, "com.lge.provider.SettingsEx$System NotFound!!");
				return simSlotName;
			}
		}
		
		try {
			Class<?>[] parametersTypes = new Class[] {ContentResolver.class, String.class};
			Object[] arguments = new Object[]{context.getContentResolver(), SIM_NAME_DB_VALUE};
			
			Method getSIMName = classSystem.getMethod("getString", parametersTypes);
			String tmpSimSlotName = (String)getSIMName.invoke(null, arguments);
			// A missing setting comes back null here, so the default name is kept.
			if(tmpSimSlotName != null) simSlotName = tmpSimSlotName; 
		} catch(Exception e) {
			if(reflectionLog) Log.e(LOG_TAG, "Couldn't call " + classSystem.getName() + ".getString!!");
		}
	
		return simSlotName;	
	}
	
	/**
	 * Looks up the network operator's name from two parallel resource arrays, matched by the MNC
	 * part of the operator string; it returns the "unknown" string otherwise.
	 */
	public static String getOperatorNameByMnc(Context context) {		
		TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String simBuyerName = context.getString(R.string.unknown);
		
		String operator = tel.getNetworkOperator();
		// The operator string is the MCC followed by the MNC. For "72405" the MCC "724" matches
		// and the MNC "05" is searched in mnc_values; any other MCC keeps the unknown name.
		if(operator != null && !operator.equals("") && operator.length() > 2 && MCC_BRAZIL.equals(operator.substring(0, 3))) {
			String mnc = operator.substring(3);
			String[] mncValues = context.getResources().getStringArray(R.array.mnc_values);
			String[] mncNames = null;
			// mnc_names must line up with mnc_values index by index, since the match position is
			// reused to pick the name.
			for(int i = 0; i < mncValues.length; i++) {
				if(mncValues[i].equals(mnc)) {
					mncNames = context.getResources().getStringArray(R.array.mnc_names);
					simBuyerName = mncNames[i];
					break;
				}
			}
		} 
		
		return simBuyerName;
	}

	/**
	 * Splits a comma-separated list of operator codes and delegates to the list overload.
	 */
	public static int search4slot(String simCodes, Context context) {
		List<String> simCodeList = Arrays.asList(simCodes.split(","));
		return search4slot(simCodeList, context);
	}
	
	/**
	 * Prefers the default SIM if its code is in the list; otherwise it returns the first slot
	 * whose code is listed, or -1.
	 */
	public static int search4slot(List<String> simCodeList, Context context) {
		int subscription = getDefaultSim(context);
		String defaultSubscription = getSimCode(subscription);
		// An empty code is replaced by the literal "null", so an empty slot matches only a list
		// that contains "null", never an empty field left by splitting.
		defaultSubscription = "".equals(defaultSubscription) ? "null" : defaultSubscription;
		// Example: list ["72405", "72410"] with the default slot's code "72411" fails here; the
		// scan then returns the first slot whose code is "72405" or "72410".
		if(!simCodeList.contains(defaultSubscription)) {
			subscription = -1;
			for(int i = 0; i < getNumberOfSlots(); i++) {
				defaultSubscription = getSimCode(i);
				defaultSubscription = "".equals(defaultSubscription) ? "null" : defaultSubscription;
				if(simCodeList.contains(defaultSubscription)) {
					subscription = i;
					break;
				}
			}
		}
		return subscription;
	}	
	
    /**
     * Returns "" when there is no reflected instance or both lookups fail; the subscription value
     * is passed as the single int argument.
     */
    public static String getLine1Number(int mySubscription) {
        String phoneNumber = "";
        if(mSimClass != null && mSimInstance != null) {
            try {
                Class<?>[] parametersTypes = new Class[] {int.class};
				Method getLine1Number = mSimClass.getMethod("getLine1Number", parametersTypes);
				phoneNumber = (String) getLine1Number.invoke(mSimInstance, mySubscription);
            } catch (Exception e) {
                Log.e(LOG_TAG, "getLine1Number() error=" + e.getMessage());
                // Retries under the alternate name getLine1NumberGemini with the same int
                // parameter.
                try {
                    Class<?>[] parametersTypes = new Class[] {int.class};
    				Method getLine1NumberGemini = mSimClass.getMethod("getLine1NumberGemini", parametersTypes);
    				phoneNumber = (String) getLine1NumberGemini.invoke(mSimInstance, mySubscription);
                } catch (Exception e1) {
                    Log.e(LOG_TAG, "getLine1NumberGemini() error=" + e1.getMessage());
                }
            }
        } else {
            phoneNumber = "";
        }

        return phoneNumber;
    }

    /**
     * Uses getMethod, so only public methods, including inherited ones, count; mSimClass must be
     * non-null, which getSimOperatorName checks before calling this.
     */
    private static boolean hasMethod(String methodName, Class<?>[] simStateParametersTypes) {
        boolean hasMethod = false;
        try {
            mSimClass.getMethod(methodName, simStateParametersTypes);
            hasMethod = true;
        } catch (java.lang.NoSuchMethodException e) {
            hasMethod = false;
        }
        return hasMethod;
    }
}
