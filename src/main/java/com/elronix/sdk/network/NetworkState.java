/*
 * Reports whether the device has a connected active network, according to ConnectivityManager.
 */
package com.elronix.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态探测
 */
public final class NetworkState {
  private NetworkState() {}

  /**
   * 当前设备是否认为在线（有可用网络接口）
   * 仅反映本地可达性，不保证目标服务端一定通
   */
  public static boolean isReachable(Context ctx) {
    // A null context, a missing service or any exception all answer true, so an unknown state
    // never stops a send.
    if (ctx == null) return true;
    try {
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) return true;
      NetworkInfo info = cm.getActiveNetworkInfo();
      // No active network means false.
      return info != null && info.isConnected();
    } catch (Exception ignored) {
      return true;
    }
  }
}
