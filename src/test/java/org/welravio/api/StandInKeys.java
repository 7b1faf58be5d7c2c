/*
 * Helpers shared by the api tests. They start the SDK on a wiped key home, issue and plug keys,
 * map each reported deviceName back to its issued key, and bring keys to a role through the public
 * API. plugged fills ISSUED, which key reads, so key only answers for names that plugged returned.
 * adminRed and initialisedBlue build on plugged, and blue initialisation needs the administrator
 * red key logged in first.
 */
package org.welravio.api;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welravio.api.impl.APIServiceImpl;
import org.welravio.bean.req.UserInfoReq;
import org.welravio.bean.rsp.DeviceInfoRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.UKEYRole;
import org.welravio.stub.StandInIssuer;

/**
 * Keys issued by the stand-in issuer and brought to a state through the public API, for the tests
 * of this package. Each test class runs in its own JVM with its own key home.
 */
final class StandInKeys {
    static final String PIN = "12345678";

    /**
     * Static, so the mapping from deviceName to issued key lasts for the JVM and is shared by
     * every test in the class.
     */
    private static final Map<String, StandInIssuer.IssuedKey> ISSUED = new HashMap<>();

    private StandInKeys() {
    }

    static APIService start() {
        // The key home is wiped before the SDK starts, so a class never sees keys issued earlier.
        // initTestEnv prepares the SDK before getInstance returns the shared service.
        StandInIssuer.wipe();
        APIServiceImpl.initTestEnv();
        return APIServiceImpl.getInstance();
    }

    /** The listed device of a key, or null. */
    static DeviceInfoRsp listed(APIService api, StandInIssuer.IssuedKey key) {
        BaseResult<List<DeviceInfoRsp>, IBaseStatus> list = api.getDeviceList();
        assertTrue(String.valueOf(list.getStatus()), list.getResult());
        for (DeviceInfoRsp device : list.getData()) {
            // Matching is by prefix, so the first listed serial that starts with the issued hex
            // prefix wins.
            if (device.getSerialNumber().startsWith(key.serialHexPrefix())) {
                return device;
            }
        }
        return null;
    }

    /** Issues and plugs a key; returns its deviceName (serial) as getDeviceList reports it. */
    static String plugged(APIService api, String vendor, UKEYRole color) {
        StandInIssuer.IssuedKey key = StandInIssuer.issue(vendor, color, PIN);
        StandInIssuer.plug(key.name());
        // listed returns null for a key that is not listed, so a key that never appears fails here
        // with a NullPointerException.
        String deviceName = listed(api, key).getSerialNumber();
        ISSUED.put(deviceName, key);
        return deviceName;
    }

    /** The stand-in key behind a deviceName that plugged gave. */
    static StandInIssuer.IssuedKey key(String deviceName) {
        return ISSUED.get(deviceName);
    }

    static int role(APIService api, String deviceName) {
        // Unlike listed, this does not check the list's result before reading its data.
        for (DeviceInfoRsp device : api.getDeviceList().getData()) {
            if (device.getSerialNumber().equals(deviceName)) {
                return device.getRole();
            }
        }
        throw new AssertionError("not listed: " + deviceName);
    }

    static void ok(BaseResult<?, IBaseStatus> result) {
        // On failure the assertion message carries the status and message, which names the
        // refusal.
        assertTrue(result.getStatus() + " " + result.getMsg(), result.getResult());
    }

    /** A red key initialised as administrator (role 1) and logged in. */
    static String adminRed(APIService api) {
        String red = plugged(api, StandInIssuer.YDX, UKEYRole.RED);
        ok(api.login(red, PIN));
        // Initialisation runs with the key logged in, and the key is logged in again afterwards so
        // callers receive it ready.
        ok(api.adminKeyInitialize(red, new UserInfoReq("admin", "office", "110", "extend")));
        ok(api.login(red, PIN));
        return red;
    }

    /** A blue key initialised by the administrator red key, which is logged in for it. */
    static String initialisedBlueWithRed(APIService api, String red, int role) {
        ok(api.login(red, PIN));
        return initialisedBlue(api, role);
    }

    /** A blue key initialised by the logged-in administrator red key with the given job (2, 3, 4). */
    static String initialisedBlue(APIService api, int role) {
        return initialisedBlue(api, role, false);
    }

    /** The same, on a key whose storage (HAFS) was never formatted when unformatted is set. */
    static String initialisedBlue(APIService api, int role, boolean unformatted) {
        // Blue keys always come from the YDX issuer with the shared PIN.
        String blue = plugged(api, StandInIssuer.YDX, UKEYRole.BLUE);
        if (unformatted) {
            // Deleting hafs/formatted in the key's directory makes its storage read as never
            // formatted; the boolean from delete is ignored.
            key(blue).dir().resolve("hafs").resolve("formatted").toFile().delete();
        }
        // The owner name carries the role, so role 3 gives user3; the last field is left null.
        UserInfoReq owner = new UserInfoReq("user" + role, "dept", "120", null);
        // Role 2 selects recordKeyInitialize, 3 selects reviewKeyInitialize, and any other value
        // selects recordAndReviewKeyInitialize, so 5 would be handled like 4.
        ok(role == 2 ? api.recordKeyInitialize(blue, owner)
                : role == 3 ? api.reviewKeyInitialize(blue, owner)
                : api.recordAndReviewKeyInitialize(blue, owner));
        return blue;
    }
}
