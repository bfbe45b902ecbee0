// Stand-in for the Flutter engine's plugin registry (the engine is a host program, not rebuilt
// here): adding a plugin attaches it to the engine, and to the activity when one is attached.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
  void add(FlutterPlugin plugin);
}
