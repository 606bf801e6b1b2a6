/*
 * Looks up typed modules in a Layout.
 */
package com.evtetec.datg.novacorps.player.extension

import com.evtetec.datg.nebula.pluto.model.Layout
import com.evtetec.datg.nebula.pluto.model.LayoutModuleType
import com.evtetec.datg.nebula.pluto.model.module.EventPlayer
import com.evtetec.datg.nebula.pluto.model.module.Schedule
import com.evtetec.datg.nebula.pluto.model.module.VideoPlayer

/**
 * Each getter returns the first module of the matching type. It gives null when modules is null,
 * when nothing matches, or when that module is not of the expected class, since as? yields null
 * instead of throwing.
 */
fun Layout.getEventPlayer(): EventPlayer? =
    modules?.firstOrNull { module -> module.type == LayoutModuleType.EVENT_PLAYER } as? EventPlayer

fun Layout.getSchedule(): Schedule? =
    modules?.firstOrNull { module -> module.type == LayoutModuleType.SCHEDULE } as? Schedule

fun Layout.getVideoPlayer(): VideoPlayer? =
    modules?.firstOrNull { module -> module.type == LayoutModuleType.VIDEO_PLAYER } as? VideoPlayer
