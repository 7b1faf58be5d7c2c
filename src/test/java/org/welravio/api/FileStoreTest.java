/*
 * Tests the encrypted file store end to end through the API: write, read, list, export with
 * signature checks, delete, existence checks, imports, permission refusals and one issuer's keys.
 * The SDK, an admin red key and a logged-in role 4 blue key are set up once and shared by every
 * test. Files written by one test therefore stay for the others, and a test that logs another key
 * in ends by logging the blue key back in. "RECORD" and "REVIEW" are the names of the file type
 * constants that pick the storage root.
 */
package org.welravio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.welravio.api.StandInKeys.PIN;
import static org.welravio.api.StandInKeys.ok;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welravio.base.CryptUtilManagement;
import org.welravio.bean.req.InputFileReq;
import org.welravio.bean.req.UserInfoReq;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKEYRole;
import org.welravio.stub.StandInIssuer;

public class FileStoreTest {

    private static final String RECORD = "RECORD";

    private static APIService api;
    private static String red;
    private static String blue;

    @BeforeClass
    public static void startSdk() {
        api = StandInKeys.start();
        red = StandInKeys.adminRed(api);
        blue = StandInKeys.initialisedBlue(api, 4);
        ok(api.login(blue, PIN));
    }

    /**
     * A new temporary folder for each test, removed afterwards; only the local import uses it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void encryptedFilesWriteReadListExportVerifyDelete() throws Exception {
        ok(api.createEncryptedDir(blue, "\\docs", RECORD));
        ok(api.writeEncryptedFile(blue, "\\docs", "a.txt", RECORD, bytes("alpha")));
        BaseResult<byte[], IBaseStatus> read = api.readEncryptedFile(blue, "\\docs", "a.txt", RECORD);
        ok(read);
        assertArrayEquals(bytes("alpha"), read.getData());

        // The listing is a tree: each directory node carries its entries under getChildren.
        BaseResult<List<FileNodeRsp>, IBaseStatus> list = api.readEncryptedFileList(blue, "\\", RECORD);
        ok(list);
        assertEquals("docs", list.getData().get(0).getName());
        assertEquals("a.txt", list.getData().get(0).getChildren().get(0).getName());

        // The export carries a signature in getDataSign, as well as the plain content and the
        // writer's name; verifyFile checks that signature below.
        BaseResult<List<FileNodeRsp>, IBaseStatus> export = api.exportFile(blue, "\\docs", "a.txt", RECORD, true);
        ok(export);
        FileNodeRsp exported = export.getData().get(0);
        assertArrayEquals(bytes("alpha"), exported.getData());
        assertEquals("user4", exported.getUserName());
        assertNotNull(exported.getDataSign());
        assertTrue(api.verifyFile(blue, exported.getData(), exported.getDataSign()).getData().isVerify());
        // Changing one letter of the content makes the same signature fail to verify.
        assertFalse(api.verifyFile(blue, bytes("alphA"), exported.getDataSign()).getData().isVerify());
        // certificates that form no chain (two leaves) fail the chain check
        X509Certificate signCert = StandInKeys.key(blue).signCert();
        // A signed structure whose certificate list is two unrelated leaf certificates. The
        // expected status is the chain failure, not a signature mismatch.
        byte[] twoLeaves = CryptUtilManagement.getInstance().p7BuildSignData(Arrays.asList(signCert,
                StandInKeys.key(red).signCert()), signCert, new byte[32], new byte[0], new byte[64]);
        assertSame(SDKStatusImp.CERTIFICATE_CHAIN_VERIFICATION_FAILED, api.verifyFile(blue, exported.getData(), twoLeaves).getStatus());
        // a file of the audit area is signed under the key's own child certificate and verifies too
        ok(api.writeEncryptedFile(blue, "\\docs", "r.txt", "REVIEW", bytes("review")));
        FileNodeRsp reviewed = api.exportFile(blue, "\\docs", "r.txt", "REVIEW", true).getData().get(0);
        assertTrue(api.verifyFile(blue, reviewed.getData(), reviewed.getDataSign()).getData().isVerify());

        ok(api.deleteEncryptedFile(blue, "\\docs", "a.txt", RECORD));
        // After a delete, the read reports FILE_NOT_FOUND rather than empty data.
        assertSame(SDKStatusImp.FILE_NOT_FOUND, api.readEncryptedFile(blue, "\\docs", "a.txt", RECORD).getStatus());
        // a folder is deleted with what it holds, and leaves the listing
        ok(api.writeEncryptedFile(blue, "\\docs\\sub", "b.txt", RECORD, bytes("beta")));
        // Deleting "\docs" also removes "\docs\sub" and its file.
        ok(api.deleteEncryptedDir(blue, "\\docs", RECORD));
        // A null file name asks about the directory itself, and false means only check, do not
        // create.
        assertFalse(api.checkEncryptedExist(blue, "\\docs", null, RECORD, false).getData());
        assertFalse(api.readEncryptedFileList(blue, "\\", RECORD).getData().stream().anyMatch(n -> "docs".equals(n.getName())));
    }

    /**
     * Checks that the key's disk holds no plain names or content, that reads need a login, and
     * that a stray file in the record root does not stop reading after a new login.
     */
    @Test
    public void storedEncryptedAndReadableAgainAfterLogin() throws IOException {
        ok(api.writeEncryptedFile(blue, "\\secret", "plain-name.txt", RECORD, bytes("plain content")));
        // The key's storage on disk; its "record" folder matches the "\record" root of the RECORD
        // type.
        Path hafs = StandInKeys.key(blue).dir().resolve("hafs").resolve("root");
        try (Stream<Path> files = Files.walk(hafs)) {
            for (Path file : files.collect(Collectors.toList())) {
                assertFalse(file.toString(), file.toString().contains("plain-name") || file.toString().contains("secret"));
                if (Files.isRegularFile(file)) {
                    // ISO-8859-1 maps every byte to one character, so any file content can be
                    // searched as text.
                    assertFalse(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("plain content"));
                }
            }
        }
        // a name on the key that does not decrypt leaves the other files readable
        Path foreign = Files.write(hafs.resolve("record").resolve("AAAA"), bytes("foreign"));
        ok(api.logout(blue));
        // After logout the read is refused with UKEY_NOT_LOGGED_IN instead of being served from
        // memory.
        assertSame(SDKStatusImp.UKEY_NOT_LOGGED_IN, api.readEncryptedFile(blue, "\\secret", "plain-name.txt", RECORD).getStatus());
        ok(api.login(blue, PIN));
        assertArrayEquals(bytes("plain content"), api.readEncryptedFile(blue, "\\secret", "plain-name.txt", RECORD).getData());
        // The stray file is removed and the key logged in again, so later tests start from a login
        // without it.
        Files.delete(foreign);
        ok(api.logout(blue));
        ok(api.login(blue, PIN));
    }

    @Test
    public void existenceCheckCreatesWhatIsMissingAndPlainCopiesReadFirst() {
        // With false the check only reports; with true it creates the missing directory or empty
        // file, which the next check with false then finds.
        assertFalse(api.checkEncryptedExist(blue, "\\made", null, RECORD, false).getData());
        ok(api.checkEncryptedExist(blue, "\\made", null, RECORD, true));
        assertTrue(api.checkEncryptedExist(blue, "\\made", null, RECORD, false).getData());
        ok(api.checkEncryptedExist(blue, "\\made", "empty.txt", RECORD, true));
        assertTrue(api.checkEncryptedExist(blue, "\\made", "empty.txt", RECORD, false).getData());
        ok(api.createEncryptedFile(blue, "\\made", "new.txt", RECORD));
        // Creating an existing file is refused with FILE_HAVE_GEN instead of overwriting it.
        assertSame(SDKStatusImp.FILE_HAVE_GEN, api.createEncryptedFile(blue, "\\made", "new.txt", RECORD).getStatus());

        // writePlainFile leaves a plain copy whose encryption is queued; the read right after must
        // already return the content.
        ok(api.writePlainFile(blue, "\\made", "staged.txt", RECORD, bytes("staged")));
        assertArrayEquals(bytes("staged"), api.readEncryptedFile(blue, "\\made", "staged.txt", RECORD).getData());
    }

    @Test
    public void importsFromRequestsAndLocalFolders() throws IOException {
        List<InputFileReq> files = new ArrayList<>(Arrays.asList(
                new InputFileReq("\\in", "one.txt", bytes("1")), new InputFileReq("\\in\\sub", "two.txt", bytes("2"))));
        // The supplier is read when called, so the later add to files changes what the third call
        // imports.
        ok(api.inputPathFile(blue, "\\", RECORD, () -> files));
        assertArrayEquals(bytes("2"), api.readEncryptedFile(blue, "\\in\\sub", "two.txt", RECORD).getData());

        // a name too long for the key fails the batch, and the file written before it is removed
        char[] longName = new char[300];
        Arrays.fill(longName, 'n');
        List<InputFileReq> failing = Arrays.asList(new InputFileReq("\\rb", "first.txt", bytes("1")),
                new InputFileReq("\\rb", new String(longName), bytes("2")));
        // The batch stops at the 300-character name, and the check below shows that first.txt,
        // already written, is gone.
        assertFalse(api.inputPathFile(blue, "\\", RECORD, () -> failing).getResult());
        assertFalse(api.checkEncryptedExist(blue, "\\rb", "first.txt", RECORD, false).getData());

        // An eight-level path makes the whole batch fail with FILE_PATH_TOO_LONG.
        files.add(new InputFileReq("\\a\\b\\c\\d\\e\\f\\g\\h", "deep.txt", bytes("3")));
        assertSame(SDKStatusImp.FILE_PATH_TOO_LONG, api.inputPathFile(blue, "\\", RECORD, () -> files).getStatus());

        Path local = folder.newFolder("local").toPath();
        Files.createDirectories(local.resolve("nested"));
        Files.write(local.resolve("top.txt"), bytes("top"));
        Files.write(local.resolve("nested").resolve("inner.txt"), bytes("inner"));
        // The local folder's layout is kept under the root: nested\inner.txt becomes
        // "\nested\inner.txt" and top.txt becomes "\top.txt".
        ok(api.inputPathFileFormLocal(blue, local.toString(), RECORD));
        assertArrayEquals(bytes("inner"), api.readEncryptedFile(blue, "\\nested", "inner.txt", RECORD).getData());
        ok(api.inputPathFileAsync(blue, local.toString(), RECORD));
        assertArrayEquals(bytes("top"), api.readEncryptedFile(blue, "\\", "top.txt", RECORD).getData());
        // A local folder that does not exist gives LOCAL_FILE_DIR_NOT_FOUND.
        assertSame(SDKStatusImp.LOCAL_FILE_DIR_NOT_FOUND,
                api.inputPathFileFormLocal(blue, local.resolve("absent").toString(), RECORD).getStatus());
    }

    @Test
    public void refusalsAndReadingWithTheRedKey() {
        ok(api.writeEncryptedFile(blue, "\\shared", "s.txt", RECORD, bytes("shared")));
        assertSame(SDKStatusImp.FILE_NOT_FOUND, api.readEncryptedFile(blue, "\\shared", "none.txt", RECORD).getStatus());
        // Listing a directory that was never created gives FILE_DIR_NOT_FOUND, not an empty list.
        assertSame(SDKStatusImp.FILE_DIR_NOT_FOUND, api.readEncryptedFileList(blue, "\\nowhere", RECORD).getStatus());
        // A type name that matches no file type constant fails the read.
        assertFalse(api.readEncryptedFile(blue, "\\shared", "s.txt", "NO_SUCH_TYPE").getResult());

        // A blue key initialised through the red key with role 3; it can log in, but both write
        // and delete are refused.
        String reviewer = StandInKeys.initialisedBlueWithRed(api, red, 3);
        ok(api.login(reviewer, PIN));
        assertSame(SDKStatusImp.FILE_NO_PERMISSION, api.writeEncryptedFile(reviewer, "\\", "r.txt", RECORD, bytes("r")).getStatus());
        assertSame(SDKStatusImp.FILE_NO_PERMISSION, api.deleteEncryptedFile(reviewer, "\\", "r.txt", RECORD).getStatus());

        ok(api.login(red, PIN));
        // With the red key logged in, reading the blue key's file is refused with
        // FILE_NO_PERMISSION.
        BaseResult<byte[], IBaseStatus> byRed = api.readEncryptedFile(blue, "\\shared", "s.txt", RECORD);
        assertSame(SDKStatusImp.FILE_NO_PERMISSION, byRed.getStatus());
        // Logs the shared blue key back in for the other tests.
        ok(api.login(blue, PIN));
    }

    @Test
    public void guoshiBlueKeyKeepsFiles() {
        ok(api.login(red, PIN));
        // A blue key from issuer GUOSHI, initialised below with the same user name as the shared
        // blue key.
        String guoshi = StandInKeys.plugged(api, StandInIssuer.GUOSHI, UKEYRole.BLUE);
        ok(api.recordAndReviewKeyInitialize(guoshi, new UserInfoReq("user4", "dept", "120", null)));
        ok(api.login(guoshi, PIN));
        // each file in its own folder: enough folders that some encrypted folder name holds a '/'
        List<String> names = IntStream.rangeClosed(1, 16).mapToObj(i -> "g" + i).collect(Collectors.toList());
        for (String name : names) {
            ok(api.writeEncryptedFile(guoshi, "\\" + name, name, RECORD, bytes(name)));
            assertArrayEquals(bytes(name), api.readEncryptedFile(guoshi, "\\" + name, name, RECORD).getData());
        }
        // The new key's root lists exactly the sixteen folder names, each decrypted back to its
        // plain name.
        assertEquals(new HashSet<>(names), api.readEncryptedFileList(guoshi, "\\", RECORD).getData().stream()
                .map(FileNodeRsp::getName).collect(Collectors.toSet()));
        ok(api.deleteEncryptedFile(guoshi, "\\g1", "g1", RECORD));
        assertSame(SDKStatusImp.FILE_NOT_FOUND, api.readEncryptedFile(guoshi, "\\g1", "g1", RECORD).getStatus());
        // Ends with the shared blue key logged in again, as the other tests expect.
        ok(api.login(blue, PIN));
    }
}
