// Stand-in for the record plugin's recording settings (recording is the device's): only the path of
// the output file is kept.
package com.llfbandit.record.record.model;

public class RecordConfig {
  public final String path;

  public RecordConfig(String path) {
    this.path = path;
  }
}
