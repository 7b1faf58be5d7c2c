/*
 * Tests audit data and PIN changes through the API, against one SDK and one admin red key that are
 * created once and shared by both tests. The first test reports a record as audit data from a role
 * 4 blue key and checks that the export hides both name and content. It then decrypts the item
 * while logged in with each key. The second test changes the red key's login and manage PINs,
 * checks that the old ones are refused, and restores both so the shared key still logs in with
 * PIN.
 */
package org.welravio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.welravio.api.StandInKeys.PIN;
import static org.welravio.api.StandInKeys.ok;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.skf.SKFStatus;
import org.welravio.stub.StandInPki;

public class AuditAndKeyPinTest {

    private static APIService api;
    private static String red;

    @BeforeClass
    public static void startSdk() {
        api = StandInKeys.start();
        red = StandInKeys.adminRed(api);
    }

    @Test
    public void reportedAuditDataExportsEncryptedAndDecryptsWithItsWriter() {
        // The number passed here comes back below as the user name "user4" and as role 4.
        String blue = StandInKeys.initialisedBlue(api, 4);
        ok(api.login(blue, PIN));
        byte[] data = "audited".getBytes(StandardCharsets.UTF_8);
        ok(api.reportReviewData(blue, "\\cases", "a1.txt", "RECORD", data));

        BaseResult<List<FileNodeRsp>, IBaseStatus> export = api.exportReviewData(blue);
        ok(export);
        assertEquals(1, export.getData().size());
        FileNodeRsp item = export.getData().get(0);
        // The exported name must not reveal the plain file name, and the data must differ from the
        // plain bytes.
        assertFalse(item.getName().contains("a1.txt"));
        assertFalse(Arrays.equals(data, item.getData()));

        // the writer's own review key, then the red key's, both decrypt it and name the writer
        for (String decrypting : Arrays.asList(blue, red)) {
            ok(api.login(decrypting, PIN));
            // The first argument stays the blue key in both rounds; only the logged-in key
            // changes.
            BaseResult<FileNodeRsp, IBaseStatus> plain = api.decryptReviewData(blue, item.getName(), item.getData());
            ok(plain);
            // The decrypted name joins the type, the directory and the file: "\RECORD" + "\cases"
            // + "\a1.txt".
            assertEquals("\\RECORD\\cases\\a1.txt", plain.getData().getName());
            assertArrayEquals(data, plain.getData().getData());
            assertEquals("user4", plain.getData().getUserName());
            assertEquals(4, plain.getData().getRole());
        }
    }

    @Test
    public void changeKeyPinChangesLoginAndManagePins() {
        ok(api.login(red, PIN));
        ok(api.changeKeyPin(red, PIN, "87654321", StandInPki.MANAGE_PIN, "manage-new"));
        // A wrong PIN comes back as a result whose PinInfo has isVerify false, not as an error.
        assertFalse(api.login(red, PIN).getData().isVerify());
        assertTrue(api.login(red, "87654321").getData().isVerify());

        // The manage PIN given as old is the one just replaced, so the change is refused with the
        // key's own status.
        BaseResult<Boolean, IBaseStatus> wrongOld = api.changeKeyPin(red, null, null, StandInPki.MANAGE_PIN, "other");
        assertSame(SKFStatus.SAR_PIN_INCORRECT, wrongOld.getStatus());
        // the new manage PIN is the one the key now checks
        ok(api.changeKeyPin(red, "87654321", PIN, "manage-new", StandInPki.MANAGE_PIN));
        assertTrue(api.login(red, PIN).getData().isVerify());
        assertNotEquals(null, api.getUserInfo(red).getData());
    }
}
