package app.export3

/** 片段的调色规约：look.lut 为 LUT 名（对应 EditPlan 的 luts）。 */
data class Filter(val lut: String?)
