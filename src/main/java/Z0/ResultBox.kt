package Z0

import android.app.Instrumentation

/** Carries the result that [d.DispatchTask] kind 0 hands to its registered callback. */
class ResultBox(val value: Instrumentation.ActivityResult)
