/*
 * Checks that ConfigBinderHandler fills a config class's public fields from properties whose keys
 * match the field names. The sources are classpath defaults, an external file laid over those
 * defaults, and the file written back on store. Each test gets its own TemporaryFolder, so the
 * files written never touch the real configuration.
 */
package org.welravio.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welravio.base.config.UKeyConfig;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.config.SDKConfig;

public class ConfigBinderHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bindsTheDefaultResourcesByFieldName() {
        // A resource path starting with "/" resolves from the classpath root, and getData holds
        // the filled instance.
        UKeyConfig ukey = ConfigBinderHandler.bind(UKeyConfig.class, "/ukey-default.properties").getData();
        assertTrue(ukey.LOAD_LIB_JNA);
        assertTrue(ukey.UKEY_MONITOR);
        assertTrue(ukey.GUOCHAN_LIB_PATH.startsWith("/"));

        SDKConfig sdk = ConfigBinderHandler.bind(SDKConfig.class, "/sdk-default.properties").getData();
        // SDKConfig binds from a different default file through the same field-name matching.
        assertEquals("YDX", sdk.ANDROID_UKEY);
    }

    @Test
    public void missingResourceIsParamError() {
        // A resource that is absent yields a failed result with PARAM_ERROR and no data, not an
        // exception.
        BaseResult<UKeyConfig, IBaseStatus> result = ConfigBinderHandler.bind(UKeyConfig.class, "/absent.properties");
        assertFalse(result.getResult());
        assertSame(BaseStatusImp.PARAM_ERROR, result.getStatus());
        assertNull(result.getData());
    }

    @Test
    public void externalFileOverridesTheDefaultAndStoreKeepsOtherKeys() throws Exception {
        File external = new File(folder.getRoot(), "conf/ukey-prod.properties");
        // The conf directory is created first because FileOutputStream does not create missing
        // parents.
        external.getParentFile().mkdirs();
        Properties override = new Properties();
        override.setProperty("UKEY_MONITOR", "false");
        override.setProperty("OTHER", "kept");
        try (OutputStream out = new FileOutputStream(external)) {
            override.store(out, null);
        }
        // The external file is read over the defaults: UKEY_MONITOR comes from the file, and
        // LOAD_LIB_JNA, which the file lacks, keeps its default.
        UKeyConfig config = ConfigBinderHandler.bindV2(UKeyConfig.class, external.getPath(), "/ukey-default.properties").getData();
        assertFalse(config.UKEY_MONITOR);
        assertTrue(config.LOAD_LIB_JNA);

        config.UKEY_MONITOR = true;
        // store writes the field values back to the external file and leaves keys that belong to
        // no field, such as OTHER, in place.
        ConfigBinderHandler.store(config, external.getPath(), "/ukey-default.properties");
        Properties stored = new Properties();
        try (InputStream in = new FileInputStream(external)) {
            stored.load(in);
        }
        assertEquals("true", stored.getProperty("UKEY_MONITOR"));
        assertEquals("kept", stored.getProperty("OTHER"));
    }
}
