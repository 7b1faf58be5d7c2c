/*
 * Checks what SDK start leaves in place and how the key monitor behaves. It covers the native
 * library extracted under the temp directory, the monitor thread running, plug and unplug being
 * noticed by polling, and the monitor switch written to target/classes/ukey-prod.properties. Both
 * tests share one APIService and the JVM-wide System.err, which the first test redirects to count
 * toast lines. The second test turns the monitor back on at its end, and the class deletes the
 * written properties file once it finishes.
 */
package org.welravio.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.welravio.api.StandInKeys.PIN;
import static org.welravio.api.StandInKeys.ok;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welravio.base.loader.UKeyLibLoader;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKEYRole;
import org.welravio.control.impl.IControlServiceImpl;
import org.welravio.event.UKeyEventHandler;
import org.welravio.stub.StandInIssuer;

/**
 * SDK start and the key monitor: libraries extracted, monitor running, plug and unplug events
 * reaching the device cache and the toast, and the switch persisted.
 */
public class MonitorTest {

    /**
     * The path is relative, so it resolves against the working directory the tests run in.
     */
    private static final File PROD = new File("target/classes/ukey-prod.properties");

    private static APIService api;

    @BeforeClass
    public static void startSdk() {
        api = StandInKeys.start();
    }

    @AfterClass
    public static void dropPersistedSwitch() {
        PROD.delete();
    }

    /**
     * Polls the condition every 50 ms until it holds or the time runs out, then checks it once
     * more so a condition that turns true at the deadline still counts. For 3000 ms this means
     * about 60 tries.
     */
    private static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The headless toasts (log lines) shown so far for a key. */
    private static int toasts(ByteArrayOutputStream log, String name) {
        String text = new String(log.toByteArray(), StandardCharsets.UTF_8);
        // Counts matches of "Headless" followed within 20 characters by the name. A split limit of
        // -1 keeps trailing empty pieces, so n matches always give n + 1 pieces, even when the
        // text ends with a match.
        return text.split("Headless.{0,20}" + name, -1).length - 1;
    }

    @Test
    public void startedSdkMonitorsPlugAndUnplug() throws Exception {
        // Start extracts libraries under java.io.tmpdir/key-lib, and the walk searches every level
        // below it for the SKF library.
        File libs = new File(System.getProperty("java.io.tmpdir"), "key-lib");
        assertTrue(Files.walk(libs.toPath()).anyMatch(p -> p.endsWith("libSKFInterface.so")));
        assertTrue(api.getUKeyMonitorEnabled().getData());
        assertTrue(UKeyEventHandler.getInstance().isThreadRunning());
        // starting the libraries again in the same JVM keeps the lock it holds
        UKeyLibLoader.initLib(true);
        UKeyLibLoader.initLib(true);

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Redirecting before the key is plugged lets the plug toast be captured. The finally block
        // restores the stream even when an assertion fails.
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            String red = StandInKeys.plugged(api, StandInIssuer.YDX, UKEYRole.RED);
            ok(api.login(red, PIN));
            String name = StandInKeys.key(red).name();
            // events are seen by polling: the plug must be seen before the unplug
            assertTrue(within(3000, () -> toasts(log, name) == 1));
            StandInIssuer.unplug(name);
            // After the unplug, the device map must drop the deviceName and a second toast must
            // appear, both within the polling window.
            assertTrue(within(3000, () -> !IControlServiceImpl.getInstance().getuKeyWrap().getDeviceMap().containsKey(red)));
            assertTrue(within(3000, () -> toasts(log, name) == 2));
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void switchingTheMonitorPersistsAndGatesTheApi() throws Exception {
        // Switching the monitor off writes UKEY_MONITOR=false to the properties file, which is
        // read back here.
        ok(api.setUKeyMonitorEnabled(false));
        Properties saved = new Properties();
        saved.load(Files.newInputStream(PROD.toPath()));
        assertFalse(Boolean.parseBoolean(saved.getProperty("UKEY_MONITOR")));
        // The thread may still run right after the call, so its stop is polled, while the restart
        // is checked at once.
        assertTrue(within(3000, () -> !UKeyEventHandler.getInstance().isThreadRunning()));
        // With the monitor off, the device list is refused as UKEY_NOT_USED, and it works again
        // once the monitor is on.
        assertSame(SDKStatusImp.UKEY_NOT_USED, api.getDeviceList().getStatus());

        ok(api.setUKeyMonitorEnabled(true));
        assertTrue(UKeyEventHandler.getInstance().isThreadRunning());
        ok(api.getDeviceList());
    }
}
