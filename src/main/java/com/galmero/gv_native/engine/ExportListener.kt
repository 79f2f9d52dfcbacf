package com.galmero.gv_native.engine

/** 登记在 TaskScheduler.listeners 里、导出起止时要被通知的对象（预览实例）。 */
interface ExportListener
