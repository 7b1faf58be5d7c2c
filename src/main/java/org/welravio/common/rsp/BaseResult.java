/*
 * Carries a call's outcome as a data payload, a Boolean success flag, an optional message and a
 * status of the caller's IBaseStatus type. The static factories are the usual way to build one. ok
 * and okData set the flag true and leave the status null. error and errorAddParam set it false
 * with a null payload and a status, and may add a message.
 */
package org.welravio.common.rsp;

import com.alibaba.fastjson.JSONObject;

/**
 * 返回数据基础类
 *
 * @param <T> 返回数据泛型
 */

public class BaseResult<T, S extends IBaseStatus> {

    private T data;

    /**
     * Boxed flag that the no-argument constructor leaves null, so it must be set before callers
     * unbox getResult.
     */
    private Boolean result;

    private String msg;

    private S status;


    public BaseResult(T data, Boolean result) {
        this.data = data;
        this.result = result;
    }

    public BaseResult(T data, Boolean result, S status) {
        this.data = data;
        this.result = result;
        this.status = status;
    }

    public BaseResult() {
    }

    public BaseResult( Boolean result, S status) {
        this.result = result;
        this.status = status;
    }

    public static <T,S extends IBaseStatus> BaseResult<T, S> error(S baseStatus) {
        return new  BaseResult(null, Boolean.FALSE,baseStatus);
    }

    public static <T,S extends IBaseStatus> BaseResult<T, S> error(S baseStatus, String msg) {
        BaseResult<T, S> errorResult = new BaseResult(null, Boolean.FALSE, baseStatus);
        errorResult.setMsg(msg);
        return errorResult;
    }

    /**
     * The message is the status's own error message, then " | params=" and the params as fastjson
     * JSON; e.g. a BaseResultParams holding method=sign adds " | params={"method":"sign"}".
     */
    public static <T,S extends IBaseStatus> BaseResult<T, S> errorAddParam(S status, Object params){
        BaseResult<T, S> r =new BaseResult();
        r.setResult(false);
        r.setStatus(status);
        // 把显性错误信息写在MSG
        r.setMsg(status.getErrorMessage() + " | params=" + JSONObject.toJSONString(params));
        return r;
    }

    public static <T,S extends IBaseStatus> BaseResult ok() {
        return new BaseResult(null, Boolean.TRUE,null);
    }

    public static <T,S extends IBaseStatus> BaseResult<T, S> okData(T data) {
        return new  BaseResult(data, Boolean.TRUE,null);
    }



    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public S getStatus() {
        return status;
    }

    public void setStatus(S status) {
        this.status = status;
    }
}
