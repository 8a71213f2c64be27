/*
 * Shows the upgrade dialog and drives its download progress. onReceiveResult must run before
 * create, since create reads the stored result to decide whether the update button appears and
 * whether a forced upgrade locks the dialog. The update button installs a cached APK when it
 * passes Utils.checkApkUpdatePackage; otherwise it deletes the file and asks the session's
 * download worker for a fresh copy. The download callbacks then switch the dialog between the
 * progress views and the update button.
 */
package com.quamedex.bases.upgrade.impl.universal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quamedex.bases.upgrade.BaseBean;
import com.quamedex.bases.upgrade.UpgradeCheckNotifier;
import com.quamedex.bases.upgrade.UpgradeManager;
import com.quamedex.bases.upgrade.Utils;
import com.quamedex.bases.utils.AppUtils;
import com.quamedex.bases.utils.CoverterUtil;
import com.quamedex.bases.utils.DFLog;
import com.quamedex.bases.utils.NetworkUtil;
import com.quamedex.bases.utils.ToastUtil;
import com.quamedex.bases.utils.ViewUtil;

import java.io.File;
import java.util.Locale;

public class CommonCheckNotifier extends UpgradeCheckNotifier {

    private ImageView mIvIcon;
    private ImageView mIvClose;
    private TextView mTvUpdateTitle;
    private Button mBtnUpdate;
    private TextView mTvVersion;
    private TextView mTvContent;
    private TextView mTvDownloading;
    private TextView mTvDownloaded;
    private TextView mTvDownloadPercent;
    private TextView mTvDownloadingProgress;
    private ProgressBar mProgress;
    private TextView mTvUpdateHint;

    /**
     * Latest check result. mBean holds its response body and mUpdate its upgrade flag; all three
     * are set only in onReceiveResult.
     */
    private UpgradeBean mUpgradeBean;
    private Bean mBean;
    private boolean mUpdate;

    private boolean mShowProgressNow = false; //是否正在显示下载进度 避免重复显示
    private boolean mDialogShowNow = false; //dialog是否正在显示 避免出现dialog显示前显示进度

    /**
     * Resolved when the notifier is constructed, so UpgradeManager must already hold a resources
     * context by then. Layouts, strings and toasts come from this context, while file paths and
     * installs use the host context.
     */
    private Context mResourceContext = UpgradeManager.get().getResourcesContext();

    @Override
    public Dialog create(Activity activity) {
        // Inflated without a parent view; the Dialog supplies the window through setContentView.
        View contentView = LayoutInflater
                .from(mResourceContext)
                .inflate(R.layout.upgrade_app_layout, null, false);

        mIvIcon = contentView.findViewById(R.id.imageView_update_icon);
        mIvClose = contentView.findViewById(R.id.imageView_close);
        mBtnUpdate = contentView.findViewById(R.id.button_update);
        mTvUpdateTitle = contentView.findViewById(R.id.textView_title);
        mTvVersion = contentView.findViewById(R.id.textView_version);
        mTvContent = contentView.findViewById(R.id.textView_content);
        mTvDownloading = contentView.findViewById(R.id.tv_downloading);
        mTvDownloaded = contentView.findViewById(R.id.tv_downloaded);
        mTvDownloadPercent = contentView.findViewById(R.id.tv_download_percent);
        mTvDownloadingProgress = contentView.findViewById(R.id.tv_download_progress);
        mProgress = contentView.findViewById(R.id.progress);
        mTvUpdateHint = contentView.findViewById(R.id.textView_update_hint);

        // Starts the views in the idle state before the dialog exists.
        showUpgradeBtn();

        final Dialog dialog = new Dialog(activity, R.style.UpgradeDialogStyle);
        dialog.setContentView(contentView);

        // mUpdate is only true when a response body was parsed, so mBean is non-null here. A
        // forced upgrade removes both back-cancel and the close icon.
        if (mUpdate && mBean.isForcedUpgrade()) {
            dialog.setCancelable(false);
            mIvClose.setVisibility(View.INVISIBLE);
        }
        initEvent(dialog);
        applyAppVersionInfo();
        return dialog;
    }


    @Override
    public void onDialogShow(Dialog dialog) {
        // Set first so that download events arriving from now on may switch to the progress views.
        mDialogShowNow = true;
        // make the dialog window fullscreen
        Window window = dialog.getWindow();
        window.setAttributes(window.getAttributes());
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On a failed check, the content text becomes a failure notice, and the toast tells a
        // missing network apart from a failed request.
        if (!mUpgradeBean.isSuccess()) {
            DFLog.d("CommonCheckNotifier", "更新失败：%s", mUpgradeBean.getException());
            mTvContent.setText(R.string.upgrade_check_fail_tips);
            if (!NetworkUtil.isNetworkAvailable(UpgradeManager.get().getHostContext())) {
                ToastUtil.showToast(mResourceContext, R.string.upgrade_network_error_check);
            } else {
                ToastUtil.showToast(mResourceContext, R.string.upgrade_net_work_request_fail);
            }
        }
    }

    /**
     * Also re-arms mShowProgressNow, so the next download event rebuilds the progress views. The
     * button is visible only when an update exists.
     */
    private void showUpgradeBtn() {
        mShowProgressNow = false;
        if (mUpdate) {
            ViewUtil.showViews(mBtnUpdate);
        } else {
            ViewUtil.hideViews(mBtnUpdate);
        }
        ViewUtil.hideViews(mTvDownloading, mTvDownloadingProgress, mProgress, mTvDownloaded, mTvDownloadPercent);
    }

    /**
     * For example, version name "2.1.0" gives "<host package>_2.1.0.apk" in the external cache
     * dir. The same version therefore always maps to the same file, and an earlier download can be
     * reused.
     */
    private File getDownLoadFile(String versionName) {
        String fileName = AppUtils.getAppPackageName(UpgradeManager.get().getHostContext()) + "_" + versionName + ".apk";
        return new File(UpgradeManager.get().getHostContext().getExternalCacheDir(), fileName);
    }

    private void initEvent(final Dialog dialog) {
        mBtnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DFLog.e("点击更新");
                // Does nothing without a parsed body; an empty download path only shows a toast.
                if (mBean != null) {
                    if (TextUtils.isEmpty(mBean.getPath())) {
                        ToastUtil.showToast(R.string.upgrade_address_error);
                    } else {
                        File file = getDownLoadFile(mBean.getVersionName());
                        if (file.exists()) {
                            DFLog.d("更新包已存在");
                            // The expected version is the body's flag value. A cached file that
                            // installs returns at once. One that fails the version or signature
                            // check, or fails to open, falls through to deletion and a new
                            // download.
                            if (Utils.checkApkUpdatePackage(UpgradeManager.get().getHostContext(), file.getAbsolutePath(), CoverterUtil.parseInt(mBean.getVersionCode()))) {
                                DFLog.d("通过更新包检查");
                                if (Utils.installUpdatePackage(file)) {
                                    DFLog.d("打开更新包成功");
                                    return;
                                } else {
                                    DFLog.d("打开更新包失败");
                                }
                            } else {
                                DFLog.d("更新包检查不通过");
                            }
                        } else {
                            DFLog.d("更新包不存在");
                        }
                        // Deleting first means the worker writes into a cleared target path
                        // instead of next to a stale or rejected package.
                        file.delete();
                        mSession.downloadWorker().download(mBean.getPath(), getDownLoadFile(mBean.getVersionName()));
                    }
                }
            }
        });

        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void applyAppVersionInfo() {
        AppUtils.AppInfo appInfo = AppUtils.getAppInfo(UpgradeManager.get().getHostContext());
        // The version line shows the installed version name, formatted with a fixed English
        // locale.
        mTvVersion.setText(String.format(Locale.ENGLISH, mResourceContext.getString(R.string.upgrade_current_version), AppUtils.getVerName(UpgradeManager.get().getHostContext())));
        // Without an update, the hint line is hidden but keeps its layout space.
        if (mUpdate && mBean != null) {
            mTvContent.setText(mBean.getDescribe());
        } else {
            mTvUpdateHint.setVisibility(View.INVISIBLE);
        }
        mTvUpdateTitle.setText(appInfo.getAppName());
        mIvIcon.setImageDrawable(appInfo.getDrawable());
    }

    @Override
    public void onReceiveResult(BaseBean bean) {
        DFLog.d("onReceiveResult = %s", bean);
        // The cast means only UpgradeBean results are accepted. mBean is null when the result
        // carries no response or no body.
        mUpgradeBean = ((UpgradeBean) bean);
        mBean = mUpgradeBean.getResponse() != null ? mUpgradeBean.getResponse().getBody() : null;
        mUpdate = mUpgradeBean.isUpgrade();
    }

    @Override
    public String getAppId() {
        // Returns null at the first missing link among result, response and body.
        if (mUpgradeBean != null && mUpgradeBean.getResponse() != null) {
            Bean body = mUpgradeBean.getResponse().getBody();
            if (body != null) {
                return body.getAppId();
            }
        }
        return null;
    }

    @Override
    public void onDownloadStart() {
        if (!mShowProgressNow) {
            showProgressUI();
        }
    }

    @Override
    public void onDownloadProgress(long current, long total) {
        if (!mShowProgressNow) {
            showProgressUI();
        }
        // For example, current 512 of total 2048 gives 25. Current equal to total, including 0 of
        // 0, gives exactly 100 without dividing.
        int progress = current == total ? 100 : (int) (current * 100.f / total);
        // The bar and text are updated even while hidden, so they already show the right value
        // once showProgressUI succeeds.
        if (mProgress != null) {
            mProgress.setMax(100);
            mProgress.setProgress(progress);
        }
        if (mTvDownloadingProgress != null) {
            mTvDownloadingProgress.setText(String.valueOf(progress));
        }
        DFLog.d("下载更新包进度 current = %s, total = %s, progress = %s", current, total, progress);
    }

    private void showProgressUI() {
        // Skipped until the dialog is shown. The views are then switched once per download,
        // because mShowProgressNow stays true until showUpgradeBtn resets it.
        if (!mShowProgressNow && mDialogShowNow) {
            ViewUtil.hideViews(mBtnUpdate);
            ViewUtil.showViews(mTvDownloadingProgress, mProgress, mTvDownloading, mTvDownloaded, mTvDownloadPercent);
            DFLog.e("进度显示 show");
            // only mark the progress as shown when the progress view exists
            if (mProgress != null) {
                mShowProgressNow = true;
            }
        }
    }

    @Override
    public void onDownloadPause() {
        DFLog.d("下载更新包暂停");
        showUpgradeBtn();
    }

    @Override
    public void onApkDownloadComplete(File file) {
        DFLog.d("下载更新包成功 %s", file);
        showUpgradeBtn();
    }

    @Override
    public void onDownloadError(Throwable throwable) {
        DFLog.d("下载更新包失败 %s", throwable.getCause());
        showUpgradeBtn();
    }
}
