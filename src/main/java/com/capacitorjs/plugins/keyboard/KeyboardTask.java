package com.capacitorjs.plugins.keyboard;

import com.getcapacitor.PluginCall;

public final class KeyboardTask implements Runnable {

  public final int kind;
  public final KeyboardPlugin plugin;
  public final PluginCall call;

  public KeyboardTask(KeyboardPlugin plugin, PluginCall call, int kind) {
    this.kind = kind;
    this.plugin = plugin;
    this.call = call;
  }

  @Override
  public void run() {
    // kind 0 runs showNow, kind 1 runs hideNow, and any other value runs showDelayed, so unknown
    // kinds are never rejected.
    switch (kind) {
      case 0:
        KeyboardPlugin.showNow(plugin, call);
        break;
      case 1:
        KeyboardPlugin.hideNow(plugin, call);
        break;
      default:
        KeyboardPlugin.showDelayed(plugin, call);
    }
  }
}
