package com.zenrelix.remote

/** True when a discovered device / target id refers to a phone. Thin alias over [TargetIdentity]. */
fun isPhoneTarget(s: String): Boolean = TargetIdentity.isPhone(s)
/** True when a connect target is one we can open a session for (a device or a phone). */
fun isValidTarget(s: String): Boolean = TargetIdentity.isDevice(s) || isPhoneTarget(s)
