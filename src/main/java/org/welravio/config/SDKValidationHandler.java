/*
 * Gates and logs SDK method calls through the CustomChecker hooks. customCheckPre lets a call
 * through only on Android, when UKeyConfig's UKEY_MONITOR flag is on, or for the two monitor
 * toggles. Otherwise it refuses the call with UKEY_NOT_USED. customCheckPost serializes the call's
 * method name and arguments to JSON with fastjson and returns the SecureLogUtil-encrypted text as
 * data.
 */
package org.welravio.config;

import com.alibaba.fastjson.JSONObject;
import com.sun.jna.Platform;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welravio.base.SecureLogUtil;
import org.welravio.base.config.UKeyConfig;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.BaseResultParams;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.validate.CustomChecker;
import org.welravio.constant.SDKStatusImp;

public class SDKValidationHandler implements CustomChecker {
    @Override
    public BaseResult<Boolean, IBaseStatus> customCheckPre(Method method, Object[] args) {
        if (Platform.isAndroid()) {
            return BaseResult.okData(Boolean.TRUE);
        }

        if (UKeyConfig.getInstance().UKEY_MONITOR) {
            return BaseResult.okData(Boolean.TRUE);
        }

        String methodName = method.getName();
        // These two methods are exempt, so the flag can still be read and switched on through them
        // while it is off.
        if ("getUKeyMonitorEnabled".equals(methodName) || "setUKeyMonitorEnabled".equals(methodName)) {
            return BaseResult.okData(Boolean.TRUE);
        }

        // The refusal keeps Boolean.FALSE as data. Result and status are set after okData so
        // callers see both a false flag and the UKEY_NOT_USED reason.
        BaseResult<Boolean, IBaseStatus> checkPreResult = BaseResult.okData(Boolean.FALSE);
        checkPreResult.setResult(false);
        checkPreResult.setStatus(SDKStatusImp.UKEY_NOT_USED);
        return checkPreResult;
    }

    @Override
    public BaseResult<String, IBaseStatus> customCheckPost(Method method, Object[] args) {
        // 记录方法名和参数信息
        BaseResultParams buildParam = BaseResultParams.build(method.getName());
        
        // 记录参数详情
        if (args != null) {
            // Each argument becomes a map. For example, args {"abc", null} gives [{index 0, type
            // java.lang.String, value "abc"}, {index 1, type "null", value null}]. When args
            // itself is null, no "args" key is added.
            List<Map<String, Object>> argList = new ArrayList<>(args.length);
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                Map<String, Object> item = new HashMap<>();
                item.put("index", i);
                item.put("type", arg != null ? arg.getClass().getName() : "null");
                item.put("value", arg);
                argList.add(item);
            }
            buildParam.add("args", argList);
        }
        
        String jsonString = JSONObject.toJSONString(buildParam);
        String encryptLog = SecureLogUtil.encryptLog(jsonString);
        return BaseResult.okData(encryptLog);
    }
}
