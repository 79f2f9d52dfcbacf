package anim

/** One keyframe: its value and where it starts and ends in the progress. */
class KeyframeData(val value: Any?, val startProgress: Float, val endProgress: Float)
