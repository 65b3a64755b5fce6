/*
 * Tells a screen which document to show; Serializable so it can pass through an Intent or Bundle.
 */
package com.syrino.ringtone.module.setting

import java.io.Serializable

/**
 * 文档类型：区隔隐私政策和用户协议文档
  */
enum class DocumentType : Serializable {
    PRIVACY_POLICY, //隐私政策文档内容的界面
    USER_AGREEMENT //用户协议文档内容的界面
}
