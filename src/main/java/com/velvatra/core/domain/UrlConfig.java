package com.velvatra.core.domain;

/**
 * 基础url(接口api、空投api、打点api)
 */
public class UrlConfig {

    ////API Start
    public static final String apiHost = "api.sdk-service.example";

    /**
     * Returns the compile-time constant, so the static URL fields below can call it during
     * initialization.
     */
    public static String getApiHost() {
        return apiHost;
    }

    public static final String appUrl = "https://" + getApiHost() + "/v2/open/mmed_app";
    public static final String rtUrl = "https://" + getApiHost() + "/v2/open/mmed_rt";
    ////API End

    ////DROP Start
    private static final String daHost = "da.sdk-service.example";

    public static String getDaHost() {
        return daHost;
    }

    public static final String daUrl = "https://" + getDaHost() + "/v2/open/mmed_da";
    ////DROP End

    ////TK Start
    private static final String tkHost = "tk.sdk-service.example";

    public static String getTkHost() {
        return tkHost;
    }

    public static final String tkUrl = "https://" + getTkHost() + "/v2/open/mmed_tk";
    ////TK End

    //ANR
    private static final String anrHost = "tk.sdk-service.example";

    public static String getAnrHost() {
        return anrHost;
    }

    public static final String anrUrl = "https://" + getAnrHost() + "/v2/open/mmed_anr";

    ////host setting
    public static final String hostSettingUrl = "https:///hostsetting/dmlist/index.html";

    ////privacy policy
    public static final String privacyPolicyUrl = "https:///gdpr/PrivacyPolicySetting.html";

}
