/*
 * Takes one key issued by StandInIssuer through listing, login, wrong PINs and unplugging by way
 * of APIService. It then loads each maker's SKF binding directly and checks that one binding
 * object follows whichever key and session key it is handed. The second test bypasses the API and
 * calls SKFInterface itself, using CryptUtilManagement to decode the exported certificate. Keys
 * are issued with this class's PIN and plugged by name before use.
 */
package org.welravio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.welravio.api.StandInKeys.ok;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welravio.base.CryptUtilManagement;
import org.welravio.base.UKeyManuEnum;
import org.welravio.base.UKeyUtils;
import org.welravio.bean.rsp.DeviceInfoRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.UKEYRole;
import org.welravio.constant.UKeyAppEnum;
import org.welravio.constant.UKeyStatEnum;
import org.welravio.skf.SKFConversionUtils;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.bean.PinInfo;
import org.welravio.skf.bean.SKFSessionKeyInfo;
import org.welravio.stub.StandInIssuer;

/**
 * A fresh stand-in key through the public API: listed as an uninitialised red key, logged in with
 * its PIN, refused with a wrong one (retries dropping), gone once unplugged.
 */
public class StandInKeyTest {

    /**
     * Keys here are issued with this PIN, and logins must present the same value to verify.
     */
    private static final String PIN = "12345678";

    private static final CryptUtilManagement CRYPT = CryptUtilManagement.getInstance();

    private static APIService api;

    @BeforeClass
    public static void startSdk() {
        api = StandInKeys.start();
    }

    @Test
    public void freshRedKeyListsLogsInRefusesWrongPinAndVanishesWhenUnplugged() {
        StandInIssuer.IssuedKey key = StandInIssuer.issue(StandInIssuer.YDX, UKEYRole.RED, PIN);
        StandInIssuer.plug(key.name());

        // listed matches on the issued serial's hex prefix. The full serial it returns is the
        // deviceName the API expects.
        DeviceInfoRsp device = StandInKeys.listed(api, key);
        assertNotNull("issued key not listed", device);
        assertEquals(UKeyStatEnum.KEY_RED_NOT_INIT.getType(), device.getRole());
        String deviceName = device.getSerialNumber();

        BaseResult<PinInfo, IBaseStatus> login = api.login(deviceName, PIN);
        assertTrue(String.valueOf(login.getStatus()), login.getResult());
        assertTrue(login.getData().isVerify());

        BaseResult<PinInfo, IBaseStatus> wrong = api.login(deviceName, "87654321");
        // A wrong PIN is not a failed call: the result stays true, isVerify is false, and the
        // remaining retries fall by one per try, giving RETRIES - 1 and then RETRIES - 2.
        assertTrue(String.valueOf(wrong.getStatus()), wrong.getResult());
        assertFalse(wrong.getData().isVerify());
        assertEquals(Long.valueOf(StandInIssuer.RETRIES - 1), wrong.getData().getPulRemainRetryCount());
        BaseResult<PinInfo, IBaseStatus> again = api.login(deviceName, "87654321");
        assertFalse(again.getData().isVerify());
        assertEquals(Long.valueOf(StandInIssuer.RETRIES - 2), again.getData().getPulRemainRetryCount());

        StandInIssuer.unplug(key.name());
        // Once unplugged, the key no longer matches any listed serial, so listed returns null.
        assertNull("unplugged key still listed", StandInKeys.listed(api, key));
    }

    /** One binding instance of each maker, moved between keys and session keys. */
    @Test
    public void oneSkfFollowsItsKeysAndSessionKeys() throws Exception {
        // Each row holds the issuer name, the UKeyManuEnum constant name and the library name
        // passed to loadSKF.
        String[][] makers = {{StandInIssuer.YDX, "YDX", "SKFInterface"}, {StandInIssuer.GUOSHI, "GUOSHI", "GsSkfApi"}};
        for (String[] maker : makers) {
            StandInIssuer.IssuedKey first = StandInIssuer.issue(maker[0], UKEYRole.RED, PIN);
            StandInIssuer.IssuedKey second = StandInIssuer.issue(maker[0], UKEYRole.RED, PIN);
            StandInIssuer.plug(first.name());
            StandInIssuer.plug(second.name());
            // A single binding is loaded per maker and serves both plugged keys in turn.
            SKFInterface skf = UKeyUtils.loadSKF(UKeyManuEnum.valueOf(maker[1]), maker[2]);
            // the certificate exported is the one of the container now open
            for (StandInIssuer.IssuedKey key : new StandInIssuer.IssuedKey[]{first, second}) {
                // openDefault opens APP2 on the named key, and closeDefault must come before the
                // same binding opens the other key.
                ok(skf.openDefault(key.name(), UKeyAppEnum.APP2_NAME.getValue(), null));
                // The decoded sign certificate must equal the one recorded for this key, so it
                // came from the key just opened and not the previous one.
                assertEquals(key.signCert(), CRYPT.getCertificateFromBase64Str(skf.exportCertificate(true).getData()));
                ok(skf.closeDefault());
            }
            ok(skf.openDefault(second.name(), UKeyAppEnum.APP2_NAME.getValue(), null));
            // a closed session key's wrapper no longer reaches the next key's handle
            SKFSessionKeyInfo closed = skf.setSymmKey(new byte[16], 1026).getData();
            ok(skf.closeHandle(closed));
            SKFSessionKeyInfo open = skf.setSymmKey(new byte[16], 1026).getData();
            // Closing the stale wrapper again must leave the newer session key usable, and cMAC on
            // it proves that. The second close's result is ignored.
            skf.closeHandle(closed);
            ok(skf.cMAC(open, new byte[16], SKFConversionUtils.getBlockCipherParam("CBC", new byte[16])));
            ok(skf.closeDefault());
        }
    }
}
