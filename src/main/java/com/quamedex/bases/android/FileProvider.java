package com.quamedex.bases.android;

/**
 * 安装包的 FileProvider（清单中声明，authority 为 包名.FileProvider）
 */
public class FileProvider extends androidx.core.content.FileProvider {
}
