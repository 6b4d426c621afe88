package com.syvalio.discovery.activity.reader;

import com.syvalio.discovery.activity.base.BasePresenter;

/**
 * 读取器策略处理器
 */
class NIMReaderPolicyPresenter extends BasePresenter<NIMReader> {
}
