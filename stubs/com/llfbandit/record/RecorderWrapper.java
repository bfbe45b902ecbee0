// Stand-in for the record plugin's recorder (recording is the device's): it keeps the recording
// state and creates the output file that its config names; the statics run a recorder action and
// answer the method-channel result with null, or with an error when the action throws.
package com.llfbandit.record;

import com.llfbandit.record.record.model.RecordConfig;
import io.flutter.plugin.common.MethodChannel;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class RecorderWrapper {
  private RecordConfig config;
  private boolean paused;

  public void start(RecordConfig config) throws IOException {
    if (this.config != null) {
      throw new IllegalStateException("Recorder is already recording");
    }
    new FileOutputStream(config.path).close();
    this.config = config;
    paused = false;
  }

  public void pause() {
    checkRecording();
    paused = true;
  }

  public String stop() {
    checkRecording();
    String path = config.path;
    config = null;
    paused = false;
    return path;
  }

  public boolean isPaused() {
    return paused;
  }

  private void checkRecording() {
    if (config == null) {
      throw new IllegalStateException("Recorder is not recording");
    }
  }

  public static void n(Function1<? super RecorderWrapper, Unit> action, MethodChannel.Result result, RecorderWrapper wrapper) {
    answer(result, () -> action.invoke(wrapper));
  }

  public static void c(RecorderWrapper wrapper, RecordConfig config, MethodChannel.Result result) {
    answer(result, () -> {
      wrapper.start(config);
      return null;
    });
  }

  public static void h(Function0<Unit> action, MethodChannel.Result result, RecorderWrapper wrapper) {
    answer(result, action::invoke);
  }

  private static void answer(MethodChannel.Result result, Callable<?> action) {
    try {
      action.call();
      result.success(null);
    } catch (Exception e) {
      result.error("record", e.getMessage(), null);
    }
  }
}
