// Stands in for sardine-android's Propfind model (not served): the PROPFIND request body.
package com.thegrizzlylabs.sardineandroid.model

class Propfind {
    var allprop: Allprop? = null
}
