// Stand-in for Flutter's DartExecutor (Flutter's embedding is not served): only its binaryMessenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this
}
