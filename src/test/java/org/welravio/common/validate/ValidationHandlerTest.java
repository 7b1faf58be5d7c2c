package org.welravio.common.validate;

import java.lang.reflect.Method;

import org.junit.Test;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;

public class ValidationHandlerTest {

    public interface Job {
        BaseResult<Boolean, IBaseStatus> run();
    }

    private static final CustomChecker PASS = new CustomChecker() {
        @Override
        public BaseResult<Boolean, IBaseStatus> customCheckPre(Method method, Object[] args) {
            return BaseResult.okData(Boolean.TRUE);
        }

        @Override
        public BaseResult<String, IBaseStatus> customCheckPost(Method method, Object[] args) {
            return BaseResult.okData(null);
        }
    };

    /** The caller gets the target's own exception, not the proxy's reflection wrapper. */
    @Test(expected = IllegalStateException.class)
    public void targetExceptionReachesTheCaller() {
        Job failing = () -> {
            throw new IllegalStateException("target failed");
        };
        ValidatorFactory.createValidator(Job.class, failing, PASS).run();
    }
}
