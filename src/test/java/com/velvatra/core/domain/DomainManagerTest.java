package com.velvatra.core.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvatra.TestSupport;
import com.velvatra.core.api.MCInitListener;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.util.PrefsUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** Domain switching, as a build whose isCnSDK is true runs it. */
@RunWith(RobolectricTestRunner.class)
public class DomainManagerTest {

    Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        dropDomainManager();
        CoreConfig.instance = new CoreConfig() {
            @Override
            public boolean isCnSDK() {
                return true;
            }
        };
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        dropDomainManager();
    }

    static void dropDomainManager() throws Exception {
        Field instance = DomainManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void failedRequestSwitchesToTheNextDomain() throws Exception {
        BackendServer server = TestSupport.server();
        PrefsUtil.saveString(app, "velvatra_sdk", "cur_using_domain_key", "down.example");
        CoreConfig.getInstance().initWithoutStart(app, "demo-app", "demo-key");
        final DomainManager domains = DomainManager.getInstance();
        assertEquals("https://down.example/v2/open/mmed_app", domains.replaceUrlDomain(UrlConfig.appUrl));

        final long before = server.lines.stream().filter(l -> l.startsWith("[app]")).count();
        CoreConfig.getInstance().start(new MCInitListener() {
            @Override
            public void onMediationInitFinished(MCInitResult result) {
            }
        });
        // the start fails on down.example, the CDN can't be reached, so the next local domain is
        // taken, saved, and the strategy is asked for again there
        assertTrue(TestSupport.waitFor(() -> server.lines.stream().filter(l -> l.startsWith("[app]")).count() > before
                && "api.sdk-service.example".equals(
                        PrefsUtil.getString(app, "velvatra_sdk", "cur_using_domain_key", "")), 10000));
        assertEquals("https://api.sdk-service.example/v2/open/mmed_app", domains.replaceUrlDomain(UrlConfig.appUrl));
    }

    void fail(List<String> list, String cdnAnswer, String failed) throws Exception {
        Method handle = DomainManager.class.getDeclaredMethod("handleSwitchDomain", List.class, String.class,
                String.class, String.class, int.class, String.class);
        handle.setAccessible(true);
        handle.invoke(DomainManager.getInstance(), list, cdnAnswer, failed, "https://" + failed + "/x", -1, "timeout");
    }

    @Test
    public void rotationWithAndWithoutACdnAnswer() throws Exception {
        CoreConfig.getInstance().context = app;
        DomainManager domains = DomainManager.getInstance();
        assertEquals("https://a.example/x?h=a.example", domains.replaceUrlDomain("https://a.example/x?h=a.example"));

        List<String> list = new ArrayList<>(Arrays.asList("a.example", "b.example"));
        fail(list, "", "a.example");
        assertEquals(Arrays.asList("b.example", "a.example"), list);
        assertEquals("https://b.example/x?h=b.example", domains.replaceUrlDomain("https://a.example/x?h=a.example"));

        // a failure of a host that was already demoted changes nothing
        fail(list, "", "a.example");
        assertEquals(Arrays.asList("b.example", "a.example"), list);

        fail(list, "api.c.example", "b.example");
        assertEquals(Arrays.asList("api.c.example", "a.example", "b.example"), list);
        assertEquals("https://api.c.example/x", domains.replaceUrlDomain("https://b.example/x"));

        // the CDN names the host that failed: it goes last
        fail(list, "api.c.example", "api.c.example");
        assertEquals(Arrays.asList("a.example", "b.example", "api.c.example"), list);
        assertEquals("https://a.example/x", domains.replaceUrlDomain("https://api.c.example/x"));
        assertEquals("a.example", PrefsUtil.getString(app, "velvatra_sdk", "cur_using_domain_key", ""));

        // one host alone: nothing to switch to
        List<String> single = new ArrayList<>(Arrays.asList("d.example"));
        fail(single, "", "d.example");
        assertEquals("https://a.example/x", domains.replaceUrlDomain("https://d.example/x"));
    }
}
