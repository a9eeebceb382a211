package com.zenrelix.remote

/** No-op `mutate` callback of EnterpriseWorkspace. */
private object EnterpriseWorkspaceMutate : () -> Unit {
  /**
   * Holds no state, so every caller shares this one instance; invoking changes nothing.
   */
  override fun invoke() {}
}
