/*
 * Uploads collected location data on a Looper thread while keeping per-network daily traffic
 * limits. UploadManager owns an UploadController and gives it the inner UploadBusiness, which the
 * controller calls back to decide how much to send. UploadBusiness then reads rows from
 * DataManager, packs and sends them through CollectionUploader, charges the traffic to the day's
 * counter and deletes what was sent. The daily counters and the current day of year live in
 * key-value storage and are zeroed whenever the stored day differs from today. init creates the
 * Handler and registers the network listener, and destroy undoes both.
 */
package com.amap.location.collection.uploadsave.upload;

import android.os.Handler;
import android.os.Looper;

import com.amap.location.collection.CollectionConfig;
import com.amap.location.collection.builder.UploadBufferBuilder;
import com.amap.location.collection.common.CollectionUploader;
import com.amap.location.collection.uploadsave.save.DataManager;
import com.amap.location.collection.utils.AESUtil;
import com.amap.location.collection.utils.RSAUtil;
import com.amap.location.support.AmapContext;
import com.amap.location.support.header.HeaderConfig;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.status.StatusChangeListener;
import com.amap.location.support.storage.IKeyValueStorer;
import com.amap.location.support.util.GZipUtil;

import java.util.Calendar;
import java.util.concurrent.Executor;

/**
 * 上传管理
 */
public class UploadManager {
    private static final String TAG = "UploadManager";
    // 一天已上传的wifi数据大小
    private static final String UPLOADED_WIFI_SIZE = "uploaded_wifi_size";
    // 一天已上传的gprs数据大小
    private static final String UPLOADED_GPRS_SIZE = "uploaded_gprs_size";
    // 今天的标识
    private static final String TODAY_VALUE = "today_value";

    /**
     * Name of the key-value storage that holds the daily counters and the stored day.
     */
    private static final String AMAP_LOCATION_COLLECTOR = "AMAP_LOCATION_COLLECTOR";

    // 每次从数据库获取数据的最大条数
    private static final int GET_DB_ITEMS_ONCE_MAX_COUNT = 10000;
    // wifi上传时，单次请求最大上传的流量
    private static final int MAX_WIFI_UPLOAD_SIZE_PER_REQUEST = 500 * 1024;
    // 非wifi上传时，单次请求最大上传的流量
    private static final int MAX_MOBILE_UPLOAD_SIZE_PER_REQUEST = 50 * 1024;
    // 自动上传周期
    private static final int AUTO_UPLOAD_INTERVAL = 5 * 60 * 1000;
    // 上传超时时间
    private static final int NETWORK_TIMEOUT = 20 * 1000;
    /**
     * Thread that init uses for mHandler and passes on to the controller.
     */
    private Looper mLooper;
    /**
     * Created only in init and set to null in destroy, so network-change posts are skipped outside
     * that window.
     */
    private Handler mHandler;
    private DataManager mDataManager;
    private UploadController mUploadController;
    private UploadBusiness mUploadBusiness;
    // 上传配置
    private CollectionConfig mConfig;
    private IKeyValueStorer mSp;

    /**
     * Only stores dependencies and checks the stored day; no listener or Handler exists until
     * init.
     */
    public UploadManager(Looper looper, DataManager dataManager, CollectionConfig config) {
        mLooper = looper;
        mDataManager = dataManager;
        mConfig = config;

        mUploadController = new UploadController();
        mUploadBusiness = new UploadBusiness();

        mSp = AmapContext.getKeyValueStorerManager().create(AMAP_LOCATION_COLLECTOR);
        // Zeroes yesterday's counters at startup so the first quota query already sees today's
        // values.
        if(!isToday()) {
            resetTodayUploadedInfo();
        }
    }

    /**
     * 网络类型为wifi或者配置允许非wifi上传，则允许上传
     */
    private boolean checkAllowUpload() {
        //获取粗略网络类型用于上传，2为wifi
        return (AmapContext.getTelephonyManager().getNetworkCoarseType() == 2) || mConfig.getUploadConfig().isNonWifiUploadEnabled();
    }

    /**
     * 从存储中获取int型数据
     */
    private int getIntValue(String name, int defaultValue) {
        if(mSp != null) {
            return mSp.getInt(name, defaultValue);
        }
        return defaultValue;
    }

    /**
     * 是否是今天，依靠存储中保存的数据判断
     */
    private boolean isToday() {
        // The stored day defaults to 0 and DAY_OF_YEAR starts at 1, so a fresh store is never
        // treated as today and gets reset.
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == getIntValue(TODAY_VALUE, 0);
    }

    /**
     * 将int型数据保存到存储中
     */
    private void putIntValue(String name, int value) {
        if(mSp != null) {
            mSp.putInt(name, value);
            mSp.save();
        }
    }

    /**
     * 不是今天时，将标识重置为今天且流量使用情况也清零
     */
    private void resetTodayUploadedInfo() {
        // Each putIntValue saves right away, so each of the three values is persisted on its own.
        putIntValue(TODAY_VALUE, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        putIntValue(UPLOADED_WIFI_SIZE, 0);
        putIntValue(UPLOADED_GPRS_SIZE, 0);
    }

    private void tryUpload() {
        try {
            if(checkAllowUpload()) {
                // Only tried on wifi or when non-wifi upload is enabled; any exception is logged
                // so a failed attempt never escapes to init or the posted Runnable.
                mUploadController.tryUpload(500);
            }
        } catch (Throwable e) {
            ALLog.d(e);
        }
    }

    /**
     * 通信层数据包
     *
     * @param data 待上传的数据包
     * @return 通信层数据包
     */
    public static byte[] wrapFinalUploadData(UploadData data) {
        // Stays null unless every step succeeds, so callers treat null as nothing to send.
        byte[] uploadData = null;
        try {
            // An AES key is created from the process name and RSA-encrypted, and the header is
            // AES-encrypted with the process name, before both go into the buffer.
            byte[] encryptKey = RSAUtil.encrypt(AESUtil.createKey(HeaderConfig.getProcessName()));
            byte[] header = AESUtil.encrypt(HeaderConfig.getProcessName(), UploadBufferBuilder.getInstance().createHeader());
            if (encryptKey != null && header != null && data != null && data.mDataList.size() > 0) {
                // The buffer holding the key, header and records is gzip-compressed as the final
                // request body.
                uploadData = GZipUtil.compress(UploadBufferBuilder.getInstance().createUploadData(encryptKey, header, data.mDataList));
            }
        } catch (Exception e) {
            ALLog.d(e);
        }
        return uploadData;
    }

    /**
     * 扣除流量
     * @param networkType wifi(2)或者gprs(1)，只处理这两种网络情况
     * @param data 有可能是已经发布的数据，也可能是待上传的数据，自行类型转换
     */
    public synchronized void decreaseUploadQuota(int networkType, Object data) {
        // Also called with quota data from the controller, so null is ignored instead of being
        // cast.
        if(data == null) {
            return;
        }

        // Checked first so traffic spent just after midnight counts toward the new day, not
        // yesterday.
        if(!isToday()) {
            resetTodayUploadedInfo();
        }
        UploadData uploadData = (UploadData) data;
        // Adds mTotalSize to the counter for that network; any other network type changes nothing.
        // Example: 120000 used plus a 30000-byte upload stores 150000.
        if(networkType == 2) {
            //获取已使用+上传的数据=获取已上传的总流量
            int used = getIntValue(UPLOADED_WIFI_SIZE, 0);
            int total = uploadData.mTotalSize;
            putIntValue(UPLOADED_WIFI_SIZE, used + total);
        } else if (networkType == 1) {
            int used = getIntValue(UPLOADED_GPRS_SIZE, 0);
            int total = uploadData.mTotalSize;
            putIntValue(UPLOADED_GPRS_SIZE, used + total);
        }

    }

    /**
     * 删除已经上传的数据
     * @param data 为空时不处理
     */
    public synchronized void deleteUploadedData(UploadData data) {
        // Removes the sent rows from DataManager so the next getUploadData does not return them
        // again.
        if(data != null) {
            mDataManager.delete(data);
        }
    }

    /**
     * 销毁
     */
    public void destroy() {
        // Listener removal and controller teardown are guarded, but the Handler cleanup below runs
        // anyway and expects init to have created mHandler.
        try {
            mUploadController.destroy();
            AmapContext.getSwitchManager().removeStatusListener(mNetworkChangeListener);
        } catch (Throwable e) {
            ALLog.d(e);
        }

        // Drops upload Runnables that are still queued, and clearing mHandler makes later network
        // events post nothing.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    /**
     * 获取待上传数据
     * @param isLocatorType true有定位的，false无定位的
     * @param maxDataCount 最大条数
     * @param maxDataSize 最大流量 单位byte
     * @return 待上传的数据信息
     */
    public synchronized UploadData getUploadData(boolean isLocatorType, int maxDataCount, long maxDataSize) {
        // Synchronized with the quota and delete methods, so a read never overlaps with a delete.
        return mDataManager.get(isLocatorType, maxDataCount, maxDataSize);
    }

    /**
     * 获取指定网络类型当天剩余的流量
     * @param networkType 仅支持传入wifi(2)和gprs(1)
     * @return 有效值大于0
     */
    public synchronized long getUploadQuota(int networkType) {
        // Daily limit from config minus today's counter. Example: a wifi limit of 1000000 with
        // 600000 used gives 400000. Any type other than 1 or 2 returns 0.
        int quota = 0;
        if(networkType == 2) {
            if(!isToday()) {
                resetTodayUploadedInfo();
            }
            quota = mConfig.getUploadConfig().getMaxWifiUploadSizePerDay() - getIntValue(UPLOADED_WIFI_SIZE, 0);
        } else if (networkType == 1) {
            if(!isToday()) {
                resetTodayUploadedInfo();
            }
            quota = mConfig.getUploadConfig().getMaxMobileUploadSizePerDay() - getIntValue(UPLOADED_GPRS_SIZE, 0);
        }
        return quota;
    }

    /**
     * 初始化
     */
    public void init() {
        // Must come before registering the listener, because the listener posts to mHandler.
        mHandler = new Handler(mLooper);
        mUploadController.init(mUploadBusiness, mLooper);
        AmapContext.getSwitchManager().addStatusListener(mNetworkChangeListener);
        // Makes one upload attempt right away instead of waiting for a network change.
        tryUpload();
    }

    /**
     * 网络切换监听
     */
    private StatusChangeListener mNetworkChangeListener = new StatusChangeListener() {
        @Override
        public void onChange(int action, boolean added, int oldType, int newType) {
            // Action 3 is the only one this listener handles, as returned by getAction below.
            if(action == getAction()) {
                // 仅在有网络时尝试上传
                if(AmapContext.getTelephonyManager().getNetworkCoarseType() != 0) {
                    // Read once into a local so a destroy on another thread cannot null it between
                    // the check and the post.
                    Handler handler = mHandler;
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UploadManager.this.tryUpload();
                                } catch (Throwable e) {
                                    ALLog.d(e);
                                }
                            }
                        });
                    }
                }

            }
        }

        @Override
        public int getAction() {
            // 网络变化
            return 3;
        }
    };

    /**
     * 业务接口实现
     */
    private class UploadBusiness implements UploadController.IUploadBusiness {
        /**
         * Chooses which group is sent next, located data when true and the others when false. It
         * starts with located data.
         */
        private boolean mIsLocatorType = true;
        @Override
        public long getIntervalOfAutoUpload() {
            return AUTO_UPLOAD_INTERVAL;
        }

        @Override
        public int getUploadTimeout() {
            return NETWORK_TIMEOUT;
        }

        @Override
        public Object getUploadData(long totalUploadSize) {
            // Always fetches up to 10000 rows, limited in bytes by the size this class returned
            // from getTotalSizeToUpload.
            if(mIsLocatorType) {
                return UploadManager.this.getUploadData(true, GET_DB_ITEMS_ONCE_MAX_COUNT, totalUploadSize);
            } else {
                return UploadManager.this.getUploadData(false, GET_DB_ITEMS_ONCE_MAX_COUNT, totalUploadSize);
            }
        }

        /**
         * Moves to the other group when the current one is empty, or when it is under 512000 bytes
         * while the other is over that. Example: 3000 located bytes and 614400 other bytes switch
         * to the others, and 614400 is then capped to 512000.
         */
        @Override
        public long getTotalSizeToUpload() {
            // 有定位和无定位轮流上传
            if(mIsLocatorType) {
                int total = mDataManager.getTotalLocatorDataSize();
                if(total <= 0) {
                    mIsLocatorType = false;
                } else if(total < MAX_WIFI_UPLOAD_SIZE_PER_REQUEST && mDataManager.getTotalOthersDataSize() > MAX_WIFI_UPLOAD_SIZE_PER_REQUEST) {
                    mIsLocatorType = false;
                }
            } else {
                int total = mDataManager.getTotalOthersDataSize();
                if(total <= 0) {
                    mIsLocatorType = true;
                } else if(total < MAX_WIFI_UPLOAD_SIZE_PER_REQUEST && mDataManager.getTotalLocatorDataSize() > MAX_WIFI_UPLOAD_SIZE_PER_REQUEST) {
                    mIsLocatorType = true;
                }
            }
            // 查询当前是有定位还是无定位
            if(mIsLocatorType) {
                // 有定位的总大小
                int total = mDataManager.getTotalLocatorDataSize();
                // Totals of 4000 bytes or less are returned as they are. Anything larger is
                // replaced by the wifi per-request size, even if the real total is smaller.
                if(total > 4000) {
                    // 数据较多时按单次请求上限获取
                    total = MAX_WIFI_UPLOAD_SIZE_PER_REQUEST;
                }
                return total;
            } else {
                int total = mDataManager.getTotalOthersDataSize();
                if(total > 4000) {
                    // 数据较多时按单次请求上限获取
                    total = MAX_WIFI_UPLOAD_SIZE_PER_REQUEST;
                }
                return total;
            }
        }

        @Override
        public void onUploadCancelByNetwokChanged() {

        }

        @Override
        public void onUploadFinish(int result) {

        }

        @Override
        public boolean enableUpload(int networkType) {
            // Wifi is always allowed; mobile only when config enables non-wifi upload; every other
            // type is refused.
            if(networkType == 2) {
                return true;
            } else if (networkType == 1){
                return mConfig.getUploadConfig().isNonWifiUploadEnabled();
            } else {
                return false;
            }
        }

        @Override
        public void onInit() {

        }

        @Override
        public void onDestroy() {

        }

        @Override
        public boolean doUpload(Object data) {
            UploadData uploadData = (UploadData) data;
            byte[] uploadBuffer = UploadManager.wrapFinalUploadData(uploadData);
            // Packing fails for an empty list, so a null buffer or no records means nothing is
            // sent and false is returned.
            if (uploadBuffer != null && uploadData != null && uploadData.mDataList.size() > 0) {
                // The request type is taken from the first record only, so all records in one
                // batch are assumed to share that type.
                return CollectionUploader.doUpload(uploadData.mDataList.get(0).getType(), uploadBuffer);
            } else {
                return false;
            }
        }

        @Override
        public Executor getExecutor() {
            // No executor is supplied here.
            return null;
        }

        @Override
        public void decreaseUploadQuota(int networkType, Object data) {
            UploadManager.this.decreaseUploadQuota(networkType, data);
        }

        @Override
        public void deleteUploadedData(Object data) {
            UploadData uploadData = (UploadData) data;
            UploadManager.this.deleteUploadedData(uploadData);
            // Flipped after each delete so the two groups take turns, before getTotalSizeToUpload
            // applies its own switching.
            mIsLocatorType = !mIsLocatorType;
        }

        @Override
        public long getUploadQuota(int networkType) {
            return  UploadManager.this.getUploadQuota(networkType);
        }

        @Override
        public long getUploadSizePerRequest(int networkType) {
            // Wifi requests may carry 500 KB; every other network type is held to 50 KB.
            return (networkType == 2) ? MAX_WIFI_UPLOAD_SIZE_PER_REQUEST : MAX_MOBILE_UPLOAD_SIZE_PER_REQUEST;
        }

        @Override
        public int getMaxFailCount() {
            // Limit on failed uploads, read from the upload config on each call.
            return mConfig.getUploadConfig().getMaxUploadFailCount();
        }
    }
}
