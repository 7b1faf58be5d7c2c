package org.welravio.constant;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.hafs.ydx.HAFSStatus;

public class StatusLookupTest {

    @Test
    public void codesResolveThroughTheSharedMapAndUnknownIsServerError() {
        assertSame(BaseStatusImp.PARAM_ERROR, SDKStatusImp.getErrorInfo(BaseStatusImp.PARAM_ERROR.getErrorCode()));
        assertSame(SDKStatusImp.UKEY_NOT_USED, SDKStatusImp.getErrorInfo(SDKStatusImp.UKEY_NOT_USED.getErrorCode()));
        assertSame(HAFSStatus.HAFS_PARAM_ERROR, HAFSStatus.getErrorInfo("251658241"));
        assertSame(BaseStatusImp.SERVER_ERROR, HAFSStatus.getErrorInfo("no such code"));
    }
}
