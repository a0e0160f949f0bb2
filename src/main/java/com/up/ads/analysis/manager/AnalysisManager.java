/*
 * Collects analytics events into a local SQLite table and holds the SDK's runtime settings as one
 * shared instance. init builds the database service on the caller's thread, then queues
 * runInitTasks on a dedicated handler thread. That task restores persisted state, starts id
 * fetching and replays events buffered in pendingEvents. addEvent turns each event into an INSERT
 * order once dbService exists and buffers it before then. After each insert the database calls
 * onDBInserted, which asks the session proxy to query events for sending; the proxy calls back
 * through the ALYDBSessionCallback methods.
 */
package com.up.ads.analysis.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.up.ads.analysis.basicdata.IdentifierFetcher;
import com.up.ads.analysis.util.Logger;
import com.up.ads.analysis.util.DataDirResolver;
import com.up.ads.analysis.util.ALYDeviceUtils;
import com.up.ads.analysis.util.store.PreferenceStore;
import com.up.ads.analysis.datasession.ALYDBSessionCallback;
import com.up.ads.analysis.datasession.ALYDBSessionProxy;
import com.up.ads.analysis.datasession.session.dbsend.DbEventSender;
import com.up.ads.analysis.db.base.ALYDBObserver;
import com.up.ads.analysis.db.helper.ALYDBService;
import com.up.ads.analysis.db.helper.ALYDBServiceImpl;
import com.up.ads.analysis.db.order.ALYDBOrder;
import com.up.ads.analysis.db.order.ALYDBOrderCallback;
import com.up.ads.analysis.db.order.ALYDBOrderFactory;
import com.up.ads.analysis.db.order.ALYDBOrderType;
import com.up.ads.analysis.eventmode.ALYEvent;
import com.up.ads.analysis.network.monitor.NetWorkMonitor;
import com.up.ads.analysis.sdk.api.ALYInitDelegate;
import com.up.ads.analysis.sdk.api.GetUerIdListener;
import com.up.ads.analysis.sdk.api.SdkBootstrap;
import com.up.ads.analysis.sdk.api.SdkConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisManager implements ALYDBSessionCallback,ALYDBObserver {

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile AnalysisManager instance = null;


	private ALYInitDelegate 		initDelegate;
	private Context					appContext;
	private ManagerConfig			config;
	private ALYDBSessionProxy 		sessionProxy;
	private ALYDBService 			dbService;

	/**
	 * Bound to the avidlyanalysis_controller thread; runInitTasks and the delayed callback posted
	 * by setUserId both run there, not on the caller's thread.
	 */
	private Handler 				handler;
	private boolean 				initialized;
	/**
	 * Wall-clock time of the last insert notification that was let through; zero until the first
	 * one, so the first is never throttled.
	 */
	private long 					lastInsertTime;
	
	/**
	 * Created lazily in getUserId and guarded by its own lock; listeners are not removed after
	 * being notified, so each later user id change calls them again.
	 */
	private List<GetUerIdListener>   userIdListeners;

	// 当程序API还没初始化的时候，添加的事件会临时缓存在这
	private Vector<ALYEvent> 		pendingEvents 		= new Vector<ALYEvent>(10);
	/**
	 * Created in runInitTasks; until then setCustomerId skips its fetchIds call.
	 */
	private IdentifierFetcher idFetcher;
	private String customerId; // 供接入方提供,程序内部是基于上次持久化的缓存
    /**
     * Can be set by disableAccessPrivacy before runInitTasks runs; runInitTasks then persists it,
     * and otherwise loads the persisted value.
     */
    private boolean disableAccessPrivacyInfo;

	public static AnalysisManager getInstance() {
		if (null == instance) {
			synchronized (AnalysisManager.class) {
				if (null == instance) {
					instance = new AnalysisManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Keeps the application context rather than the one passed in, since the manager lives for the
	 * whole process. PreferenceStore is initialised here because runInitTasks and the setters read
	 * it.
	 */
	private void initComponents(Context ctx) {
		appContext = ctx.getApplicationContext();

		HandlerThread controllerThread = new HandlerThread("avidlyanalysis_controller");
		controllerThread.start();
		handler = new Handler(controllerThread.getLooper());

		config = new ManagerConfig();
		// The session proxy reports back through this class's callback methods, so the callback is
		// wired before any query is requested.
		sessionProxy = new DbEventSender();
		sessionProxy.setDBSessionCallback(this);
		
		// 初始化持久化存储
        if(!PreferenceStore.isInitialized()) {
            PreferenceStore.init(appContext);
        }
	}

	public ManagerConfig getConfig() {
		return config;
	}

	/**
	 * Only the first call has effect; later calls return at once even with a different appKey or
	 * delegate. dbService is created here, so addEvent writes to the database from this point,
	 * even before runInitTasks has run.
	 */
	public void init(Context ctx, String appKey, String channel, boolean online, ALYInitDelegate delegate) {
		if (initialized) {
			return;
		}
		initComponents(ctx);
		
		this.initDelegate = delegate;
		SdkConfig.online = online;
		config.channel = channel;
		config.appKey = appKey;

		dbService = new ALYDBServiceImpl();
		String dbName = "channelTable" + ALYDeviceUtils.getFileSuffix(appContext) + ".db";
		dbService.initDBWith(appContext, dbName, 4);
		// Registers for inserts into EventTable2 so that onDBInserted can trigger a send query.
		dbService.addDBInsertObserver("EventTable2", this);
		
		//放到工作线程执行，init这里不耗时了
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	// 执行异步初始化
                runInitTasks(initDelegate);
            }
        }, 0);
        
		// Set right after queueing runInitTasks, which runs later on the handler thread rather
		// than inside init.
		initialized = true;
	}

	/**
	 * Turns on SdkConfig.logEnabled when a file named log.txt exists in the resolved data
	 * directory; checked only while logging is off, and any failure leaves logging as it was.
	 */
	private void checkDataDir() {
		if(!SdkConfig.logEnabled) {
			try {
				String dir = DataDirResolver.getDataDir(appContext);
				Logger.log("xxx ==> dataDir: " + dir);
				if(!TextUtils.isEmpty(dir)) {
					File dirFile = new File(dir);
					if(dirFile.exists()) {
						SdkConfig.logEnabled = (new File(dirFile, "log.txt")).exists();
						Logger.log("xxx ==> dataDir exist: " + SdkConfig.logEnabled);
					} else {
						Logger.log("xxx ==> dataDir path not exist ");
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Runs in this order on the handler thread: send-state reset, network monitor, privacy switch,
	 * customer id, stored ids, first send query, id fetching, saved server config, first-launch
	 * work, and last the replay of buffered events.
	 */
	private void runInitTasks(ALYInitDelegate delegate) {
		checkDataDir();
		
		// Queued before this method adds any event, so rows left from an earlier run are reset
		// before new ones arrive.
		resetSendState();

		// 初始化网络监听插件
		if(!NetWorkMonitor.getInstance().isRegistered()) {
			NetWorkMonitor.getInstance().register(appContext);
		}
		
		// 初始化隐私信息访问开关
		final String PRIVACY_INFO = "key_disable_access_privacy_info";
        // A true value set before init wins and is persisted as 1; otherwise the stored value
        // decides, so once disabled it stays disabled across launches.
        if (!disableAccessPrivacyInfo) {
            disableAccessPrivacyInfo = (PreferenceStore.getInt(PRIVACY_INFO) == 1);
        } else {
        	PreferenceStore.putInt(PRIVACY_INFO, 1);
        }
        config.disableAccessPrivacyInfo = disableAccessPrivacyInfo;

		// 初始化当前customerId
        final String KEY_CUSTOMER_ID = "key_customer_id" ;
        String savedCustomerId = PreferenceStore.getString(KEY_CUSTOMER_ID);
        // A non-empty in-memory id that differs from the stored one replaces it; otherwise the
        // stored one is adopted. For example stored "a" with in-memory "b" saves "b", while stored
        // "a" with an empty in-memory id sets customerId to "a".
        if(!TextUtils.isEmpty(savedCustomerId)) {
        	if(!TextUtils.isEmpty(customerId) && !savedCustomerId.equals(customerId)) {
        		savedCustomerId = customerId;
        		PreferenceStore.saveString(KEY_CUSTOMER_ID, savedCustomerId);
        	} else {
        		customerId = savedCustomerId;
        	}
        } else {
        	if(!TextUtils.isEmpty(customerId)) {
        		savedCustomerId = customerId;
        		PreferenceStore.saveString(KEY_CUSTOMER_ID, savedCustomerId);	
        	}
        }
        config.customerId = savedCustomerId;

        if(SdkConfig.logEnabled) {
       	 	Logger.log("===> xxx customerid: " + savedCustomerId);
       	 	Logger.log("===> xxx customerid: " + savedCustomerId);
       	 	Logger.log("===> xxx disableAccessPrivacyInfo: " + disableAccessPrivacyInfo);
       	 	Logger.log("===> xxx disableAccessPrivacyInfo: " + disableAccessPrivacyInfo);
        }

		// 读取持久化的用户id
		config.userId = PreferenceStore.getString("userId");
		config.deviceId = ALYDeviceUtils.getDeviceId(appContext);
		
		// 初始化上次签到时间
        config.lastCheckinTime = PreferenceStore.getLong("sp_key_last_checkin_time");
        

		// 更新旧的checkin状态
        if(!TextUtils.isEmpty(PreferenceStore.getString("checkin_key"))) {
        	PreferenceStore.putString("checkin_key", "_CI");
        }
        
        sessionProxy.requestQueryEventForSending();
        
    	if (null == idFetcher) {
    		idFetcher =new IdentifierFetcher();
    	}
        // Without a stored user id, ids are always fetched; with one, fetching is retried only
        // while no GAID is available, on at most three launches. For example counter 0 and an
        // empty GAID fetches and stores 1; once a GAID is found the counter is pinned at 3.
        if(TextUtils.isEmpty(config.userId)) {
        	idFetcher.fetchIds();
        } else {
        	// 可能第一次尝试获取ID就失败了，失败后重新尝试N次
        	final String KEY_GAID_RETRY_TIMES = "key_gaid_retry_times";
        	int retryTimes = PreferenceStore.getInt(KEY_GAID_RETRY_TIMES);
        	if(retryTimes < 3) {
        		String gaid = ALYDeviceUtils.getGaid(appContext);
        		if(TextUtils.isEmpty(gaid)) {
        			idFetcher.fetchIds();
        			PreferenceStore.putInt(KEY_GAID_RETRY_TIMES, retryTimes + 1);
        		} else {
        			PreferenceStore.putInt(KEY_GAID_RETRY_TIMES, 3);
        		}
        	}
        }
        
        // 初始化config file 文件
		File configDir = appContext.getFilesDir();
		// Reloads the server config saved by an earlier setConfig, so isSqlKeyEnabled has its
		// rules before events are replayed; setConfig writes the same text back to the file.
		String fileConfig = null;
		if(configDir.exists()) {
			File file = new File(configDir, "config_json_" + ALYDeviceUtils.getFileSuffix(appContext) + ".txt");
			if(SdkConfig.debugLog) {
				Logger.log("read Config file: " + file.getName() + ",exist: " + file.exists());
			}
			fileConfig = ALYDeviceUtils.readFile(file);
		}
		if(!TextUtils.isEmpty(fileConfig)) {
			setConfig(fileConfig);
		}
        
        idFetcher.start();

        // The delegate call and the check-in happen only on a launch that ALYDeviceUtils reports
        // as the first.
        boolean isFirstEnter = ALYDeviceUtils.isFirstEnter(appContext);
		if(isFirstEnter) {
			if(null != delegate) {
				String referrer = PreferenceStore.getString("receive_reffer");
				String userId = config.userId;
				
				if(SdkConfig.logEnabled) {
					Logger.log("===> SQL_KEY_RECEIVE_REFFER: " + referrer);
					Logger.log("===> userId: " + userId);
				}	
				
				// 把已持久化的Referrer和用户id交给接入方在后台处理
				delegate.doBackgroundOnInting(referrer, userId);
			}
			
			// needCheckin also records the current time when none was stored, so the first launch
			// checks in once and stamps the time.
			if(needCheckin()) {
        		SdkBootstrap.checkin();
        	}
		}
		
		// 添加上次缓存的事件
		if(pendingEvents.size() > 0){
			try
			{
				// Copies and clears the buffer before replaying; dbService exists by now, so
				// addEvent inserts each event instead of buffering it again. Exceptions during the
				// replay are dropped.
				Vector<ALYEvent> caches=new Vector<ALYEvent>(pendingEvents);
				pendingEvents.clear();
				int count = caches.size();
				ALYEvent tempEvent = null;
				while(count > 0) {
					tempEvent =caches.remove(0);	
					addEvent(tempEvent);
					count --;
				}
			}catch(Exception e){}
		}
	}

	/**
	 * Keeps the id in memory even before init, when config is still null. After init a non-empty
	 * id that differs from config's is persisted, set on config and, if idFetcher exists, triggers
	 * a new fetch.
	 */
	public void setCustomerId(String customerId) {
		this.customerId = customerId;

		if(null == getInstance().getConfig()) {
            return;
        }

        if(TextUtils.isEmpty(customerId)) {
            return;
        }
        
        String gCustomerId = getInstance().getConfig().customerId;
        if(!TextUtils.isEmpty(gCustomerId) && gCustomerId.equals(customerId)){
            return;
        }

		gCustomerId = customerId;
        PreferenceStore.saveString("key_customer_id", gCustomerId);
        getInstance().getConfig().customerId = gCustomerId;
        
        if(idFetcher != null) {
        	idFetcher.fetchIds();
        }
	}

	/**
	 * Prefers the id held in config, falling back to the in-memory one when config is absent or
	 * its id is empty.
	 */
	public String getCustomerId() {
        if(null == getInstance().getConfig()) {
            return customerId;
        }
        String configCustomerId = getInstance().getConfig().customerId;
        if(TextUtils.isEmpty(configCustomerId)) {
            return customerId;
        }
        return configCustomerId;
	}

    /**
     * Before init only the field is set and runInitTasks persists it later; after init it is
     * persisted and copied to config at once.
     */
    public void disableAccessPrivacy() {
        disableAccessPrivacyInfo = true;
        if(null == getInstance().getConfig()) {
            return;
        }
        PreferenceStore.putInt("key_disable_access_privacy_info", 1);
        getInstance().getConfig().disableAccessPrivacyInfo = disableAccessPrivacyInfo;
    }

    /*
     * check 上次更新时间
     */
    public boolean needCheckin() {
    	if (null == config) {
    		return false;
    	}
        // 没有初始化更新时间的数据,或者数据为空的情况下,就执行初始化
        if(config.lastCheckinTime == 0) {
            // Zero means no time was stored; recording now means a second call within the interval
            // returns false.
            updateCheckinTime();
            return true;
        }
        // 检查距上次更新时间的时间间隔,若大于21595000毫秒则进行签到
        if((System.currentTimeMillis() - config.lastCheckinTime) > 21595000L) {
            // For example a check-in 21,600,000 ms ago gives true, while one 21,000,000 ms ago
            // gives false.
            return true;
        }
        return false;
    }

    /*
     * 更新签到时间点
     */
    public void updateCheckinTime() {
    	// Does nothing before init, when config is still null.
    	if (null != config) {
    		PreferenceStore.putLong("sp_key_last_checkin_time", System.currentTimeMillis());	
    		config.lastCheckinTime = System.currentTimeMillis();
    	}
    }
    
	/**
	 * Empty ids are ignored. A new or changed id is saved, reported to the session proxy and to
	 * waiting listeners. The restart below runs on every non-empty call, changed or not, when the
	 * delegate is an APK promotion or a referrer was stored.
	 */
	public void setUserId(String userId) {
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		if (TextUtils.isEmpty(config.userId) || !config.userId.equals(userId)) {
			getConfig().userId = userId;
			PreferenceStore.putString("userId", userId);
			if (!TextUtils.isEmpty(userId)) {
				sessionProxy.notifyUserIdGot();
				
				notifyUserIdListeners();
			} 
		}
		
		// 获取到userid之后要重启reffer获取服务
		if((null != initDelegate) && (initDelegate.isApkPromotion() || !TextUtils.isEmpty(PreferenceStore.getString("receive_reffer")))) {
			// Posted one second later on the handler thread; initDelegate is checked again when
			// the task runs.
			handler.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	if(SdkConfig.debugLog) {
	            		Logger.log("===> Reffer GetterTask will restart after userid ok.");
	            	}
	            	if(null != initDelegate) {
	            		initDelegate.doSomethingAfterInit();
	            	}
	            }
	        }, 1000);
		}
	}
	
	/**
	 * Answers at once when a user id is known; otherwise the listener hears it once it is got.
	 */
	public void getUserId(GetUerIdListener listener) {
		if (null != config && !TextUtils.isEmpty(config.userId)) {
			listener.onSuccess(config.userId);
			return;
		}
		// Two locks: this guards creating the list, and the list itself guards adding and the copy
		// made in notifyUserIdListeners.
		synchronized (this) {
			if (null == userIdListeners) {
				userIdListeners = new ArrayList<GetUerIdListener>();
			}
		}
		synchronized (userIdListeners) {
			userIdListeners.add(listener);
		}
	}

	/**
	 * Copies the list under its lock and calls listeners outside it; an exception from one
	 * listener stops the rest and is swallowed.
	 */
	private void notifyUserIdListeners() {
		if(userIdListeners != null && !TextUtils.isEmpty(config.userId)) {
			try{
				ArrayList<GetUerIdListener> uiListeners = new ArrayList<GetUerIdListener>();
				synchronized(userIdListeners){
					uiListeners.addAll(userIdListeners);
				}
				for (GetUerIdListener listener : uiListeners) {
					listener.onSuccess(config.userId);
				}
			}catch(Exception ex){}
		}
	}

    /**
     * Accepts 1 to 128 characters, each printable ASCII from space (32) to tilde (126). For
     * example "ad_show" passes, while a key holding a tab or é fails.
     */
    private boolean isValidKey(String key) {
        if(TextUtils.isEmpty(key)) {
            return false;
        }
        int length = key.length();
        // 限制key的长度
        if(length > 128) {
        	if(SdkConfig.logEnabled) {
        		Logger.log("the key's length: " + length);
        	}
        	return false;
        }
        for (char c : key.toCharArray()) {
            if (c < 32 || c >= 127) {
            	if(SdkConfig.logEnabled) {
            		Logger.log("the key invalid char: " + c);
            	}
                return false;
            }
        }
        return true;
    }
    
	/**
	 * Invalid keys are disabled. A valid key is enabled unless sql_keys has an object for it; then
	 * only an "open" value of "1" enables it. An entry without "open" gets the empty string from
	 * optString, so the key is disabled.
	 */
	@SuppressWarnings("unchecked")
	public boolean isSqlKeyEnabled(String key) {
        if(!isValidKey(key)) {
            return false;
        }
        if((null != config) && (null != config.configMap)) {
        	Object keyObj = config.configMap.get("sql_keys");
        	if((null != keyObj) && (keyObj instanceof Map<?,?>)) {
	            Map<String, JSONObject> keysMap = (Map<String, JSONObject>) keyObj;
	            
	            if(keysMap.containsKey(key)) {
		            Object jsonObj = keysMap.get(key);
		            if((jsonObj != null) && (jsonObj instanceof JSONObject)) {
		            	String enable = ((JSONObject)jsonObj).optString("open");
		            	if(enable != null) {
		            		return enable.equals("1");
		            	}
		            }
		        }
	        }
        }
        // No config, no rules or no entry for the key all mean enabled.
        return true;
    }

	/**
	 * Writes the raw text to the config file before parsing, so text that then fails to parse is
	 * still saved and reloaded on the next launch; the in-memory rules change only when parsing
	 * succeeds.
	 */
	public void setConfig(String json) {
        // 判空防止持久化的内容为空字符串或者"null"字符串
        if(TextUtils.isEmpty(json) || "null".equals(json)) {
            return;
        }
		try {
			File configDir = appContext.getFilesDir();
			if(!configDir.exists()) {
				configDir.mkdirs();
			}
			File file = new File(configDir, "config_json_" + ALYDeviceUtils.getFileSuffix(appContext) + ".txt");
			if(SdkConfig.debugLog) {
				Logger.log("setConfig saved file: " + file.getName() + ",exist: " + file.exists());
			}
			ALYDeviceUtils.writeFile(json, file);
			
			JSONObject jsonObj = new JSONObject(json);
			final String configVer = jsonObj.optString("config_ver");
			final String keys = jsonObj.optString("keys");
			
			if(SdkConfig.debugLog) {
				Logger.log("ver:" + configVer);
				Logger.log("keys:" + keys);
			}
			
			if(null == config.configMap) {
				config.configMap = new ConcurrentHashMap<String, Object>();
			}
			final Map<String,JSONObject> keysMap = parseKeys(keys);
				
			// parseKeys runs before the lock, so the lock covers only swapping in the new version
			// and rules together.
			synchronized (config.configMap) {
				config.configMap.clear();
				config.configMap.put("sql_config_ver", configVer);
				config.configMap.put("sql_keys", keysMap);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps each top-level name to its value re-parsed as a JSON object. For example
	 * {"a":{"open":"1"},"b":5} yields only "a". Unparseable keys text yields an empty map.
	 */
	private Map<String, JSONObject> parseKeys(String keys) {
		Map<String,JSONObject> keysMap = new ConcurrentHashMap<String, JSONObject>();
		if(TextUtils.isEmpty(keys)) {
			return keysMap;
		}
		
		 try{
			JSONObject jsonObject =  new JSONObject(keys);
			
			
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = jsonObject.get(key).toString();

				try {
					JSONObject obj = new JSONObject(value);
					keysMap.put(key, obj);
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		 return keysMap;
	}

	public Context getAppContext() {
		return appContext;
	}

	private void resetSendState() {
		// Puts every row that is not at sendState '1' with failtime 0 back into that state, which
		// is the sendState addEvent gives new rows.
		String sql = "UPDATE " + "EventTable2" + " set sendState='1',failtime=0 WHERE " + "sendState!='1' OR failtime!=0" ;
		addOrder(ALYDBOrderFactory.createOrder(sql, ALYDBOrderType.ALYDBOrderTypeResetSendState));
	}

	public void addOrder(ALYDBOrder order) {
		if ((null != order) && (null != dbService)) {
			dbService.addOrder(order);
		}
	}

	/**
	 * Before init, when dbService is null, the event is buffered instead. Missing fields get
	 * defaults: an empty sessionId, sendState 1, and the current time for a zero timestamp.
	 */
	public void addEvent(ALYEvent event) {
		if (null != event && (null != dbService)) {
			ALYDBOrder order = new ALYDBOrder();
			order.type = ALYDBOrderType.ALYDBOrderTypeInsertData;
			if (null == event.sessionId) {
				event.sessionId = "";
			}
			if(event.sendState != 1) {
				event.sendState  = 1;
			}
			if(event.timestamp == 0) {
				event.timestamp = System.currentTimeMillis();
			}
			// 转换为 数据插入SQL语句，文本中的单引号需转义
			StringBuilder sb = new StringBuilder();
			// Single quotes are doubled so text stays inside its SQL literal: it's becomes
			// 'it''s'. A null name or data is written as the text null by String.valueOf.
			sb.append("INSERT INTO ");
			sb.append("EventTable2");
			sb.append("(key, sendState, value, msgKey, level, date) VALUES ('");
			sb.append(String.valueOf(event.eventName).replace("'", "''")).append('\'').append(',');
			sb.append(event.sendState).append(',').append('\'');
			sb.append(String.valueOf(event.eventData).replace("'", "''")).append('\'').append(',').append('\'');
			sb.append(String.valueOf(event.sessionId).replace("'", "''")).append('\'').append(',');
			sb.append(event.priority).append(',');
			sb.append(event.timestamp).append(')');

			order.sql = sb.toString();
			order.table = "EventTable2";

			dbService.addOrder(order);
		} else if (null != event) {
			// With more than 256 buffered events the loop removes the seven oldest (count 1 to 7)
			// before the new one is added, keeping the buffer near that size.
			if (pendingEvents.size() > 256) {
				int count = 0;
				while (++count < 8) {
					pendingEvents.remove(0);
				}// 删除前面较早的数据
			}
			pendingEvents.add(event);
		}

	}
	
	/**
	 * An insert within 12 ms of the last accepted one is ignored, so a burst triggers one send
	 * query. For example inserts at 1000, 1005 and 1020 ms trigger queries at 1000 and 1020 only.
	 */
	@Override
	public void onDBInserted(String tableName) {
		
		if(SdkConfig.debugLog) {
			Logger.log("onDBInserted call for tableName:" + tableName);
		}
		if(lastInsertTime > 0)
		{
			// 限定两次通知的时间间隔
			long dxTime = System.currentTimeMillis() - lastInsertTime;
			if(dxTime < 12)
			{
				if(SdkConfig.debugLog) {
					Logger.log("onDatabaseDidInsertData, 两次通知的时间太短，dxtime:" + dxTime);
				}
				return;
			}
		}
		
		lastInsertTime = System.currentTimeMillis();
		if(SdkConfig.debugLog) {
			Logger.log("onDatabaseDidInsertData, will call notifyDatabaseDidInsertEvent");
		}
		sessionProxy.requestQueryEventForSending();
	}

	@Override
	public boolean isNetworkConneted() {
		// Reports connected while the manager has no context yet.
		if(null != appContext) {
			return ALYDeviceUtils.isNetworkConnected(appContext);	
		}
		return true;
	}

	@Override
	public boolean isUserIdReady() {
        // Reads config directly, so it relies on init having created it.
        return (!TextUtils.isEmpty(getConfig().userId));
	}

	@Override
	public void requestAddQueryOrderByDbSession(ALYDBOrderCallback callback,
			Object tag) {
		// Wraps the session's callback and tag in an order queued on dbService, which exists only
		// after init.
		ALYDBOrder order = ALYDBOrderFactory.createExeVoidOrder(callback, tag);
		dbService.addOrder(order);
	}
}
