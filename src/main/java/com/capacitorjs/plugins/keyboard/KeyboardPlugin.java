/*
 * Connects Keyboard to JavaScript: show and hide run as KeyboardTask objects through the plugin's
 * execute, and showDelayed reposts one on the main looper after 350 ms. The plugin is also the
 * KeyboardHolder that receives keyboard events, and it sends each one both as a window event and
 * to plugin listeners.
 */
package com.capacitorjs.plugins.keyboard;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Keyboard")
public class KeyboardPlugin extends Plugin implements KeyboardHolder {

  private Keyboard implementation;

  @Override
  public void load() {
    implementation = new Keyboard(getActivity(), getConfig().getBoolean("resizeOnFullScreen", false));
    implementation.setKeyboardEventListener(this);
  }

  @PluginMethod
  public void show(PluginCall call) {
    execute(new KeyboardTask(this, call, 2));
  }

  @PluginMethod
  public void hide(PluginCall call) {
    execute(new KeyboardTask(this, call, 1));
  }

  /** Shows the keyboard on the main thread. */
  static void showNow(KeyboardPlugin plugin, PluginCall call) {
    plugin.implementation.show();
    call.resolve();
  }

  static void hideNow(KeyboardPlugin plugin, PluginCall call) {
    // hide returns false when nothing has focus, and that becomes a rejection instead of a silent
    // success.
    if (!plugin.implementation.hide()) {
      call.reject("Can't close keyboard, not currently focused");
    } else {
      call.resolve();
    }
  }

  /** Waits 350 ms before showing, as the web view may still be taking focus. */
  static void showDelayed(KeyboardPlugin plugin, PluginCall call) {
    new Handler(Looper.getMainLooper()).postDelayed(new KeyboardTask(plugin, call, 0), 350);
  }

  void onKeyboardEvent(String event, int size) {
    JSObject data = new JSObject();
    // Events whose name ends in "Show" carry keyboardHeight in both the window event and the
    // listener data. Other events send an empty object.
    if (event.endsWith("Show")) {
      bridge.triggerWindowJSEvent(event, "{ 'keyboardHeight': " + size + " }");
      data.put("keyboardHeight", size);
    } else {
      bridge.triggerWindowJSEvent(event);
    }
    notifyListeners(event, data);
  }
}
