/*
 * A function value that maps each `NetFile` to its `name` property.
 */
package com.telvevel.client.base.client.smb

import com.telvevel.client.base.model.NetFile

val NetFileNameTransform = { t: NetFile -> t.name }
