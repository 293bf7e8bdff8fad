/*
 * Keeps an ordered list of candidate API hosts whose head is the current host, and rewrites
 * outgoing URLs to use it. initDomain seeds the list once from the configured hosts, then puts any
 * host saved in preferences at the front. When a request fails, tryGetDomainFromCdn takes the
 * failed URL's host and switches only if that host is the current head. It rotates the failed host
 * to the end, and may promote a host returned by a remote lookup. The lookup runs at most once per
 * 24 hours, tracked by a timestamp kept in memory and in preferences. The isTrying flag, checked
 * and set under a lock, keeps one attempt in flight. A switch updates the current host, refreshes
 * the app strategy, reports an event and saves the new host. initDomain and replaceUrlDomain do
 * nothing in overseas mode.
 */
package com.velvatra.core.domain;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.tracking.EventTracker;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.util.Codec;
import com.velvatra.core.log.Logger;
import com.velvatra.core.util.NetworkUtil;
import com.velvatra.core.util.PrefsUtil;
import com.velvatra.core.strategy.StrategyManager;
import com.velvatra.core.model.ErrorInfo;
import com.velvatra.core.report.AppDomainRequest;
import com.velvatra.core.report.BaseRequest;
import com.velvatra.core.report.RequestListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 动态切换Host地址管理
 */
public class DomainManager {
    private static final String TAG = "DomainManager";
    /**
     * Preference file shared by the two keys below.
     */
    private static final String PREFS_NAME = "velvatra_sdk";
    /**
     * Stores the epoch-millisecond time of the last completed remote lookup.
     */
    private static final String KEY_CDN_REQUEST_TIME = "cdn_request_time_key";
    /**
     * Stores the host chosen by the last switch, so initDomain can restore it after a restart.
     */
    private static final String KEY_CUR_DOMAIN = "cur_using_domain_key";
    /**
     * Minimum whole hours between remote lookups, compared against an interval that integer
     * division truncates.
     */
    private static final int CACHE_HOURS = 24;
    /**
     * A lookup result r is turned into the host "api." + r before it is compared with the list.
     */
    private static final String API_PREFIX = "api.";
    /**
     * Compared case-insensitively with the default locale's language.
     */
    private static final String LANGUAGE_RU = "ru";

    // encoded domain
    private static final String defaultDomain = Codec.decode("");
    /**
     * Used as the only list entry when isRuRegion reports true.
     */
    private static final String ruDomain = Codec.decode("");

    /**
     * Volatile so the double-checked read in getInstance sees a fully constructed object.
     */
    private static volatile DomainManager instance;

    /**
     * Guards the check-then-set of isTrying, so two failing requests cannot both start an attempt.
     */
    private final Object lock = new Object();
    /**
     * Candidate hosts in preference order; index 0 is the host in use. The wrapper synchronizes
     * each single call, but the move helpers make several calls in sequence.
     */
    private final List<String> domainList;
    /**
     * isTrying stays true from the start of an attempt until it finishes or a listener callback
     * clears it. initialized makes initDomain run its body only once.
     */
    private volatile boolean isTrying, initialized;
    /**
     * An empty currentDomain means replaceUrlDomain leaves URLs unchanged. firstDomain is the head
     * set by initDomain and is reported as the starting host. countryCode is set only when the
     * locale country is in the supported list.
     */
    private volatile String currentDomain, firstDomain, countryCode;
    /**
     * Zero means the time is not yet known in memory, so getCdnRequestTime falls back to
     * preferences.
     */
    private volatile long lastCdnRequestTime;

    private DomainManager() {
        this.domainList = Collections.synchronizedList(new ArrayList<String>());
        this.currentDomain = "";
        this.firstDomain = "";
        this.countryCode = "";

        // The country is matched only outside overseas mode and only if the list is non-empty
        // before the first getInstance call, because this check runs once.
        if (!CoreConfig.getInstance().isOverseas()
                && null != CountryCodes.SUPPORTED_COUNTRIES
                && CountryCodes.SUPPORTED_COUNTRIES.length > 0) {
            List<String> countries = Arrays.asList(CountryCodes.SUPPORTED_COUNTRIES);

            // Matched exactly against the list entries with contains, so case must agree.
            String country = Locale.getDefault().getCountry();
            if (countries.contains(country)) {
                countryCode = country;
            }
        }
    }

    /**
     * Lazily creates the single instance. The synchronized re-check stops two threads from each
     * building one.
     */
    public static DomainManager getInstance() {
        if (null == instance) {
            synchronized (DomainManager.class) {
                if (null == instance) {
                    instance = new DomainManager();
                }
            }
        }
        return instance;
    }

    /**
     * The value set here is the host that replaceUrlDomain substitutes into URLs.
     */
    void setCurrentDomain(String domain) {
        this.currentDomain = domain;
        logDomain("setCurrentDomain() >>> currentDomain = " + currentDomain);
    }

    /**
     * applyDomainSwitch calls this after changing hosts, so StrategyManager reloads the app
     * strategy for the shared context.
     */
    private void clearCache() {
        Context context = CoreConfig.getInstance().getContext();
        StrategyManager.getInstance(context).refreshAppStrategy();
    }

    /**
     * Allows a switch only when the failed host is the current head. Example: with list [A,B], a
     * failure on A returns true. A later failure on A after the list became [B,A] returns false,
     * so it is ignored.
     */
    private boolean isCanSwitchDomain(final List<String> domainList, final String failedDomain) {
        if (!TextUtils.isEmpty(failedDomain) && domainList.size() > 0) {
            String first = domainList.get(0);
            logDomain("isCanSwitchDomain() >>> firstDomain = " + first + " failedDomain = " + failedDomain);

            return failedDomain.equals(first);
        }

        return false;
    }

    /**
     * Demotes the failed host, then adopts the new head. Example: [A,B] with A failed becomes
     * [B,A], and B is set, reported and saved. With a single-entry list [A], A stays the head, so
     * nothing is set, reported or saved.
     */
    private void applyDomainSwitch(final List<String> domainList,
                                   final String failedDomain,
                                   final String failedUrl,
                                   final int errorCode,
                                   final String errorMsg) {
        if (null == domainList || domainList.size() == 0) { return; }

        if (!TextUtils.isEmpty(failedDomain)) {
            moveDomainToEnd(domainList, failedDomain);
        }

        // After the demotion the head differs from failedDomain unless it is the only entry or the
        // failed host was empty.
        String domain = domainList.get(0);
        if (!domain.equals(failedDomain)) {
            String oldDomain = failedDomain;

            setCurrentDomain(domain);
            // remove memory/database cache
            clearCache();

            // report domain switched info
            reportDomainSwitch(domain, failedUrl, errorCode, errorMsg, oldDomain);

            // save current domain to settings
            PrefsUtil.saveString(CoreConfig.getInstance().getContext(),
                    PREFS_NAME,
                    KEY_CUR_DOMAIN,
                    domain);
        }
    }

    /**
     * An empty apiResult rotates the local list. Otherwise the looked-up host is placed ahead
     * before the rotation. Example: [A,B], A failed, lookup C gives [C,A,B], then [C,B,A], and the
     * code switches to C.
     */
    private void handleSwitchDomain(final List<String> domainList,
                                    final String apiResult,
                                    final String failedDomain,
                                    final String failedUrl,
                                    final int errorCode,
                                    final String errorMsg) {
        boolean isCanSwitch = isCanSwitchDomain(domainList, failedDomain);
        logDomain("handleSwitchDomain() >>> isCanSwitch = " + isCanSwitch);

        if (!isCanSwitch) { return;}

        if (TextUtils.isEmpty(apiResult)) {
            // Apply local domain list /////////////////////////////
            applyDomainSwitch(domainList, failedDomain, failedUrl, errorCode, errorMsg);
        } else {
            // Apply domain list from API ///////////////////////////
            if (apiResult.equals(failedDomain)) {
                // The failed host is now last, so the move inside applyDomainSwitch does nothing,
                // and the next entry becomes the head.
                moveDomainToEnd(domainList, failedDomain);
            } else {
                moveDomainToFront(domainList, apiResult);
            }
            applyDomainSwitch(domainList, failedDomain, failedUrl, errorCode, errorMsg);
        }
    }

    /**
     * If reading the locale throws, the language is treated as empty, so this returns false.
     */
    private boolean isRussianLocale() {
        String language;
        try {
            language = Locale.getDefault().getLanguage();
        } catch (Exception ex) {
            language = "";
        }

        return language.equalsIgnoreCase(LANGUAGE_RU);
    }

    public boolean isRuRegion() {
        return false;
    }

    /**
     * Sets firstDomain and currentDomain to the same head; an empty or null list leaves both
     * unchanged.
     */
    private void updateFirstDomain(final List<String> domainList) {
        if (null != domainList && domainList.size() != 0) {
            firstDomain = domainList.get(0);
            setCurrentDomain(firstDomain);
        }
    }

    /**
     * An Activity is swapped for its application context before preferences are read. The
     * initialized flag is set before any list work begins.
     */
    public void initDomain(Context context) {
        if (CoreConfig.getInstance().isOverseas()) {
            return;
        }

        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }

        if (initialized) {
            return;
        }

        // mark as initialized
        initialized = true;

        List<String> localList = domainList;

        // append local domain list
        if (!isRussianLocale()) {
            localList.add(UrlConfig.getApiHost());
        }
        localList.add(defaultDomain);

        // Host saved by an earlier switch; an empty result keeps the list's own head.
        String curUseDomain = PrefsUtil.getString(context,
                PREFS_NAME,
                KEY_CUR_DOMAIN,
                "");

        if (isRuRegion()) {
            localList.clear();
            localList.add(ruDomain);

            if (TextUtils.equals(curUseDomain, UrlConfig.getApiHost())
                    || TextUtils.equals(curUseDomain, defaultDomain)) {
                curUseDomain = "";
            }
        }

        logDomain("initDomain() >>> curUseDomain = " + curUseDomain);

        // The saved host is promoted, or inserted if absent. Example: saved B with [A,B] gives
        // [B,A] and current host B.
        if (!TextUtils.isEmpty(curUseDomain)) {
            moveDomainToFront(localList, curUseDomain);
            updateFirstDomain(localList);
        } else {
            // set local first domain as new
            updateFirstDomain(localList);
        }
    }

    /**
     * @param url       请求失败的url，用于上报一些参数
     * @param errorCode 上报用的catch code
     * @param errorMsg  上报用的catch msg
     */
    public void tryGetDomainFromCdn(final String url, final int errorCode, final String errorMsg) {
        // url is the failed request, used for its host and for the report; errorCode and errorMsg
        // are only forwarded to the report.
        logDomain("tryGetDomainFromCdn() >>> start isTrying = " + isTrying + " url = " + url);
        final Context context = CoreConfig.getInstance().getContext();

        if (TextUtils.isEmpty(url)) {
            return;
        }

        // An unlocked early exit that avoids URL parsing; the flag is checked again under the
        // lock.
        if (isTrying || !NetworkUtil.isNetworkAvailable(context)) {
            return;
        }

        // A malformed URL leaves the host empty. isCanSwitchDomain then returns false, but a
        // remote lookup may still be sent.
        String host = "";
        try {
            URL urlObj = new URL(url);
            host = urlObj.getHost();
        } catch (Exception e) {
            logDomain("tryGetDomainFromCdn() >>> " + e.getMessage());
        }
        final String expiredDomain = host;

        synchronized (lock) {
            if (isTrying) {
                return;
            }

            isTrying = true;
            // Loaded under the lock so the 24-hour decision uses the latest known time.
            lastCdnRequestTime = getCdnRequestTime(context);

            if (lastCdnRequestTime > 0) {
                long curTime = System.currentTimeMillis();
                // Milliseconds to whole hours, rounded down. Example: a lookup 23h59m ago gives
                // 23, which is below 24, so only the local list rotates and no request is made.
                long intervalTime = (curTime - lastCdnRequestTime) / (1000 * 60 * 60);// in hours

                if (intervalTime < CACHE_HOURS) {
                    logDomain("tryGetDomainFromCdn() >>> intervalTime = " + intervalTime);

                    handleSwitchDomain(domainList, "", expiredDomain, url, errorCode, errorMsg);
                    // Cleared before returning, because no listener will run on this path.
                    isTrying = false;
                    return;
                }
            }

            // cdn request
            BaseRequest domainRequest = new AppDomainRequest();
            // isTrying stays true until one of the callbacks below clears it, so other failures
            // return early meanwhile.
            RequestListener listener = new RequestListener() {
                @Override
                public void onProgress(int progress) {
                    isTrying = false;
                }

                @Override
                public void onResult(int status, Object result) {
                    // Saved on every result, including null, so the 24-hour window restarts.
                    // onError saves nothing, so the next failure can try the lookup again.
                    saveRequestTime(context);

                    if (null != result) {
                        String apiResult = API_PREFIX + result.toString();
                        handleSwitchDomain(domainList, apiResult,
                                expiredDomain, url, errorCode, errorMsg);
                    } else {
                        handleSwitchDomain(domainList, "",
                                expiredDomain, url, errorCode, errorMsg);
                    }
                    isTrying = false;
                }

                @Override
                public void onError(int status, String msg, ErrorInfo error) {
                    handleSwitchDomain(domainList, "", expiredDomain,
                            url, errorCode, errorMsg);
                    isTrying = false;
                }

                @Override
                public void onStatusChanged(int status) {
                }
            };
            // A single attempt; if it fails, onError falls back to rotating the local list.
            domainRequest.needRetry = false;
            domainRequest.listener = listener;
            domainRequest.send(0);
        }
    }

    public String getDomainListUrl() {
        return UrlConfig.hostSettingUrl;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public String replaceUrlDomain(final String url) {
        if (CoreConfig.getInstance().isOverseas()) {
            return url;
        }

        try {
            // Copied once so a concurrent setCurrentDomain cannot change the value between the
            // check and its use.
            String curDomain = currentDomain;
            if (!TextUtils.isEmpty(curDomain)) {
                URL parsedUrl;
                parsedUrl = new URL(url);
                String prevDomain = parsedUrl.getHost();
                return url.replace(prevDomain, curDomain);
            }
        } catch (Exception e) {
            logDomain("replaceUrlDomain() >> exception:" + e.getMessage());
        }
        return url;
    }

    private void onDomainListUpdated(final List<String> domainList) {

    }

    /**
     * 移动到队列第一个
     */
    private void moveDomainToFront(final List<String> localList, final String domain) {
        // Index 0 leaves the list unchanged, a later index is moved to the front, and an absent
        // host is inserted at the front. remove takes out the first equal entry.
        if (!TextUtils.isEmpty(domain) && null != localList) {
            int index = localList.indexOf(domain);
            if (index > 0) {
                localList.remove(domain);
                localList.add(0, domain); // add in the front
            } else if (index < 0) {
                localList.add(0, domain); // add in the front
            }
        }
    }

    /**
     * 移动到队列最后一个
     */
    private void moveDomainToEnd(final List<String> domainList, final String expiredDomain) {
        // Example: [A,B,C] with A gives [B,C,A]. A host already last is left alone, and an absent
        // host is appended.
        if (TextUtils.isEmpty(expiredDomain) || domainList == null) {
            return;
        }
        int index = domainList.indexOf(expiredDomain);

        // 0 ~ size-1
        if (index >= 0 && index < domainList.size() - 1) {
            domainList.remove(expiredDomain);
            domainList.add(expiredDomain);
        } else if (index < 0) {
            // if expired domain missed, then add it to the end
            domainList.add(expiredDomain);
        }
    }

    /**
     * Updated in memory and in preferences, so the 24-hour limit also holds after a restart.
     */
    private void saveRequestTime(Context context) {
        lastCdnRequestTime = System.currentTimeMillis();
        PrefsUtil.saveLong(context, PREFS_NAME, KEY_CDN_REQUEST_TIME, lastCdnRequestTime);
    }

    /**
     * Uses the in-memory time first, then the saved value, and returns 0 if no lookup was ever
     * recorded.
     */
    private Long getCdnRequestTime(Context context) {
        long cdnReqTime = lastCdnRequestTime;
        if (cdnReqTime == 0) {
            cdnReqTime = PrefsUtil.getLong(context, PREFS_NAME, KEY_CDN_REQUEST_TIME, 0L);
        }
        return cdnReqTime;
    }

    /**
     * The thread id shows whether a message came from the caller or from a request callback.
     */
    private void logDomain(final String msg) {
        Logger.d(TAG, msg + " threadId = " + Thread.currentThread().getId());
    }

    /**
     * Reports the initial head, the new host, the failed URL, the last lookup time, the original
     * error and the demoted host.
     */
    private void reportDomainSwitch(final String domain,
                                    final String url,
                                    final int errorCode,
                                    final String errorMsg,
                                    final String oldDomain) {
        Context context = CoreConfig.getInstance().getContext();
        String cdnRequestTime = String.valueOf(getCdnRequestTime(context));

        EventTracker.trackDomainSwitch(firstDomain, domain, url,
                cdnRequestTime,
                String.valueOf(errorCode),
                errorMsg, oldDomain);
    }
}
