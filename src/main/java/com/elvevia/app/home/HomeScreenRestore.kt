package com.elvevia.app.home

import com.elvevia.app.session.AppSession

/** 以空的可见、隐藏和尺寸覆盖项提交，恢复默认布局。 */
suspend fun restoreOverrides(api: HomeLayoutApi, rev: Int, session: AppSession): HomeLayoutResponse =
    api.putOverrides(
        rev,
        emptyList(),
        emptyList(),
        emptyMap(),
        session.accessToken,
    )
