// Stand-in for Flutter's FlutterEngine (Flutter's embedding is not served): only its dartExecutor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
