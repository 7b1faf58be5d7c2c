/*
 * Exercises a key's session jobs through APIService: login and logout across two makers, and
 * refusals for keys that are unknown, uninitialised, not logged in or unplugged. It also covers
 * PIN change, blocking by wrong tries with an unblock from the red key, and recovery of a deleted
 * certificate file. One APIService is started per class, and each test issues its own keys through
 * StandInKeys, which gives every key the same starting PIN.
 */
package org.welravio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.welravio.api.StandInKeys.PIN;
import static org.welravio.api.StandInKeys.ok;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welravio.bean.req.UserInfoReq;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKEYRole;
import org.welravio.constant.UKeyAppEnum;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.control.IControlService;
import org.welravio.control.impl.IControlServiceImpl;
import org.welravio.skf.bean.PinInfo;
import org.welravio.stub.StandInIssuer;

public class KeyJobsTest {

    private static APIService api;

    @BeforeClass
    public static void startSdk() {
        api = StandInKeys.start();
    }

    /**
     * Requires a successful call and then reports whether the PIN verified. This tells a wrong PIN
     * (result true, verify false) apart from a failed call.
     */
    private static boolean verified(BaseResult<PinInfo, IBaseStatus> login) {
        ok(login);
        return login.getData().isVerify();
    }

    @Test
    public void loginLogoutSecondKeyAndRefusals() {
        String red = StandInKeys.plugged(api, StandInIssuer.YDX, UKEYRole.RED);
        String guoshiRed = StandInKeys.plugged(api, StandInIssuer.GUOSHI, UKEYRole.RED);
        String blue = StandInKeys.plugged(api, StandInIssuer.YDX, UKEYRole.BLUE);
        // A GUOSHI red key lists with role -1 and a plugged, uninitialised YDX blue key lists with
        // -2.
        assertEquals(-1, StandInKeys.role(api, guoshiRed));
        assertEquals(-2, StandInKeys.role(api, blue));

        // Logging out a key that was never logged in is refused rather than treated as done.
        assertSame(SDKStatusImp.UKEY_NOT_LOGGED_IN, api.logout(red).getStatus());
        assertTrue(verified(api.login(red, PIN)));
        assertTrue(verified(api.login(guoshiRed, PIN)));
        ok(api.logout(guoshiRed));
        // with no key logged in, the control service answers not logged in and reaches a key's storage with its own PIN
        IControlService control = IControlServiceImpl.getInstance();
        assertSame(SDKStatusImp.UKEY_NOT_LOGGED_IN, control.logout(red).getStatus());
        assertSame(SDKStatusImp.UKEY_NOT_LOGGED_IN, control.changePin(red, PIN, "23456789").getStatus());
        // The control service takes the device object, which is read from the uKeyWrap device map
        // under the same deviceName string the API uses.
        ok(control.getDeviceStorageInfo(control.getuKeyWrap().getDeviceMap().get(blue)));
        // An uninitialised blue key refuses login with UKEY_NOT_INITIALIZED, and a name absent
        // from the list gives UKEY_NOT_FOUND.
        assertSame(SDKStatusImp.UKEY_NOT_INITIALIZED, api.login(blue, PIN).getStatus());
        assertSame(SDKStatusImp.UKEY_NOT_FOUND, api.login("00", PIN).getStatus());
        // the interface's parameter rules run before the call
        assertSame(BaseStatusImp.PARAM_ERROR, api.login(red, "").getStatus());
        assertSame(BaseStatusImp.PARAM_ERROR, api.adminKeyInitialize(red, new UserInfoReq(null, "d", null, null)).getStatus());

        assertTrue(api.checkDeviceState(red).getData());
        // unplug takes the issued key's name, not the listed deviceName. checkDeviceState then
        // reports the plug state in its data.
        StandInIssuer.unplug(StandInKeys.key(red).name());
        assertFalse(api.checkDeviceState(red).getData());
    }

    @Test
    public void changePinUnlockAndRecover() throws Exception {
        String red = StandInKeys.adminRed(api);
        String blue = StandInKeys.initialisedBlue(api, 2);

        assertTrue(verified(api.login(blue, PIN)));
        ok(api.changePin(blue, PIN, "23456789"));
        // After the change, the old PIN still yields a successful call but no longer verifies.
        assertFalse(verified(api.login(blue, PIN)));
        assertTrue(verified(api.login(blue, "23456789")));

        // wrong tries block the blue key's user PIN; the red key unblocks it
        for (int i = 0; i < StandInIssuer.RETRIES; i++) {
            api.login(blue, "00000000");
        }
        // The && short-circuits: either the call fails, or a second call with the right PIN must
        // still not verify, which proves the block.
        assertFalse(api.login(blue, "23456789").getResult() && api.login(blue, "23456789").getData().isVerify());
        assertTrue(verified(api.login(red, PIN)));
        // unlock runs while the red key is logged in and sets the blue key's new user PIN, which
        // the next login verifies.
        ok(api.unlock(blue, "34567890"));
        assertTrue(verified(api.login(blue, "34567890")));

        assertTrue(verified(api.login(red, PIN)));
        // With every file present, recovery is refused as not needed. Deleting the certificate
        // file under APP3's files directory makes recovery needed, and recoverUKey writes the file
        // again.
        assertSame(SDKStatusImp.UKEY_NOT_NEED_RECOVER, api.recoverUKey(blue).getStatus());
        Path certFile = StandInKeys.key(blue).dir().resolve("apps").resolve(UKeyAppEnum.APP3_NAME.getValue())
                .resolve("files").resolve(UKeyFileEnum.SKF_UKEY_CERT_FILE.getFileName());
        Files.delete(certFile);
        ok(api.recoverUKey(blue));
        assertTrue(Files.exists(certFile));
    }
}
