// Stands in for sardine-android's Allprop model (not served): asks PROPFIND for all properties.
package com.thegrizzlylabs.sardineandroid.model

class Allprop
