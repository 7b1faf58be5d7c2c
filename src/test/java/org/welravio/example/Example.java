package org.welravio.example;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.welravio.api.APIService;
import org.welravio.api.impl.APIServiceImpl;
import org.welravio.bean.req.UserInfoReq;
import org.welravio.bean.rsp.DeviceInfoRsp;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.constant.UKEYRole;
import org.welravio.skf.bean.PinInfo;
import org.welravio.stub.StandInIssuer;

/**
 * The SDK on stand-in keys: a red (administrator) key issues a blue key for a record keeper, who
 * logs in, writes, lists and reads an encrypted file, verifies its export and logs out.
 * Run: mvn -B -q test-compile exec:java -Dexec.mainClass=org.welravio.example.Example -Dexec.classpathScope=test
 *      -Dorg.slf4j.simpleLogger.defaultLogLevel=warn
 */
public class Example {

    private static final String PIN = "12345678";

    private static String serial(APIService api, StandInIssuer.IssuedKey key) {
        for (DeviceInfoRsp device : api.getDeviceList().getData()) {
            if (device.getSerialNumber().startsWith(key.serialHexPrefix())) {
                return device.getSerialNumber();
            }
        }
        throw new IllegalStateException("key not listed: " + key.name());
    }

    private static void print(String step, BaseResult<?, ?> result) {
        System.out.println(step + ": " + (result.getResult() ? "ok" : "failed " + result.getStatus()));
    }

    private static void login(APIService api, String deviceName) {
        BaseResult<PinInfo, ?> login = api.login(deviceName, PIN);
        System.out.println("login " + deviceName.substring(0, 8) + "...: verified " + login.getData().isVerify());
    }

    public static void main(String[] args) {
        // The issuer's stand-in provisions two keys and plugs them.
        StandInIssuer.wipe();
        StandInIssuer.IssuedKey redKey = StandInIssuer.issue(StandInIssuer.YDX, UKEYRole.RED, PIN);
        StandInIssuer.IssuedKey blueKey = StandInIssuer.issue(StandInIssuer.YDX, UKEYRole.BLUE, PIN);
        StandInIssuer.plug(redKey.name());
        StandInIssuer.plug(blueKey.name());

        APIServiceImpl.initTestEnv();
        APIService api = APIServiceImpl.getInstance();
        BaseResult<List<DeviceInfoRsp>, ?> devices = api.getDeviceList();
        for (DeviceInfoRsp device : devices.getData()) {
            System.out.println("key " + device.getSerialNumber() + " role " + device.getRole());
        }
        String red = serial(api, redKey);
        String blue = serial(api, blueKey);

        login(api, red);
        print("red initialised", api.adminKeyInitialize(red, new UserInfoReq("admin", "office", "110", null)));
        login(api, red);
        print("blue initialised", api.recordKeyInitialize(blue, new UserInfoReq("keeper", "records", "120", null)));

        login(api, blue);
        byte[] content = "hello, key".getBytes(StandardCharsets.UTF_8);
        print("write", api.writeEncryptedFile(blue, "\\notes", "hello.txt", "RECORD", content));
        BaseResult<List<FileNodeRsp>, ?> list = api.readEncryptedFileList(blue, "\\notes", "RECORD");
        for (FileNodeRsp file : list.getData()) {
            System.out.println("listed " + file.getName() + " by " + file.getUserName());
        }
        BaseResult<byte[], ?> read = api.readEncryptedFile(blue, "\\notes", "hello.txt", "RECORD");
        System.out.println("read: " + new String(read.getData(), StandardCharsets.UTF_8));
        FileNodeRsp exported = api.exportFile(blue, "\\notes", "hello.txt", "RECORD", true).getData().get(0);
        System.out.println("verified: " + api.verifyFile(blue, exported.getData(), exported.getDataSign()).getData().isVerify());
        print("logout", api.logout(blue));
        // the key monitor's threads would keep the JVM alive
        System.exit(0);
    }
}
