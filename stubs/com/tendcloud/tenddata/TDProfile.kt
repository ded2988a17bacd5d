// Stand-in for the TalkingData analytics SDK's profile types (com.tendcloud.tenddata.TDProfile),
// which is not served by any registry.
package com.tendcloud.tenddata

class TDProfile {
    enum class ProfileType { REGISTERED }
}
