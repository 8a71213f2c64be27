/*
 * Pops for every user-started check, even a failed one, and for a background check only when an
 * upgrade exists.
 */
package com.quamedex.bases.upgrade.impl.universal;

import com.quamedex.bases.upgrade.BaseBean;
import com.quamedex.bases.upgrade.UpgradeSession;

/**
 * 有新版本时弹窗；用户主动检查时无论结果都弹窗
 */
public class DefaultUpgradePopPolicy implements UpgradeSession.PopPolicy {
    @Override
    public boolean shouldPop(boolean activeCheck, BaseBean bean) {
        // Short-circuits: when activeCheck is true the bean is not read.
        return activeCheck || bean.isUpgrade();
    }
}
