/*
 * Keeps the settings of one waterfall configuration and schedules a new WaterfallLoader built from
 * them, delaying each attempt with exponential back-off. applyConfiguration copies values out of
 * the protobuf message and fills in defaults for absent ones. It runs from the constructor, so
 * every field that scheduleLoad reads is set before the first call. handleFailure logs the error
 * and schedules again. If the scheduler refuses a loader, scheduleLoad drops currentWaterfall and
 * clears loadInProgress.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.explorestack.protobuf.StringValue;
import com.explorestack.protobuf.UInt32Value;
import com.explorestack.protobuf.UInt64Value;

import io.bidmachine.AdsFormat;
import io.bidmachine.protobuf.Waterfall;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class WaterfallController {

    /**
     * Static, so a single instance is shared by every controller.
     */
    public static final ControllerLock lock = new ControllerLock();

    public final TaggedLogger logger = new TaggedLogger("GAMDynamicWaterfallController");

    public final Context context;
    public final WaterfallListener listener;
    public final TaskScheduler scheduler;
    public final AdsFormat adsFormat;
    public final WaterfallDataProvider dataProvider;
    public final EventTracker eventTracker;
    public final LoadScheduler loadScheduler;
    public final RequestFactory requestFactory;

    public final LinkedList adUnits;

    public final AtomicBoolean loadInProgress;
    public final AtomicBoolean failed;
    public final AtomicBoolean started;
    public final AtomicInteger retryCount;

    public WaterfallLoader currentWaterfall;

    public String configurationId;
    public StringValue serverParams;
    public String refreshUrl;
    public long refreshTimeout;
    public int retryBase;
    public int maxRetryDegree;
    public int cacheSize;

    public WaterfallController(
            Context context,
            WaterfallListener listener,
            AdsFormat adsFormat,
            Waterfall.Configuration configuration,
            WaterfallDataProvider dataProvider,
            TaskScheduler scheduler,
            EventTracker eventTracker,
            RequestFactory requestFactory,
            LoadScheduler loadScheduler
    ) {
        // The application context is kept so that a controller outliving a screen does not hold on
        // to that screen's context.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.adsFormat = adsFormat;
        this.dataProvider = dataProvider;
        this.scheduler = scheduler;
        this.eventTracker = eventTracker;
        this.loadScheduler = loadScheduler;
        this.requestFactory = requestFactory;
        adUnits = new LinkedList<>();

        loadInProgress = new AtomicBoolean(false);
        failed = new AtomicBoolean(false);
        started = new AtomicBoolean(false);
        retryCount = new AtomicInteger(0);

        applyConfiguration(configuration);
    }

    public final void scheduleLoad() {
        started.set(false);
        currentWaterfall = new WaterfallLoader(
                context,
                listener,
                adsFormat,
                dataProvider,
                scheduler,
                eventTracker,
                requestFactory,
                loadScheduler,
                configurationId,
                adUnits,
                cacheSize,
                new LoaderCallback(this)
        );

        // Exponential back-off: retryBase ^ min(retries, maxRetryDegree) seconds
        int degree = Math.min(retryCount.get(), maxRetryDegree);
        // With the default base 2 and cap 5, zero retries give 1000 ms and three retries give 2^3
        // * 1000 = 8000 ms. Seven retries are capped at degree 5, giving 32000 ms.
        long delay = (long) (Math.pow(retryBase, degree) * 1000.0);
        LogUtils.log(logger, new DelayLogTask(this, delay, 1));
        // A false result means the loader was not accepted; the reference is cleared and
        // loadInProgress reset so that a later call can start over.
        if (!loadScheduler.schedule(currentWaterfall, delay)) {
            LogUtils.log(logger, new ControllerTask(this, 0));
            LogUtils.log(logger, new ControllerTask(this, 1));
            currentWaterfall = null;
            loadInProgress.set(false);
        }
    }

    public final void handleFailure(String error) {
        LogUtils.log(logger, new ObjectPairTask(15, this, error));
        scheduleLoad();
    }

    public final void applyConfiguration(Waterfall.Configuration configuration) {
        configurationId = configuration.getId();
        // The list is cleared first so units from an earlier configuration never mix with the new
        // ones; an empty or absent list leaves it empty.
        adUnits.clear();

        Collection list = configuration.getAdUnitsList();
        if (list != null && !list.isEmpty()) {
            adUnits.addAll(list);
            Collections.sort(adUnits, new IndexedComparator(23));
        }

        StringValue v = configuration.hasRefreshUrl() ? configuration.getRefreshUrl() : null;
        // refreshUrl changes only for a present, non-empty, valid value; otherwise the previous
        // value stays, which is null on first use.
        if (v != null && !TextUtils.isEmpty(v.getValue()) && UrlUtils.isValid(v.getValue())) {
            refreshUrl = v.getValue();
        }

        UInt32Value ui = configuration.hasCacheSize() ? configuration.getCacheSize() : null;
        // Absent values fall back to defaults: cache size 1, retry base 2, maximum retry degree 5
        // and refresh timeout 10000.
        cacheSize = ui != null ? ui.getValue() : 1;

        ui = configuration.hasRetryBase() ? configuration.getRetryBase() : null;
        retryBase = ui != null ? ui.getValue() : 2;

        ui = configuration.hasMaxRetryDegree() ? configuration.getMaxRetryDegree() : null;
        maxRetryDegree = ui != null ? ui.getValue() : 5;

        UInt64Value uiL = configuration.hasRefreshTimeout() ? configuration.getRefreshTimeout() : null;
        refreshTimeout = uiL != null ? uiL.getValue() : 10000L;

        // Unlike refreshUrl, an absent value here resets serverParams to null.
        serverParams = configuration.hasServerParams() ? configuration.getServerParams() : null;
    }
}
