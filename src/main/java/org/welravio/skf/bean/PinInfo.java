/*
 * Mutable result holder filled through setters. The retry count is a boxed Long, so it is null
 * until set, while verify defaults to false.
 */
package org.welravio.skf.bean;

/**
 * Outcome of a PIN check: whether it passed and, when it did not, the tries left.
 */
public class PinInfo {
    private boolean verify;
    private Long pulRemainRetryCount;

    public boolean isVerify() {
        return verify;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    public Long getPulRemainRetryCount() {
        return pulRemainRetryCount;
    }

    public void setPulRemainRetryCount(Long pulRemainRetryCount) {
        this.pulRemainRetryCount = pulRemainRetryCount;
    }
}
