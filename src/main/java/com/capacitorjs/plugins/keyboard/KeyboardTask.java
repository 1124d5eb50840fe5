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
    // kind 0 runs d, kind 1 runs e, and any other value runs f, so unknown kinds are never
    // rejected.
    switch (kind) {
      case 0:
        KeyboardPlugin.d(plugin, call);
        break;
      case 1:
        KeyboardPlugin.e(plugin, call);
        break;
      default:
        KeyboardPlugin.f(plugin, call);
    }
  }
}
