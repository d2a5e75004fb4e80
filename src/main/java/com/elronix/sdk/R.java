package com.elronix.sdk;

/**
 * SDK 自带的空 R 类
 */
public final class R {
    
    private R() {}
    
}
