package com.ralrabex;

/**
 * A WeChat result posted on EventBus: the command type, the error code and, for a login, the
 * authorisation code.
 */
public class WeiXin {
    private int type;
    private int errCode;
    private String code;

    public WeiXin(int type, int errCode, String code) {
        this.type = type;
        this.errCode = errCode;
        this.code = code;
    }

    public int getType() {
        return type;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getCode() {
        return code;
    }
}
