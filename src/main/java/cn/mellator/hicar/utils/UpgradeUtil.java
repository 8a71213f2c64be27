/*
 * Runs a single upgrade check session at a time. Any session started earlier is stopped before a
 * new check is built with the update and report endpoints and the "HiCar-TW" strategy id.
 * canCancelDialog is passed through to UpgradeCheckHelper.
 */
package cn.mellator.hicar.utils;

import cn.mellator.hicar.Constant;

import com.quamedex.bases.upgrade.UpgradeManager;
import com.quamedex.bases.upgrade.UpgradeSession;
import com.quamedex.bases.upgrade.impl.universal.CommonChecker;
import com.quamedex.bases.upgrade.impl.universal.UpgradeCheckHelper;

public class UpgradeUtil {
    private static UpgradeSession mUpgradeSession;

    public static void start(boolean canCancelDialog) {
        if (UpgradeUtil.mUpgradeSession != null) {
            // Stopping the previous session first means repeated calls replace the check rather
            // than run several at once.
            UpgradeManager.get().stopSession(mUpgradeSession);
        }
        mUpgradeSession = UpgradeCheckHelper.check(canCancelDialog, new CommonChecker.Builder()
                .url(Constant.Api.HI_CAR_UPDATE)//检查更新的地址
                .reportUrl(Constant.Api.HI_CAR_UPDATE_INFO)//上报信息的地址
                .strategyId("HiCar-TW")
                .build());
    }
}
