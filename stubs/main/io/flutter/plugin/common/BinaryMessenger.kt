// Stand-in for Flutter's BinaryMessenger (Flutter's embedding is not served): the type alone.
package io.flutter.plugin.common

interface BinaryMessenger
