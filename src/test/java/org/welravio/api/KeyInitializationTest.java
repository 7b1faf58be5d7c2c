/*
 * Checks, through the public API, that an administrator red key initialises blue keys for each
 * job, and that those keys then log in, report their owner and storage, format, and can be
 * cleansed back. Both tests share one APIService, which StandInKeys.start creates once per class.
 * Each test builds its own keys through StandInKeys, so neither relies on keys the other left
 * behind. Order matters inside each test: the red key is logged in before it initialises or
 * cleanses a blue key, and a blue key's login leaves the red key unable to act until it logs in
 * again.
 */
package org.welravio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.welravio.api.StandInKeys.PIN;
import static org.welravio.api.StandInKeys.ok;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welravio.bean.req.UserInfoReq;
import org.welravio.bean.rsp.DeviceStorageInfoRsp;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.bean.rsp.UserInfoRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKEYRole;
import org.welravio.constant.UKeyAppEnum;
import org.welravio.skf.bean.PinInfo;
import org.welravio.stub.StandInIssuer;

public class KeyInitializationTest {

    private static APIService api;

    @BeforeClass
    public static void startSdk() {
        api = StandInKeys.start();
    }

    /**
     * Finds the key in the current device list and returns its role; it throws an AssertionError
     * when the name is not listed.
     */
    private static int role(String deviceName) {
        return StandInKeys.role(api, deviceName);
    }

    /** A fresh store: the RECORD root lists empty and there is no audit data. */
    private static void storeIsEmpty(String blue) {
        BaseResult<List<FileNodeRsp>, IBaseStatus> list = api.readEncryptedFileList(blue, "\\", "RECORD");
        // ok fails with the status and message first, so the emptiness check never runs on a
        // failed result.
        ok(list);
        assertTrue(list.getData().isEmpty());
        BaseResult<List<FileNodeRsp>, IBaseStatus> review = api.exportReviewData(blue);
        ok(review);
        assertTrue(review.getData().isEmpty());
    }

    @Test
    public void redInitialisesBlueKeysForEachJobAndTheyLogInWithTheirStorage() throws IOException {
        String red = StandInKeys.adminRed(api);
        assertEquals(1, role(red));
        // a key whose manage PIN the red key's does not open takes no owner file: the initialisation fails
        String refused = StandInKeys.plugged(api, StandInIssuer.YDX, UKEYRole.BLUE);
        // Rewriting the key's apps/APP3/user_pin file in its directory changes the PIN the
        // initialisation meets without going through the API.
        Files.write(StandInKeys.key(refused).dir().resolve("apps").resolve(UKeyAppEnum.APP3_NAME.getValue()).resolve("user_pin"),
                "other".getBytes(StandardCharsets.UTF_8));
        // The red key is still logged in from adminRed here, so the false result comes from the
        // rewritten file and not from missing rights.
        assertFalse(api.recordKeyInitialize(refused, new UserInfoReq("x", null, null, null)).getResult());
        // Jobs 2, 3 and 4 reach recordKeyInitialize, reviewKeyInitialize and
        // recordAndReviewKeyInitialize inside initialisedBlue. Each round logs the red key in
        // again because the previous round left its blue key logged in.
        for (int job = 2; job <= 4; job++) {
            ok(api.login(red, PIN));
            // the first key's storage has never been formatted
            String blue = job == 2 ? StandInKeys.initialisedBlue(api, job, true) : StandInKeys.initialisedBlue(api, job);
            // The listed role equals the job number, so a key initialised for job 3 reports role
            // 3.
            assertEquals(job, role(blue));
            BaseResult<PinInfo, IBaseStatus> login = api.login(blue, PIN);
            ok(login);
            assertTrue(login.getData().isVerify());
            storeIsEmpty(blue);
        }
    }

    @Test
    public void userAndStorageInfoFormatAndCleanse() {
        String red = StandInKeys.adminRed(api);
        String blue = StandInKeys.initialisedBlue(api, 4);
        // a blue key may not initialise others
        ok(api.login(blue, PIN));
        // With the blue key logged in, the red key's initialisation call is refused. The status is
        // compared by identity against the shared constant.
        assertSame(SDKStatusImp.UKEY_RIGHT_ERROR, api.recordKeyInitialize(red, new UserInfoReq("x", null, null, null)).getStatus());

        BaseResult<UserInfoRsp, IBaseStatus> info = api.getUserInfo(blue);
        ok(info);
        assertEquals(4, info.getData().getRole());
        // initialisedBlue names the owner "user" plus the role, so job 4 gives user4.
        assertEquals("user4", info.getData().getOwnerInfo().getUserName());
        assertNotNull(info.getData().getSignCert());
        assertNotNull(info.getData().getEncryptCert());
        assertTrue(info.getData().isFileRight());

        BaseResult<DeviceStorageInfoRsp, IBaseStatus> storage = api.getDeviceStorageInfo(blue);
        ok(storage);
        assertTrue(storage.getData().getTotalSize() > 0);
        assertTrue(storage.getData().getFreeSize() <= storage.getData().getTotalSize());
        // Storage info is refused for the red key while the blue key holds the login.
        assertSame(SDKStatusImp.UKEY_RIGHT_ERROR, api.getDeviceStorageInfo(red).getStatus());

        BaseResult<PinInfo, IBaseStatus> format = api.formatKey(blue, PIN);
        ok(format);
        assertTrue(format.getData().isVerify());
        // After a logout, a fresh login must still verify with the same PIN. This shows that
        // formatting kept the PIN while emptying the store.
        ok(api.logout(blue));
        assertTrue(api.login(blue, PIN).getData().isVerify());
        storeIsEmpty(blue);

        ok(api.login(red, PIN));
        // The red key must be logged in again before it may cleanse the blue key.
        ok(api.cleanseInitializeFile(blue));
        // Cleansing returns the blue key to role -2, the value a newly plugged blue key lists
        // with, and drops its owner info.
        assertEquals(-2, role(blue));
        assertNull(api.getUserInfo(blue).getData().getOwnerInfo());
        // A second cleanse does not quietly succeed; it reports UKEY_HAD_CLEAN.
        assertSame(SDKStatusImp.UKEY_HAD_CLEAN, api.cleanseInitializeFile(blue).getStatus());
    }
}
