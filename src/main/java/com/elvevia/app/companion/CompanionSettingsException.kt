package com.elvevia.app.companion

/** 保存/读取伴学设置失败。 */
class CompanionSettingsException(message: String) : Exception(message)
