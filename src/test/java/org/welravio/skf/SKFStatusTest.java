package org.welravio.skf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.skf.handle.BaseSKFHandler;

public class SKFStatusTest {

    @Test
    public void nativeCodesMapToTheirStatusInBothHexRenderings() {
        assertSame(SKFStatus.SAR_PIN_INCORRECT, SKFStatus.getErrorInfo(Integer.toHexString(0x0A000024).toUpperCase()));
        assertSame(SKFStatus.SAR_FILE_NOT_EXIST, SKFStatus.getErrorInfo(String.format("%07X", 0x0A000031)));
        assertSame(BaseStatusImp.SERVER_ERROR, SKFStatus.getErrorInfo("FFFFFFFF"));
    }

    @Test
    public void wrappedFailureKeepsTheDecimalCodeAndSuccessIsOk() {
        BaseResult<Integer, IBaseStatus> failed = BaseSKFHandler.warpResult(0x0A000031);
        assertSame(SKFStatus.SAR_FILE_NOT_EXIST, failed.getStatus());
        assertEquals(0x0A000031, BaseSKFHandler.rvFromResult(failed));
        assertTrue(BaseSKFHandler.warpResult(0).getResult());
    }
}
