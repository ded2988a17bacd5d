package com.meltavex.nas.client.util

import com.telvevel.base.model.State
import com.telvevel.base.model.StateSuccess

/**
 * Defaults to a success state with no file path set.
 */
class VideoState(val state:State = StateSuccess(),val filePath:Any? = null)
